/*
 * Holds three strings; the Lombok constructor takes them in declaration order, so reordering the
 * fields changes every call.
 */
package com.taldezo.iam.ssi.infrastructure.service.procivis.transfer.request;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class CreateProofRequest {

    private String proofSchemaId;
    private String verifierDid;
    private String exchange;
}
