/*
 * Reads the AdditionalPasswordCheckAttributes flow attribute and returns its attribute map on each
 * call, or an empty map when the flow holds no such attribute. The flow attribute service is
 * looked up through a provider at call time, and the result is always an unmodifiable copy.
 */
package com.taldezo.iam.authentication.domain.model.password;

import com.taldezo.iam.authentication.application.configuration.password.AdditionalPasswordCheckAttributesValueMapProviderConfig;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.api.domain.service.FlowAttributeService;
import com.taldezo.iam.login.domain.model.attribute.AdditionalPasswordCheckAttributes;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collections;
import java.util.Map;

/**
 * A value map provider that provides the attribute values of the {@link AdditionalPasswordCheckAttributes}
 * flow attribute, or an empty map if there is none.
 */
@LogicForConfig(AdditionalPasswordCheckAttributesValueMapProviderConfig.class)
public final class AdditionalPasswordCheckAttributesValueMapProvider implements ValueMapProvider {

    /**
     * Resolved with get() on every provideValueMap call rather than once in the constructor.
     */
    private final Provider<FlowAttributeService> attributes;

    @Inject
    public AdditionalPasswordCheckAttributesValueMapProvider(Provider<FlowAttributeService> attributes) {
        this.attributes = attributes;
    }

    @Override
    public Map<String, Object> provideValueMap() {
        // Map.copyOf gives an unmodifiable snapshot, so callers cannot change it and later changes
        // to the attribute's own map do not show through. It throws NullPointerException if any
        // key or value is null.
        return Map.copyOf(
                attributes.get().findAttribute(AdditionalPasswordCheckAttributes.class)
                          .map(AdditionalPasswordCheckAttributes::getAttributes)
                          .orElseGet(Collections::emptyMap));
    }
}
