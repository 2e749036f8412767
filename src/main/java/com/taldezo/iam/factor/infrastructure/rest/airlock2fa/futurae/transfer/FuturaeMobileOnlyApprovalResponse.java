package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The response sent by the Futurae server when starting a Mobile Auth authentication request for transaction signing.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public final class FuturaeMobileOnlyApprovalResponse extends FuturaeSessionBasedAuthenticationResponse {

    /**
     * This class has no ignoreUnknown annotation, so extra response keys fail unless the
     * ObjectMapper is set to ignore them.
     */
    @NotNull
    @JsonProperty("mobile_auth_uri")
    private String mobileAuthUri;

}
