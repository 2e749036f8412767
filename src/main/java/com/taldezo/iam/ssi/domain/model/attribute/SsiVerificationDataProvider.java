/*
 * Exposes the verified SSI attribute values of the current flow as a generic name-to-value map,
 * for use wherever this ValueMapProvider is configured. Each call looks up the SsiVerificationData
 * attribute again and widens its string values to Object.
 */
package com.taldezo.iam.ssi.domain.model.attribute;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.api.domain.service.FlowAttributeService;
import com.taldezo.iam.ssi.application.configuration.SsiVerificationDataProviderConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Provides the verified SSI values as a value map.
 */
@LogicForConfig(SsiVerificationDataProviderConfig.class)
public final class SsiVerificationDataProvider implements ValueMapProvider {

  private final Provider<FlowAttributeService> attributes;

  @Inject
  public SsiVerificationDataProvider(Provider<FlowAttributeService> attributes) {
    this.attributes = attributes;
  }

  @Override
  public Map<String, Object> provideValueMap() {
    // With no verification data stored yet, the result is an empty map, not null.
    return attributes.get().findAttribute(SsiVerificationData.class)
      .map(attribute -> attribute.getAttributeValues().entrySet().stream()
        .collect(Collectors.toMap(Map.Entry::getKey, e -> (Object) e.getValue())))
      .orElse(Collections.emptyMap());
  }
}
