/*
 * Supplies the current OAuth2 access token as a string by taking the token endpoint from the
 * injected settings and handing the fetch to the client-credentials token loader. Both
 * dependencies are looked up through their providers on each call rather than once at
 * construction.
 */
package com.taldezo.iam.oauth2.domain.model.valueprovider;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.valueprovider.CachingValueProvider;
import com.taldezo.iam.core.domain.service.OAuth2ClientCredentialsGrantAccessTokenLoader;
import com.taldezo.iam.oauth2.application.configuration.valueprovider.OAuth2AccessTokenStringValueProviderConfig;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.net.URI;

/**
 * Value provider for OAuth2 access tokens.
 * The tokens are loaded from the {@link OAuth2AccessTokenSettings#tokenEndpointURL()}.<br>
 * Currently this only supports client credentials grant.
 */
@LogicForConfig(OAuth2AccessTokenStringValueProviderConfig.class)
public class OAuth2AccessTokenProvider implements CachingValueProvider<String> {

    private final Provider<OAuth2AccessTokenSettings> accessTokenSettings;
    private final Provider<OAuth2ClientCredentialsGrantAccessTokenLoader> remoteAccessTokenLoader;

    @Inject
    public OAuth2AccessTokenProvider(Provider<OAuth2AccessTokenSettings> accessTokenSettings,
                                     Provider<OAuth2ClientCredentialsGrantAccessTokenLoader> remoteAccessTokenLoader) {
        this.accessTokenSettings = accessTokenSettings;
        this.remoteAccessTokenLoader = remoteAccessTokenLoader;
    }

    @Override
    public @Nullable String getValue() {
        // Settings are read at call time, so the endpoint is whatever the settings provider yields
        // now, not a value captured when this object was built.
        URI tokenEndpointUri = this.accessTokenSettings.get().tokenEndpointURL();
        return this.remoteAccessTokenLoader.get().getAccessToken(tokenEndpointUri);
    }

    @Override
    public String getValue(boolean forceRefresh) {
        URI tokenEndpointUri = this.accessTokenSettings.get().tokenEndpointURL();
        return this.remoteAccessTokenLoader.get().getAccessToken(tokenEndpointUri, forceRefresh);
    }
}
