/*
 * Immutable value that holds a device token's optional serial, optional label and public key,
 * stored as a flow attribute. mergeWith replaces the whole value with the newer one. mapify and
 * demapify round-trip the value, writing serial and label only when they are present.
 */
package com.taldezo.iam.flow.shared.domain.model.step.devicetoken;

import static com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder.mapifiedValues;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.flow.shared.api.domain.model.session.ChangeDescriptionFlowAttribute;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

import java.util.Map;
import java.util.Optional;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@SuppressWarnings("squid:S6212")
public class DeviceTokenRegistrationChangeDescription
    implements ChangeDescriptionFlowAttribute<DeviceTokenRegistrationChangeDescription> {

  private static final String SERIAL_ATTRIBUTE = "serial";
  private static final String LABEL_ATTRIBUTE = "label";
  private static final String PUBLIC_KEY = "publicKey";

  Optional<String> serial;
  Optional<String> label;
  Map<String, String> publicKey;

  /**
   * Sole way to create an instance from outside, because the all-args constructor is private.
   */
  public static DeviceTokenRegistrationChangeDescription of(
      Optional<String> serialNumber, Optional<String> label, Map<String, String> publicKey) {

    return new DeviceTokenRegistrationChangeDescription(serialNumber, label, publicKey);
  }

  @Override
  public DeviceTokenRegistrationChangeDescription mergeWith(
      DeviceTokenRegistrationChangeDescription newAttribute) {

    // The newer attribute wins outright, even where its Optional is empty: if the old serial is
    // "A" and the new one is empty, the merged serial is empty.
    return new DeviceTokenRegistrationChangeDescription(
        newAttribute.getSerial(),
        newAttribute.getLabel(),
        newAttribute.getPublicKey());
  }

  public String description() {
    return "Device Token Registration Change";
  }

  public MapifiedValues mapify() {
    // putIfPresent leaves out absent values, and demapify's getOptional turns a missing key back
    // into an empty Optional. The public key map is written in every case.
    return mapifiedValues()
            .putIfPresent(
                    SERIAL_ATTRIBUTE,
                    serial
            )
            .putIfPresent(
                    LABEL_ATTRIBUTE,
                    label
            )
            .put(
                    PUBLIC_KEY,
                    publicKey
            )
            .build();
  }

  public static DeviceTokenRegistrationChangeDescription demapify(MapifiedValues mapified) {
    return new DeviceTokenRegistrationChangeDescription(
            mapified.getOptional(SERIAL_ATTRIBUTE),
            mapified.getOptional(LABEL_ATTRIBUTE),
            mapified.getValues(PUBLIC_KEY).asStringStringMap()
    );
  }
}
