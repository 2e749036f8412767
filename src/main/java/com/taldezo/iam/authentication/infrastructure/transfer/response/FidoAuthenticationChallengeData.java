/*
 * Immutable response payload wrapping the public-key credential request options a FIDO
 * authenticator needs to produce a signed assertion; Lombok provides getters, a constructor and a
 * builder.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.response;

import com.taldezo.iam.flow.shared.infrastructure.transfer.response.fido.FidoPublicKeyCredentialRequestOptionsData;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Builder;
import lombok.Value;

/**
 * Challenge data for FIDO authentication.
 */
@JsonTypeName(FidoAuthenticationChallengeData.FIDO_AUTHENTICATION_CHALLENGE_TYPE)
@Value
@Builder
public class FidoAuthenticationChallengeData {

    /**
     * Name that Jackson uses to tag this challenge type in polymorphic output.
     */
    public static final String FIDO_AUTHENTICATION_CHALLENGE_TYPE = "authentication.fido.challenge";

    @NotNull
    @Schema(description = "Options to request a signed assertion of a matching FIDO public-key credential from the authenticator.")
    FidoPublicKeyCredentialRequestOptionsData publicKeyCredentialRequestOptions;
}
