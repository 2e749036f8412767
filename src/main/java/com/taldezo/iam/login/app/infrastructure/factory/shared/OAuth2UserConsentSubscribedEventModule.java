/*
 * Converts an OAuth2UserConsentSubscribedEventConfig into OAuth2UserConsentFilterSettings and
 * exposes them to the enclosing injector. The settings hold patterns for the authorization server
 * id and the client id. They also hold patterns for accepted, denied and always-granted scopes,
 * each paired with a flag for handling an empty scope set. The provider is unscoped, so each
 * injection builds a new settings object.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.oauth2.application.configuration.event.OAuth2UserConsentSubscribedEventConfig;
import com.taldezo.iam.oauth2.domain.model.event.OAuth2UserConsentFilterSettings;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(OAuth2UserConsentSubscribedEventConfig.class)
public final class OAuth2UserConsentSubscribedEventModule extends PrivateModule {

    @Provides
    @Exposed
    OAuth2UserConsentFilterSettings provideFlowEventFilter(OAuth2UserConsentSubscribedEventConfig config) {
        // Each builder field is copied from the config getter of the same meaning. The three
        // handleEmpty flags line up with the three scope pattern groups.
        return OAuth2UserConsentFilterSettings.builder()
                .authorizationServerIdPattern(config.getAuthorizationServerIdPattern())
                .clientIdPattern(config.getClientIdPattern())
                .acceptedScopesPatterns(config.getAcceptedScopesPatterns())
                .deniedScopesPatterns(config.getDeniedScopesPatterns())
                .alwaysGrantedScopesPatterns(config.getAlwaysGrantedScopesPatterns())
                .handleEmptyAcceptedScopes(config.shouldHandleEmptyAcceptedScopes())
                .handleEmptyDeniedScopes(config.shouldHandleEmptyDeniedScopes())
                .handleEmptyAlwaysGrantedScopes(config.shouldHandleEmptyAlwaysGrantedScopes())
                .build();
    }

    @Override
    protected void configure() {
        // nothing to bind
    }

}
