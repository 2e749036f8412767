package com.taldezo.iam.core.misc.impl.authen.cronto;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;

import edu.umd.cs.findbugs.annotations.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * Represents a cronto device push device selection that a user is allowed to pick.
 */
@SuppressFBWarnings("EQ_DOESNT_OVERRIDE_EQUALS")
@Getter
@ToString
public final class CrontoPushDeviceChoice extends AuthenticationFailed.BaseChoiceToken implements Mapifiable {

    private static final String DEVICE_ID_KEY = "deviceId";
    /**
     * The stored key is "preselected"; mapify and demapify share these constants, so changing a
     * string stops old mapified values from being read back.
     */
    private static final String RESELECTED_KEY = "preselected";
    private static final String LABEL_KEY = "label";

    /**
     * The id of the selected device.
     */
    private final String deviceId;
    /**
     * The label of the device.
     */
    private final String label;

    /**
     * Creates a {@link CrontoPushDeviceChoice} instance.
     *
     * @param deviceId the id of the device
     * @param label the optional label of the device to allow the user to better identify the device
     * @param preSelected flag indicating whether this device is preselected or not
     */
    @Builder
    public CrontoPushDeviceChoice(final String deviceId, @Nullable final String label, final boolean preSelected) {
        // The device id doubles as the choice token passed to the base class, together with the
        // preselection flag.
        super(deviceId, preSelected);
        this.deviceId = deviceId;
        this.label = label;
    }

    @Override
    public String getDesc() {
        // May return null, since the label is optional.
        return label;
    }

    @Override
    public MapifiedValues mapify() {
        // The label entry is left out when the label is null, and demapify turns its absence back
        // into null.
        return MapifiedValuesBuilder.mapifiedValues() //
                .put(DEVICE_ID_KEY, deviceId) //
                .put(RESELECTED_KEY, isPreSelected()) //
                .putIfPresent(LABEL_KEY, Optional.ofNullable(label)) //
                .build();
    }

    /**
     * This reverses mapify. The device id and preselection flag are read without fallback; only
     * the label may be missing.
     */
    public static CrontoPushDeviceChoice demapify(MapifiedValues values) {
        return new CrontoPushDeviceChoice(//
                values.get(DEVICE_ID_KEY), //
                values.<String>getOptional(LABEL_KEY).orElse(null), //
                values.get(RESELECTED_KEY));
    }
}
