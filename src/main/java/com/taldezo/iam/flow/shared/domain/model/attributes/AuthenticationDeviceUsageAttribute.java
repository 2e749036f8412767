/*
 * Records which authentication devices were used across multiple flows as an ordered list of
 * AuthenticationDeviceUsage entries. Each new usage starts as a one-element list, and merging
 * appends the incoming list after the current one, so the attribute builds up a history instead of
 * being replaced. For storage, the list is written under the key "usage" as plain maps made by
 * AuthenticationDeviceUsageMapifier and read back with its matching demapify function.
 */
package com.taldezo.iam.flow.shared.domain.model.attributes;

import static com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder.mapifiedValues;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.common.api.domain.model.device.usage.AuthenticationDeviceUsage;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.session.MultiFlowScopedFlowAttribute;
import com.taldezo.iam.flow.shared.domain.model.mapification.AuthenticationDeviceUsageMapifier;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class AuthenticationDeviceUsageAttribute
    implements MultiFlowScopedFlowAttribute<AuthenticationDeviceUsageAttribute> {

    private static final ELogger LOG = ELoggerFactory.getLogger(AuthenticationDeviceUsageAttribute.class);

    private static final String AUTHENTICATION_DEVICE_USAGE_KEY = "usage";
    private static final String USED_AT_KEY = "usedAt";
    private static final String CLASS_KEY = "class";
    private static final String TYPE_KEY = "type";
    private static final String ID_KEY = "id";

    /**
     * The factory builds this with List.of and mergeWith builds it with Stream.toList, and both
     * give unmodifiable lists. A merge therefore produces a new instance instead of changing this
     * one.
     */
    List<AuthenticationDeviceUsage> usedDevices;

    /**
     * List.of throws NullPointerException for a null element, so a null usage fails here.
     */
    public static AuthenticationDeviceUsageAttribute deviceUsageAttribute(AuthenticationDeviceUsage deviceUsageData) {
        return new AuthenticationDeviceUsageAttribute(List.of(deviceUsageData));
    }

    @Override
    public AuthenticationDeviceUsageAttribute mergeWith(AuthenticationDeviceUsageAttribute newAuthenticationDeviceUsageAttribute) {
        // Order is kept and duplicates stay: merging [A] with [B] gives [A, B], and merging that
        // result with [B] gives [A, B, B].
        return new AuthenticationDeviceUsageAttribute(Stream.concat(usedDevices.stream(), newAuthenticationDeviceUsageAttribute.usedDevices.stream())
                                                            .toList());
    }

    public MapifiedValues mapify() {
        return mapifiedValues()
            .put(AUTHENTICATION_DEVICE_USAGE_KEY, mapifyAuthenticationDeviceUsages(usedDevices))
            .build();
    }

    public static AuthenticationDeviceUsageAttribute demapify(MapifiedValues values) {
        return new AuthenticationDeviceUsageAttribute(
            values.demapifyList(AUTHENTICATION_DEVICE_USAGE_KEY, AuthenticationDeviceUsageMapifier::demapifyAuthDeviceUsage));
    }

    /**
     * Each usage goes through MapifiedValues and then asMap, giving one plain map per device in
     * the same order as the list.
     */
    private static List<Map<String, Object>> mapifyAuthenticationDeviceUsages(Collection<AuthenticationDeviceUsage> deviceUsages) {
        return deviceUsages.stream()
            .map(AuthenticationDeviceUsageMapifier::mapifyAuthDeviceUsage)
            .map(MapifiedValues::asMap)
            .toList();
    }
}
