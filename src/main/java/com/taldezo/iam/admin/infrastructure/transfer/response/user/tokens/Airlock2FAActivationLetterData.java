/*
 * Response body describing a 2FA activation letter: two timestamps, a shortened code, and an
 * optional nested object holding the full activation secrets. Lombok generates the accessors,
 * equality and both constructors. Jackson can build instances through the no-argument constructor.
 * The all-arguments constructor takes fields in declaration order, so reordering fields silently
 * reorders its parameters.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import java.util.Date;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@Data
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor
@JsonTypeName(Airlock2FAActivationLetterData.AIRLOCK_2FA_ACTIVATION_LETTER_TYPE)
public class Airlock2FAActivationLetterData {

    /**
     * Logical type name used by the class-level JsonTypeName; it only appears in JSON where
     * polymorphic type information is enabled.
     */
    public static final String AIRLOCK_2FA_ACTIVATION_LETTER_TYPE =
        "user.token.airlock-2fa.activation-letter";

    @Schema(description = "The creation date of the activation letter.")
    @NotNull
    Date createdAt;

    @Schema(description = "The expiration date of the activation letter.")
    @NotNull
    Date expiresAt;

    @Schema(description = "The first 10 characters of the activation code in the activation letter.")
    @NotNull
    String shortenedActivationCode;

    /**
     * Marked Nullable rather than NotNull, so unlike the three fields above, null passes
     * validation here.
     */
    @Schema(
        description =
            "Confidential activation code required for activating an Airlock 2FA device. Only returned "
                + "in case the caller has the right to view Airlock 2FA activation secrets."
    )
    @Nullable
    Airlock2FAConfidentialActivationData confidential;
}
