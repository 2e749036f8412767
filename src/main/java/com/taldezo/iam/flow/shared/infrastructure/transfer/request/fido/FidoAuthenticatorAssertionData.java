/*
 * Carries the authenticator's answer to an authentication challenge as strings: client data,
 * authenticator data, signature and an optional user handle.
 */
package com.taldezo.iam.flow.shared.infrastructure.transfer.request.fido;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class FidoAuthenticatorAssertionData
{
    /**
     * Stored exactly as received because the client data hash was computed over that
     * serialization, so it must not be reformatted.
     */
    @NotNull
    @Schema(description = "Contains the JSON-serialized client data passed to the authenticator by the client in order to generate "
        + "this credential. The exact JSON serialization MUST be preserved, as the hash of the serialized client data has been computed "
        + "over it.")
    private String clientDataJSON;

    @NotNull
    @Schema(description = "This attribute contains the authenticator data returned by the authenticator.")
    private String authenticatorData;

    @NotNull
    @Schema(description = "This attribute contains the raw signature returned from the authenticator.")
    private String signature;

    @Nullable
    @Size(min = 1)
    @Schema(description = "This attribute contains the user handle returned from the authenticator, or null if the authenticator did not "
        + "return a user handle.")
    private String userHandle;
}
