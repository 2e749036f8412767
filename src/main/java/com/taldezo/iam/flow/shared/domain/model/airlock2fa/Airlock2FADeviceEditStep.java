/*
 * Declares a flow step for renaming a device: fetch the current name, register an edited one, then
 * validate and continue, with one action that marks editing as possible. The nested result carries
 * the device id and its current name. It converts to and from a flat map keyed by "deviceId" and
 * "displayName", so mapify and demapify must keep the same keys and string values.
 */
package com.taldezo.iam.flow.shared.domain.model.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceDisplayName;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResultDataWithId;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

public interface Airlock2FADeviceEditStep extends FlowStep {

    /**
     * Same text as the key the nested result uses for the name in its map.
     */
    String DISPLAY_NAME_ATTRIBUTE = "displayName";

    enum Airlock2FADeviceEditStepActions implements StepAction {
        AIRLOCK_2FA_DEVICE_EDIT_POSSIBLE,
    }

    StepResult retrieveCurrentDisplayName();

    StepResult registerDisplayNameChange(String editedDisplayName);

    StepResult validateAndContinue();

    /**
     * The constructor is package-private, so code outside this package builds instances through
     * the static factory.
     */
    @Value
    @AllArgsConstructor(access = AccessLevel.PACKAGE)
    class Airlock2FADeviceCurrentData implements StepResultDataWithId, Mapifiable {

        private static final String DEVICE_ID = "deviceId";
        private static final String DISPLAY_NAME = "displayName";

        @NonNull
        Airlock2FADeviceId deviceId;
        @NonNull
        Airlock2FADeviceDisplayName displayName;

        public static Airlock2FADeviceCurrentData airlock2FADeviceData(Airlock2FADeviceId deviceId,
                                                                       Airlock2FADeviceDisplayName displayName) {
            return new Airlock2FADeviceCurrentData(deviceId, displayName);
        }

        @Override
        public String id() {
            return deviceId.getId();
        }

        public MapifiedValues mapify() {
            // Stores plain strings, not the id and name wrappers, so the map can be rebuilt by
            // demapify.
            return MapifiedValuesBuilder.mapifiedValues()
                    .put(DEVICE_ID, deviceId.id())
                    .put(DISPLAY_NAME, displayName.getValue())
                    .build();
        }

        public static Airlock2FADeviceCurrentData demapify(MapifiedValues values) {
            // Inverse of mapify: both entries are cast to String, so a map holding other types
            // there throws ClassCastException.
            return new Airlock2FADeviceCurrentData(
                    Airlock2FADeviceId.airlock2FADeviceId((String) values.get(DEVICE_ID)),
                    Airlock2FADeviceDisplayName.airlock2FADeviceDisplayName((String) values.get(DISPLAY_NAME))
            );
        }

    }

}
