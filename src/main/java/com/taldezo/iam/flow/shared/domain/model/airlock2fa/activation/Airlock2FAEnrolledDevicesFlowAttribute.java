/*
 * Flow attribute that collects the IDs of enrolled devices in a list. Merging appends the new list
 * to the current one and returns a new attribute, leaving both inputs unchanged. mapify stores the
 * IDs as strings under "ids", and demapify turns them back into IDs.
 */
package com.taldezo.iam.flow.shared.domain.model.airlock2fa.activation;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.flow.api.domain.model.session.SingleFlowScopedFlowAttribute;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import java.util.List;
import java.util.stream.Stream;

/**
 * FlowAttribute storing the IDs of the just enrolled Airlock 2FA devices.
 */
@RequiredArgsConstructor
@Getter(onMethod_ = @SuppressFBWarnings(justification = "generated code"))
@EqualsAndHashCode
public class Airlock2FAEnrolledDevicesFlowAttribute implements SingleFlowScopedFlowAttribute<Airlock2FAEnrolledDevicesFlowAttribute> {

    public static final String DEVICE_IDS_KEY = "ids";

    /**
     * Keeps insertion order across merges, and duplicates are not removed.
     */
    private final List<Airlock2FADeviceId> deviceIds;

    @Override
    public Airlock2FAEnrolledDevicesFlowAttribute mergeWith(Airlock2FAEnrolledDevicesFlowAttribute newAttribute) {
        // Example: [a] merged with [b, c] gives [a, b, c], and [a] merged with [a] gives [a, a].
        // The result from Stream.toList cannot be modified.
        return new Airlock2FAEnrolledDevicesFlowAttribute(Stream.concat(
                deviceIds.stream(),
                newAttribute.getDeviceIds().stream())
                .toList()
        );
    }

    /**
     * An empty list writes no "ids" key at all.
     */
    public MapifiedValues mapify() {
        return MapifiedValuesBuilder.mapifiedValues()
                .putIfNotEmpty(DEVICE_IDS_KEY, deviceIds.stream().map(Airlock2FADeviceId::getId).toList())
                .build();
    }

    /**
     * The explicit String type argument is needed because the chained stream call gives getList no
     * target type to infer it from.
     */
    public static Airlock2FAEnrolledDevicesFlowAttribute demapify(MapifiedValues values) {
        return new Airlock2FAEnrolledDevicesFlowAttribute(
                values.<String>getList(DEVICE_IDS_KEY)
                        .stream()
                        .map(Airlock2FADeviceId::airlock2FADeviceId)
                        .toList()
        );
    }

    /**
     * Starts an attribute with a single device. List.of throws NullPointerException if deviceId is
     * null.
     */
    public static Airlock2FAEnrolledDevicesFlowAttribute airlock2FAEnrolledDevicesFlowAttribute(Airlock2FADeviceId deviceId) {
        return new Airlock2FAEnrolledDevicesFlowAttribute(List.of(deviceId));
    }
}
