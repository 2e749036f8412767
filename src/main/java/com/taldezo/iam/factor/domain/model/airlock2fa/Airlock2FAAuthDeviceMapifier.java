/*
 * Converts an Airlock 2FA authentication device to and from a flat MapifiedValues key-value form.
 * mapifyAirlock2FAAuthDevice writes enums by name, the display name and ids as their raw values,
 * and the enrolment time through the Unix-timestamp helper. It passes capabilities through
 * putIfNotEmpty and the migration source through putIfPresent. demapifyAirlock2FAAuthDevice reads
 * the same keys back and rebuilds the device through its constructor.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

import static com.taldezo.iam.base.domain.model.mapification.MapificationUtils.demapifyEnumOfClass;
import static com.taldezo.iam.base.domain.model.mapification.MapificationUtils.mapifyUnixTimestamp;
import static com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder.mapifiedValues;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapificationUtils;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * Both directions share these keys, so changing one makes values written by mapify unreadable by
 * demapify.
 */
public class Airlock2FAAuthDeviceMapifier
{
    private static final String DEVICE_TYPE_KEY = "deviceType";
    private static final String DISPLAY_NAME_KEY = "displayName";
    private static final String DEVICE_ID_KEY = "deviceId";
    private static final String CAPABILITIES_KEY = "capabilities";
    private static final String ENROLLED_AT_KEY = "enrolledAt";
    private static final String MIGRATED_FROM_KEY = "migratedFrom";

    public static MapifiedValues mapifyAirlock2FAAuthDevice(final Airlock2FAAuthDevice device)
    {
        // Device type and capabilities are stored as enum constant names, so renaming a constant
        // in Airlock2FADeviceType or Airlock2FADeviceCapability leaves previously stored names
        // with no matching constant.
        return mapifiedValues()
                .put(DEVICE_TYPE_KEY, device.getDeviceType().name())
                .put(DISPLAY_NAME_KEY, device.getDisplayName().getValue())
                .put(DEVICE_ID_KEY, device.getId().id())
                .putIfNotEmpty(CAPABILITIES_KEY, device.getCapabilities().stream().map(Enum::name).toList())
                .put(ENROLLED_AT_KEY, mapifyUnixTimestamp(device.getEnrolledAt()))
                .putIfPresent(MIGRATED_FROM_KEY, device.getMigratedFrom().map(Airlock2FADeviceId::id))
                .build();
    }

    /**
     * Reads each key that mapifyAirlock2FAAuthDevice writes. Capabilities come back as a set, so
     * the list order mapify wrote is not kept.
     */
    public static Airlock2FAAuthDevice demapifyAirlock2FAAuthDevice(final MapifiedValues values)
    {
        // Arguments are positional in constructor order. A required value that comes back null
        // fails the constructor's null checks.
        return new Airlock2FAAuthDevice(
                Airlock2FADeviceId.airlock2FADeviceId(values.get(DEVICE_ID_KEY)),
                demapifyEnumOfClass(values.get(DEVICE_TYPE_KEY), Airlock2FADeviceType.class),
                Airlock2FADeviceDisplayName.airlock2FADeviceDisplayName(values.get(DISPLAY_NAME_KEY)),
                demapifyCapabilities(values),
                values.demapifyValue(ENROLLED_AT_KEY, MapificationUtils::demapifyUnixTimestamp),
                values.transformOptional(MIGRATED_FROM_KEY, Airlock2FADeviceId::airlock2FADeviceId)
        );
    }

    /**
     * Duplicate names collapse into one set entry.
     */
    private static Set<Airlock2FADeviceCapability> demapifyCapabilities(final MapifiedValues values)
    {
        // Each stored string is resolved to the Airlock2FADeviceCapability constant of the same
        // name, so a list holding two distinct names yields a two-element set.
        return values.<String>getList(CAPABILITIES_KEY)
                .stream()
                .map(v -> demapifyEnumOfClass(v, Airlock2FADeviceCapability.class))
                .collect(Collectors.toSet());
    }
}
