/*
 * Exposes the context data held by the SSO flow session attribute as a plain key-value map. Each
 * ContextDataEntry becomes one map entry. The entries are read from the FlowAttributeService on
 * every call, so the result reflects the attributes present at that moment.
 */
package com.taldezo.iam.authentication.domain.model.valueprovider;

import com.taldezo.iam.authentication.application.configuration.valueprovider.SsoTicketContextDataProviderConfig;
import com.taldezo.iam.authentication.domain.model.sso.SsoFlowSessionAttribute;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.service.sso.ContextDataEntry;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.api.domain.service.FlowAttributeService;
import com.google.common.annotations.VisibleForTesting;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * {@link ValueMapProvider} for ticket context data.
 * <p>
 * Provides ticket context data as key-value pairs.
 */
@LogicForConfig(SsoTicketContextDataProviderConfig.class)
public final class SsoTicketContextDataProvider implements ValueMapProvider {

    /**
     * The provider is resolved on each call rather than at construction.
     */
    private final Provider<FlowAttributeService> attributes;

    @Inject
    public SsoTicketContextDataProvider(Provider<FlowAttributeService> attributes) {
        this.attributes = attributes;
    }

    @Override
    public Map<String, Object> provideValueMap() {
        // Collectors.toMap throws IllegalStateException if two entries share a key, and
        // NullPointerException if an entry's value is null.
        return provideContextData().stream()
                .collect(Collectors.toMap(ContextDataEntry::key, ContextDataEntry::value));
    }

    @VisibleForTesting
    Set<ContextDataEntry> provideContextData() {
        // If no SsoFlowSessionAttribute is present, this returns an empty set, so provideValueMap
        // yields an empty map instead of failing.
        return attributes.get().findAttribute(SsoFlowSessionAttribute.class)
                .map(SsoFlowSessionAttribute::getContextData)
                .orElse(Set.of());
    }
}
