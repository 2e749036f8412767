/*
 * Holds one claim's id, path and value; the generated constructor follows this field order.
 */
package com.taldezo.iam.ssi.infrastructure.service.procivis.transfer.request;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class CredentialClaim {
    private String claimId;
    private String path;
    private String value;
}
