package com.taldezo.iam.ssi.domain.model;

import com.taldezo.iam.ssi.domain.model.step.SsiAttributeSettings;

import java.util.Map;
import java.util.stream.Collectors;

/**
 * The data received from an SSI verification.
 *
 * @param receivedAttributes   the received attribute values
 */
public record SsiVerifiedData(
  Map<SsiAttributeSettings, String> receivedAttributes
) {

  /**
   * Map the attribute settings to the verified values.
   *
   * @return the mapped keys and values
   */
  public Map<String, String> providerKeysToValues() {
    // Collectors.toMap throws IllegalStateException if two settings share a providerKey, and
    // NullPointerException on a null value.
    return receivedAttributes.entrySet().stream()
      .collect(Collectors.toMap(e -> e.getKey().providerKey(), Map.Entry::getValue));
  }
}
