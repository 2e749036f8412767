/*
 * Holds an administrator's view of an Airlock 2FA app device that is built only through the Lombok
 * builder. The constructor turns the nullable version fields into Optionals and rejects nulls in
 * the required fields. The capability list has no getter and serves only to narrow the fixed set
 * of supported factors to those the device can actually perform.
 */
package com.taldezo.iam.admin.domain.model.token.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAppDeviceType;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAppDeviceVersion;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceCapability;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactorSet;

import jakarta.annotation.Nullable;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public final class Airlock2FAAdminAppDevice {

    /**
     * Upper bound for every device, since getSupportedFactors only removes factors from this set
     * and never adds any.
     */
    private static final Airlock2FAFactorSet SUPPORTED_FACTORS = Airlock2FAFactorSet.of(Airlock2FAFactor.ONE_TOUCH,
            Airlock2FAFactor.OFFLINE_QR_CODE,
            Airlock2FAFactor.PASSCODE,
            Airlock2FAFactor.MOBILE_ONLY);

    private final Airlock2FADeviceId deviceId;
    /**
     * Never null. A missing version becomes an empty Optional in the constructor rather than a
     * null field.
     */
    private final Optional<Airlock2FAAppDeviceVersion> appVersion;
    private final Optional<Boolean> appVersionSupported;
    private final String displayName;
    private final Date createdAt;
    private final Date assignedAt;
    /**
     * No getter is generated for this field. It is still part of the equals, hashCode and toString
     * output.
     */
    @NonNull
    @Getter(AccessLevel.NONE)
    private final List<Airlock2FADeviceCapability> capabilities;
    private final Airlock2FAAppDeviceType type;

    @Builder
    private Airlock2FAAdminAppDevice(@NonNull Airlock2FADeviceId deviceId,
            @Nullable Airlock2FAAppDeviceVersion appVersion, @Nullable Boolean appVersionSupported,
            @NonNull String displayName, @NonNull Date createdAt, @NonNull Date assignedAt,
            @NonNull List<Airlock2FADeviceCapability> capabilities, @NonNull Airlock2FAAppDeviceType type) {
        this.deviceId = deviceId;
        this.appVersion = Optional.ofNullable(appVersion);
        this.appVersionSupported = Optional.ofNullable(appVersionSupported);
        this.displayName = displayName;
        this.createdAt = createdAt;
        this.assignedAt = assignedAt;
        this.capabilities = capabilities;
        this.type = type;
    }

    public boolean hasId(Airlock2FADeviceId id) {
        return deviceId.equals(id);
    }

    /**
     * Keeps each factor whose required capabilities are all in this device's list. For example, if
     * the list lacks one capability that OFFLINE_QR_CODE needs, only the other three factors
     * remain. A factor with an empty requirement is always kept, because containsAll of an empty
     * collection is true.
     */
    public Airlock2FAFactorSet getSupportedFactors() {
        return SUPPORTED_FACTORS
                .filter(f -> capabilities
                        .containsAll(Airlock2FADeviceCapability.requiredCapabilitiesForFactor(f)));
    }

}
