/*
 * Converts an AuthenticationDeviceUsage to and from MapifiedValues with three entries: the device
 * type id, a nested map for the device id, and the usage instant through MapificationUtils. On the
 * way back, known kinds are rebuilt as their concrete types, and anything else becomes a lambda
 * returning the stored string, so ids of unknown kinds still round-trip.
 */
package com.taldezo.iam.flow.shared.domain.model.mapification;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapificationUtils;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.api.domain.model.device.DeviceId;
import com.taldezo.iam.common.api.domain.model.device.DeviceTokenId;
import com.taldezo.iam.common.api.domain.model.device.DeviceType;
import com.taldezo.iam.common.api.domain.model.device.KnownDeviceTypes;
import com.taldezo.iam.common.api.domain.model.device.usage.AuthenticationDeviceUsage;

import java.util.Arrays;
import java.util.Optional;

public class AuthenticationDeviceUsageMapifier {

  private static final String CLASS_KEY = "class";
  private static final String VALUE_KEY = "value";
  private static final String DEVICE_TYPE_KEY = "deviceType";
  private static final String DEVICE_ID_KEY = "deviceId";
  private static final String USED_AT_KEY = "usedAt";

  public static MapifiedValues mapifyAuthDeviceUsage(AuthenticationDeviceUsage deviceUsage) {
    return MapifiedValuesBuilder.mapifiedValues()
        .put(DEVICE_TYPE_KEY, deviceUsage.deviceType().id())
        .put(DEVICE_ID_KEY, mapifyDeviceId(deviceUsage.deviceId()))
        .put(USED_AT_KEY, MapificationUtils.mapifyInstant(deviceUsage.usedAt()))
        .build();
  }

  public static AuthenticationDeviceUsage demapifyAuthDeviceUsage(MapifiedValues values) {
    return new AuthenticationDeviceUsage(
        values.simpleValue(DEVICE_TYPE_KEY, AuthenticationDeviceUsageMapifier::demapifyDeviceType),
        values.demapifyValue(DEVICE_ID_KEY, AuthenticationDeviceUsageMapifier::demapifyDeviceId),
        MapificationUtils.demapifyInstant(values.getValues(USED_AT_KEY)));
  }

  /**
   * Writes the class key only for DeviceTokenId instances. For any other DeviceId the map holds
   * just the value, so a non-token device with id "abc" becomes {value: "abc"}.
   */
  private static MapifiedValues mapifyDeviceId(DeviceId deviceId) {
    return MapifiedValuesBuilder.mapifiedValues()
        .putIfPresent(CLASS_KEY,
            Optional.of(deviceId).filter(v -> v instanceof DeviceTokenId)
                .map(v -> v.getClass().getName()))
        .put(VALUE_KEY, deviceId.id())
        .build();
  }

  /**
   * Rebuilds a DeviceTokenId only when the stored class name matches it exactly. Otherwise,
   * including when the class key is absent, it returns a lambda DeviceId whose id() yields the
   * stored value.
   */
  private static DeviceId demapifyDeviceId(MapifiedValues values) {
    Optional<String> className = values.getOptional(CLASS_KEY);
    String id = (String) values.get(VALUE_KEY);

    if (className.isPresent() && className.get().equals(DeviceTokenId.class.getName())) {
      return new DeviceTokenId(id);
    } else {
      return () -> id;
    }
  }

  /**
   * Resolves typeId through KnownDeviceTypes.valueOf when some known type reports that id; any
   * other id becomes a lambda DeviceType returning typeId.
   */
  private static DeviceType demapifyDeviceType(String typeId) {
    if (Arrays.stream(KnownDeviceTypes.values()).anyMatch(v -> v.id().equals(typeId))) {
      return KnownDeviceTypes.valueOf(typeId);
    } else {
      return () -> typeId;
    }
  }

}
