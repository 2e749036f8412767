/*
 * Remembers, for a single flow, the 2FA device the user is currently working with, and converts
 * its ID to and from a one-entry value map under the key "id".
 */
package com.taldezo.iam.flow.shared.domain.model.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.flow.api.domain.model.session.SingleFlowScopedFlowAttribute;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * The device that is currently used by the user.
 */
@Value
@AllArgsConstructor(staticName = "airlock2FACurrentDeviceIdFlowAttribute")
public class Airlock2FACurrentDeviceIdFlowAttribute implements SingleFlowScopedFlowAttribute<Airlock2FACurrentDeviceIdFlowAttribute> {

    private static final String DEVICE_ID_KEY = "id";

    Airlock2FADeviceId deviceId;

    /**
     * The newer device replaces the older one rather than being merged with it.
     */
    @Override
    public Airlock2FACurrentDeviceIdFlowAttribute mergeWith(Airlock2FACurrentDeviceIdFlowAttribute newAttribute) {
        return newAttribute;
    }

    public MapifiedValues mapify() {
        return MapifiedValuesBuilder.mapifiedValues()
                .put(DEVICE_ID_KEY, deviceId.id())
                .build();
    }

    /**
     * Reads back the string written by mapify and wraps it again; the key must match the
     * DEVICE_ID_KEY that mapify uses.
     */
    public static Airlock2FACurrentDeviceIdFlowAttribute demapify(MapifiedValues values) {
        return new Airlock2FACurrentDeviceIdFlowAttribute(Airlock2FADeviceId.airlock2FADeviceId((String) values.get(DEVICE_ID_KEY)));
    }

}
