/*
 * Records, per user session, which 2FA device authenticated, its cooldown status and an optional
 * cooldown end time. It converts these to and from a flat string-keyed value map so they can be
 * kept as a session attribute. mapify and demapify are inverses and must agree on the three keys.
 */
package com.taldezo.iam.flow.shared.domain.model.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapificationUtils;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FACooldownInformationServiceImpl;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionScopedFlowAttribute;

import java.time.Instant;
import java.util.Optional;

public record Airlock2FAAuthDeviceAttribute(Airlock2FADeviceId deviceId,
        Airlock2FACooldownInformationServiceImpl.Airlock2FAAuthDeviceCooldownStatus cooldownStatus,
        Optional<Instant> cooldownEnds) implements UserSessionScopedFlowAttribute<Airlock2FAAuthDeviceAttribute> {

    /**
     * These keys are shared by mapify and demapify; renaming one leaves values mapified under the
     * old key unreadable by demapify.
     */
    private static final String DEVICE_ID_KEY = "deviceId";
    private static final String COOLDOWN_STATUS_KEY = "authDeviceCooldownStatus";
    private static final String COOLDOWN_ENDS_KEY = "authDeviceCooldownEnds";

    /**
     * A newer attribute fully replaces the older one; no fields are combined.
     */
    @Override
    public Airlock2FAAuthDeviceAttribute mergeWith(Airlock2FAAuthDeviceAttribute newAttribute) {
        return newAttribute;
    }

    /**
     * The status is written by its enum name, and the end time is written only when present, so an
     * empty cooldownEnds leaves that key out of the map.
     */
    public MapifiedValues mapify() {
        return MapifiedValuesBuilder.mapifiedValues()
                .put(DEVICE_ID_KEY, deviceId.id())
                .put(COOLDOWN_STATUS_KEY, cooldownStatus.name())
                .putIfPresent(COOLDOWN_ENDS_KEY, cooldownEnds.map(MapificationUtils::mapifyInstant))
                .build();
    }

    /**
     * Rebuilds the record from the strings written by mapify; valueOf throws
     * IllegalArgumentException if the stored status name matches no enum constant.
     */
    public static Airlock2FAAuthDeviceAttribute demapify(MapifiedValues values) {
        return new Airlock2FAAuthDeviceAttribute(Airlock2FADeviceId.airlock2FADeviceId((String) values.get(DEVICE_ID_KEY)),
                Airlock2FACooldownInformationServiceImpl.Airlock2FAAuthDeviceCooldownStatus.valueOf((String) values.get(COOLDOWN_STATUS_KEY)),
                values.demapifyOptional(COOLDOWN_ENDS_KEY, MapificationUtils::demapifyInstant));
    }

    /**
     * Builds a new record from the same component references.
     */
    @Override
    public Airlock2FAAuthDeviceAttribute copyAttribute() {
        return new Airlock2FAAuthDeviceAttribute(deviceId, cooldownStatus, cooldownEnds);
    }
}
