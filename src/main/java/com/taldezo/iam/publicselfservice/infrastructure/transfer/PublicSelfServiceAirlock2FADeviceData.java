/*
 * Immutable description of one Airlock 2FA device: its display name and one of three device kinds,
 * both rejected when null by Bean Validation.
 */
package com.taldezo.iam.publicselfservice.infrastructure.transfer;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Value;

@Value
@JsonTypeName(PublicSelfServiceAirlock2FADeviceData.PASSWORD_RESET_AIRLOCK_2FA_DEVICE_TYPE)
public class PublicSelfServiceAirlock2FADeviceData {
    /**
     * Type id Jackson emits for this class when polymorphic typing is enabled on its base type.
     */
    public static final String PASSWORD_RESET_AIRLOCK_2FA_DEVICE_TYPE = "public-self-service.airlock-2fa.device";

    @NotNull
    @Schema(description = "A short string which can be used to identify the device in a prompt.")
    String displayName;

    @NotNull
    @Schema(description = "Type of the device.")
    DeviceTypeData deviceType;

    public enum DeviceTypeData {
        ANDROID, IOS, HARDWARE
    }
}
