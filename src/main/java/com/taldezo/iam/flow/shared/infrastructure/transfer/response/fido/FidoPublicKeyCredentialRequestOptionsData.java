/*
 * Immutable options payload for the FIDO authentication step, filled in through the Lombok
 * builder. It carries the challenge, the timeout, the relying party id, the acceptable credentials
 * and the user verification requirement.
 */
package com.taldezo.iam.flow.shared.infrastructure.transfer.response.fido;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;

@Value
@Builder
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class FidoPublicKeyCredentialRequestOptionsData {

    @NotNull
    @Schema(description = "A challenge that the selected authenticator signs among other data and is included in the "
            + "assertion response sent back to relying party for verification.")
    String challenge;

    @NotNull
    @Schema(description = "Time in milliseconds, that relying party is willing to wait for the verification to "
            + "complete. Afterwards the verification will always fail.")
    Long timeout;

    @NotNull
    @Schema(description = "The relying party identifier claimed by IAM.")
    String rpId;

    @ArraySchema(arraySchema = @Schema(description = "A list representing public key credentials acceptable for "
            + "authentication, in descending order of preference. The list will be null, when such credentials cannot be"
            + " determined. This is only the case, when FIDO passwordless authentication is used. When standard "
            + "(non-passwordless) FIDO authentication is used, the list will never be null."))
    @Nullable
    @Singular
    List<PublicKeyCredentialDescriptorData> allowCredentials;

    @NotNull
    @Schema(description = "Describes the requirements regarding user verification for the authentication step. On the "
            + "client side eligible authenticators are filtered to only those capable of satisfying this requirement.")
    FidoUserVerificationPreferenceData userVerification;
}
