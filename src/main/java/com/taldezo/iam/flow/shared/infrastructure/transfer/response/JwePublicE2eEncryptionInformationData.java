/*
 * Response data for JWE end-to-end encryption: fixed type, nonce and untyped public key.
 */
package com.taldezo.iam.flow.shared.infrastructure.transfer.response;

import lombok.Data;

@Data
public final class JwePublicE2eEncryptionInformationData {
    private final String type = "JWE";
    private String nonce;
    private Object publicKey;

}
