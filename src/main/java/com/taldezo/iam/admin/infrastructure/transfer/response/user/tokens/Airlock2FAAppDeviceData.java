/*
 * Response body for a user's 2FA mobile app device: app version details, display name, device
 * type, creation and assignment times, and the list of usable factors. The device type and factor
 * entries reuse transfer types from the common package rather than types defined here. Lombok
 * provides the accessors and both constructors, and the all-arguments constructor follows field
 * declaration order.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import com.taldezo.iam.common.infrastructure.transfer.response.Airlock2FAAppDeviceFactorData;
import com.taldezo.iam.common.infrastructure.transfer.response.Airlock2FAAppDeviceTypeData;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import java.util.Date;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@Data
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor
@JsonTypeName(Airlock2FAAppDeviceData.AIRLOCK_2FA_APP_DEVICE_TYPE)
public class Airlock2FAAppDeviceData {

    /**
     * Follows the same dotted user.token naming scheme as the other token response type names.
     */
    public static final String AIRLOCK_2FA_APP_DEVICE_TYPE = "user.token.airlock-2fa.app-device";

    @Schema(description = "The currently installed mobile app version.")
    @Nullable
    String appVersion;

    /**
     * A boxed Boolean, so null stays distinct from false; a primitive field would always hold a
     * value and report false by default.
     */
    @Schema(
        description =
            "Whether the currently installed mobile app version is supported by the currently operating version "
                + "of the Futurae server."
    )
    @Nullable
    Boolean appVersionSupported;

    @Schema(description = "The display name.")
    @NotNull
    String displayName;

    @Schema(description = "The type of the device.")
    @NotNull
    Airlock2FAAppDeviceTypeData deviceType;

    @Schema(description = "The time when this device was created.")
    @NotNull
    Date createdAt;

    @Schema(description = "The time when this device was assigned.")
    @NotNull
    Date assignedAt;

    /**
     * NotNull constrains only the list reference, not its elements, so an empty list still passes
     * validation.
     */
    @ArraySchema(arraySchema = @Schema(description = "The factors that can be used with this device."))
    @NotNull
    List<Airlock2FAAppDeviceFactorData> supportedFactors;
}
