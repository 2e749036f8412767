/*
 * Holds the full activation secrets: the complete code, a QR image string and an optional short
 * form. It is nested in the activation letter response and has no JsonTypeName of its own.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@Data
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor
public class Airlock2FAConfidentialActivationData {

    @Schema(description = "Complete activation code.")
    @NotNull
    String activationCode;

    /**
     * Base64 text lets the PNG bytes travel inside a JSON string.
     */
    @Schema(description = "Activation code as base64-encoded PNG representing the QR code.")
    @NotNull
    String activationQrCode;

    @Schema(description = "Human-readable short form of the activation code.")
    @Nullable
    String activationCodeShort;
}
