/*
 * Builds the JSON error body for a failed client registration from the domain error.
 */
package com.taldezo.iam.techclientreg.api.infrastructure.transfer.response;

import com.taldezo.iam.techclientreg.api.domain.model.oauth2.OAuth2ClientRegistrationError;
import com.fasterxml.jackson.annotation.JsonProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@SuppressFBWarnings(justification = "generated code")
public final class OAuth2ClientRegistrationErrorResponseData {
    @NotNull
    private String error;
    @JsonProperty("error_description")
    private String errorDescription;

    /**
     * error receives the lowercase wire value, such as invalid_redirect_uri, not the enum name. It
     * is non-null because the domain error code is required, while error_description may be null.
     */
    public static OAuth2ClientRegistrationErrorResponseData clientRegError(final OAuth2ClientRegistrationError error) {
        return new OAuth2ClientRegistrationErrorResponseData(
            error.getErrorCode().getValue(),
            error.getDescription());
    }
}
