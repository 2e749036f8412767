/*
 * Immutable response payload carrying the options a client needs to create a new FIDO public-key
 * credential. Lombok @Value generates the getter and @Builder supplies the builder used to
 * construct it.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.response;

import com.taldezo.iam.flow.shared.infrastructure.transfer.response.fido.FidoPublicKeyCreationOptionsData;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonTypeName(FidoRegistrationAuthenticationChallengeData.FIDO_REGISTRATION_CHALLENGE_TYPE)
public class FidoRegistrationAuthenticationChallengeData {
    /**
     * Jackson uses this name as the type id for this class when polymorphic typing by name applies
     * to it.
     */
    public static final String FIDO_REGISTRATION_CHALLENGE_TYPE = "authentication.fido.registration.challenge";

    @NotNull
    @Schema(description = "Options for the creation of a new FIDO public-key credential.")
    FidoPublicKeyCreationOptionsData publicKeyCredentialCreationOptions;
}
