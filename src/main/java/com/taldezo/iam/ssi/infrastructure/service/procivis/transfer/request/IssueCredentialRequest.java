/*
 * Groups the schema id, issuer DID, exchange and claim array; the Lombok constructor takes them in
 * this order.
 */
package com.taldezo.iam.ssi.infrastructure.service.procivis.transfer.request;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class IssueCredentialRequest {

    private String credentialSchemaId;
    private String issuerDid;
    private String exchange;
    private CredentialClaim[] claimValues;
}
