/*
 * Response record of when an activation letter was ordered and by whom. Lombok supplies the
 * accessors and constructors. Unlike the letter and device response classes, this class is final,
 * so it cannot be subclassed.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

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
@JsonTypeName(Airlock2FAActivationLetterOrderData.AIRLOCK_2FA_ACTIVATION_LETTER_ORDER_TYPE)
public final class Airlock2FAActivationLetterOrderData {

    /**
     * Referenced by JsonTypeName above; changing this string changes the discriminator value
     * clients see wherever polymorphic typing is active.
     */
    public static final String AIRLOCK_2FA_ACTIVATION_LETTER_ORDER_TYPE =
        "user.token.airlock-2fa.activation-letter-order";

    @Schema(description = "The creation date of the activation letter order.")
    @NotNull
    Date orderedAt;

    /**
     * A plain string with no typed reference, so nothing in this class checks what the value
     * refers to.
     */
    @Schema(description = "Process or admin responsible for the creation of this activation letter order.")
    @NotNull
    String orderedBy;
}
