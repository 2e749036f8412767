/*
 * Carries one hardware token's details as a response body. Lombok generates accessors, equals,
 * hashCode and toString, and the no-argument constructor lets Jackson create an instance before
 * filling its fields through setters.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@JsonTypeName(Airlock2FAHardwareTokenData.AIRLOCK_2FA_HARDWARE_TOKEN_TYPE)
public class Airlock2FAHardwareTokenData
{
    public static final String AIRLOCK_2FA_HARDWARE_TOKEN_TYPE = "token.airlock-2fa.hardware-token";

    /**
     * Checked only where Bean Validation runs on an instance, since Jackson itself accepts null
     * here.
     */
    @NotNull
    @Schema(description = "The serial number of the hardware token.")
    private String serialNumber;

    @NotNull
    @Schema(description = "The manufacturer of the hardware token.")
    private String manufacturer;
    @NotNull
    @Schema(description = "The model of the hardware token.")
    private String model;
    @Schema(description = "The activation code to initially activate the token. Optional, depending on the device model.")
    private String activationCode;
    @Schema(description = "Instant when this hardware token was added to the system.")
    private Instant createdAt;
    @Schema(description = "Instant when this token was archived. Archived tokens can no longer be used. Only set if this token is archived.")
    private Instant archivedAt;
}
