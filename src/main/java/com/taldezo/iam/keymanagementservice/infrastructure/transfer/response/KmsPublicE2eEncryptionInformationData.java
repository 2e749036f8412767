/*
 * Transfer shape of the KMS encryption information: a constant "KMS" type plus the nonce and
 * public key.
 */
package com.taldezo.iam.keymanagementservice.infrastructure.transfer.response;

import lombok.Data;

@Data
public final class KmsPublicE2eEncryptionInformationData {
    /**
     * Final with an initializer, so Lombok generates a getter but no setter.
     */
    private final String type = "KMS";
    private String nonce;
    private String publicKey;

}
