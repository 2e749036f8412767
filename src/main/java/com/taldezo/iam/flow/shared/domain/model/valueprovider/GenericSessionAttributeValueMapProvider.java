package com.taldezo.iam.flow.shared.domain.model.valueprovider;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.shared.api.domain.model.session.GenericStringsSessionAttribute;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.api.domain.service.FlowAttributeService;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.GenericSessionAttributeValueMapProviderConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * {@link ValueMapProvider} for all values in a {@link GenericStringsSessionAttribute}. This takes
 * the whole map of values and provides it as is. A map is always provided; if there is no
 * attribute, an empty map is provided.
 */
@LogicForConfig(GenericSessionAttributeValueMapProviderConfig.class)
public final class GenericSessionAttributeValueMapProvider implements ValueMapProvider {
  private final Provider<FlowAttributeService> attributes;

  @Inject
  GenericSessionAttributeValueMapProvider(final Provider<FlowAttributeService> attributes) {
    this.attributes = attributes;
  }

  @Override
  public Map<String, Object> provideValueMap() {
    // Values are widened to Object to fit Map<String, Object>. Collectors.toMap throws
    // NullPointerException on a null value and IllegalStateException on a duplicate key. Without
    // the attribute, the empty map from Collections.emptyMap is returned, and that map cannot be
    // modified.
    return attributes
        .get()
        .findAttribute(GenericStringsSessionAttribute.class)
        .map(
            attr ->
                attr.getEntries().entrySet().stream()
                    .collect(
                        Collectors.toMap(
                            Map.Entry::getKey, stringValue -> (Object) stringValue.getValue())))
        .orElse(Collections.emptyMap());
  }
}
