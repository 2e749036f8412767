/*
 * Exposes the context data stored on the OAuth2 credential flow-session attribute as a value map,
 * reading it from the flow attribute service each time it is asked.
 */
package com.taldezo.iam.oauth2.domain.model.valueprovider;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.api.domain.service.FlowAttributeService;
import com.taldezo.iam.oauth2.application.configuration.valueprovider.OAuth2CredentialContextDataValueMapProviderConfig;
import com.taldezo.iam.oauth2.domain.model.oauth2.session.OAuth2CredentialAuthenticationFlowSessionAttribute;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Map;

/**
 * Exposes the OAuth2 credential contextData as a ValueMap
 */
@LogicForConfig(OAuth2CredentialContextDataValueMapProviderConfig.class)
public class OAuth2CredentialContextDataValueMapProvider implements ValueMapProvider {
    private final Provider<FlowAttributeService> attributes;

    @Inject
    public OAuth2CredentialContextDataValueMapProvider(Provider<FlowAttributeService> attributes) {
        this.attributes = attributes;
    }

    @Override
    public Map<String, Object> provideValueMap() {
        // With no OAuth2 credential attribute in the flow, or if getContextData returns null, the
        // Optional is empty and an empty immutable map is returned, so this path does not yield
        // null.
        return attributes.get().findAttribute(OAuth2CredentialAuthenticationFlowSessionAttribute.class)
                .map(OAuth2CredentialAuthenticationFlowSessionAttribute::getContextData)
                .orElse(Map.of());
    }
}
