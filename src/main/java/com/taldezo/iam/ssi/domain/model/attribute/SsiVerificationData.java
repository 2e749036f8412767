/*
 * Holds the verified SSI attribute values, keyed by provider key, as a flow attribute scoped to
 * the user session. It can be turned into MapifiedValues and back under the single fixed key
 * "attributes", or rebuilt from a raw string map. The only constructor wraps the given map in an
 * unmodifiable view.
 */
package com.taldezo.iam.ssi.domain.model.attribute;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionScopedFlowAttribute;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Attribute for configured and verified SSI data.
 */
@Getter
@EqualsAndHashCode
@ToString
public final class SsiVerificationData implements UserSessionScopedFlowAttribute<SsiVerificationData> {

  private static final String ATTRIBUTES_KEY = "attributes";

  private final Map<String, String> attributes;

  public SsiVerificationData(Map<String, String> attributes) {
    this.attributes = Collections.unmodifiableMap(attributes);
  }

  @Override
  public SsiVerificationData mergeWith(SsiVerificationData newAttribute) {
    // A newer value replaces the stored one outright; the old and new maps are not combined.
    return newAttribute;
  }

  @Override
  public SsiVerificationData copyAttribute() {
    return new SsiVerificationData(attributes);
  }

  public Map<String, String> getAttributeValues() {
    return attributes;
  }

  public MapifiedValues mapify() {
    return MapifiedValuesBuilder.mapifiedValues()
      .put(ATTRIBUTES_KEY, attributes)
      .build();
  }

  public static SsiVerificationData demapify(MapifiedValues values) {
    return new SsiVerificationData(
      values.getValues(ATTRIBUTES_KEY).asStringStringMap()
    );
  }

  public static SsiVerificationData deserializeSessionAttribute(Map<String, String> rawValues) {
    // Copied first so that later changes to the caller's map do not show through the unmodifiable
    // view.
    Map<String, String> copy = new HashMap<>(rawValues);
    return new SsiVerificationData(copy);
  }
}
