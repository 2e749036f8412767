/*
 * Mutable payload holding a redirect URL and a token for consent handled remotely. Both fields are
 * marked required.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.response;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class OAuth2RemoteConsentAttributeData {
    @NotNull
    private String redirectUrl;
    @NotNull
    private String token;
}
