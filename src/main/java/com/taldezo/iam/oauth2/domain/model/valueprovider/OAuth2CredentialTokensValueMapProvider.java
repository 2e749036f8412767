/*
 * Builds a value map of the access token and, when present, the ID token from the OAuth2
 * credential attribute in the flow session, returning an empty map when that attribute is absent.
 */
package com.taldezo.iam.oauth2.domain.model.valueprovider;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.api.domain.service.FlowAttributeService;
import com.taldezo.iam.oauth2.application.configuration.valueprovider.OAuth2TokensValueMapProviderConfig;
import com.taldezo.iam.oauth2.domain.model.oauth2.session.OAuth2CredentialAuthenticationFlowSessionAttribute;
import com.google.common.collect.ImmutableMap;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collections;
import java.util.Map;

/**
 * Exposes the access token and id token as valueMap:
 * 'access_token' and 'id_token'
 */
@LogicForConfig(OAuth2TokensValueMapProviderConfig.class)
public class OAuth2CredentialTokensValueMapProvider implements ValueMapProvider {
    static final String ACCESS_TOKEN_KEY = "access_token";
    static final String ID_TOKEN_KEY = "id_token";
    private final Provider<FlowAttributeService> attributes;

    @Inject
    public OAuth2CredentialTokensValueMapProvider(Provider<FlowAttributeService> attributes) {
        this.attributes = attributes;
    }

    @Override
    public Map<String, Object> provideValueMap() {
        return attributes.get()
                .findAttribute(OAuth2CredentialAuthenticationFlowSessionAttribute.class)
                .<Map<String, Object>>map(attribute -> {
                    // The access token entry is always added, giving one entry for a credential
                    // without an ID token and two (access_token, id_token) with one. Guava's
                    // ImmutableMap rejects null, so a null token value throws NullPointerException
                    // here.
                    ImmutableMap.Builder<String, Object> map = ImmutableMap.<String, Object>builder()
                            .put(ACCESS_TOKEN_KEY, attribute.getAccessToken().value());
                    attribute.getIdToken().ifPresent(idToken -> map.put(ID_TOKEN_KEY, idToken.tokenString()));
                    return map.build();
                })
                .orElse(Collections.emptyMap());
    }
}
