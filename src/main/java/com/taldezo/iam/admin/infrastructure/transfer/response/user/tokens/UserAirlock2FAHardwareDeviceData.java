/*
 * Response payload describing a physical second-factor hardware device assigned to a user: its
 * identifying data, manufacturer details, activation code, creation and assignment times and the
 * factor kinds it supports. Lombok generates accessors and value equality. @AllArgsConstructor
 * builds a fully populated instance, and the explicit empty constructor keeps a no-argument form
 * available alongside it.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.Date;
import java.util.List;

/**
 * Data of an Airlock Hardware Token Device.
 */
@Data
@AllArgsConstructor
@JsonTypeName(value = UserAirlock2FAHardwareDeviceData.AIRLOCK_2FA_HARDWARE_DEVICE_TYPE)
public class UserAirlock2FAHardwareDeviceData {
    public static final String AIRLOCK_2FA_HARDWARE_DEVICE_TYPE =
        "user.token.airlock-2fa.hardware-device";

    /**
     * Factor kinds a device can offer, collected in supportedFactors. Jackson writes each one
     * under its constant name by default.
     */
    public enum HardwareDeviceFactorData {
        PASSCODE,
        QR_CODE,
    }

    /**
     * The order in which these fields are declared fixes the parameter order of the generated
     * all-arguments constructor, so adding or moving a field changes its signature.
     */
    @Schema(description = "The ID of the physical hardware token.")
    private String hardwareTokenId;
    @Schema(description = "A short string which can be used to identify the device in a prompt.")
    private String displayName;
    @NotNull
    @Schema(description = "The manufacturer Serial Number. This is a unique identifier.")
    private String serialNumber;
    @NotNull
    @Schema(description = "The name of the device manufacturer.")
    private String manufacturer;
    @NotNull
    @Schema(description = "The model name as provided by the manufacturer.")
    private String model;

    @Schema(description = "The activation code to initially activate the device.")
    private String activationCode;

    @NotNull
    @Schema(description = "The time when this device was created.")
    private Date createdAt;
    @NotNull
    @Schema(description = "The time when this device was assigned.")
    private Date assignedAt;

    @ArraySchema(arraySchema = @Schema(description = "The factors that can be used with this device."))
    @NotNull
    private List<HardwareDeviceFactorData> supportedFactors;

    public UserAirlock2FAHardwareDeviceData() {
    }
}
