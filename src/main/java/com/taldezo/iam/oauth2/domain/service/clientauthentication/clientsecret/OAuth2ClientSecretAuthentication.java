/*
 * Ties client-secret authentication together for the configured secret method. It reports that
 * method as its only supported one. It creates a parser that reads the ID and secret through that
 * method, and a verifier that checks them against the stored client data. Both dependencies come
 * from providers, so each call resolves them anew.
 */
package com.taldezo.iam.oauth2.domain.service.clientauthentication.clientsecret;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.ClientAuthenticationMethod;
import com.taldezo.iam.oauth2.api.domain.service.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.api.domain.service.clientauthentication.OAuth2ClientAuthenticationParser;
import com.taldezo.iam.oauth2.api.domain.service.clientauthentication.OAuth2ClientAuthenticationVerifier;
import com.taldezo.iam.oauth2.application.configuration.clientauthentication.OAuth2ClientSecretAuthenticationConfig;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.OAuth2AuthenticationVerifierSource;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.OAuth2ClientSecretAuthenticationPayload;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;

@LogicForConfig(OAuth2ClientSecretAuthenticationConfig.class)
public final class OAuth2ClientSecretAuthentication implements
        OAuth2ClientAuthentication<OAuth2ClientSecretAuthenticationPayload> {

    private final Provider<OAuth2AuthenticationVerifierSource> verifierSource;
    private final Provider<OAuth2ClientSecretMethod> clientSecretMethod;

    @Inject
    public OAuth2ClientSecretAuthentication(
            Provider<OAuth2AuthenticationVerifierSource> verifierSource,
            Provider<OAuth2ClientSecretMethod> clientSecretMethod) {
        this.verifierSource = verifierSource;
        this.clientSecretMethod = clientSecretMethod;
    }

    @Override
    public List<ClientAuthenticationMethod> supportedAuthenticationMethods() {
        // The list always holds exactly one entry: whatever method the injected secret method
        // reports.
        return List.of(clientSecretMethod.get().clientAuthenticationMethod());
    }

    public OAuth2ClientAuthenticationParser<OAuth2ClientSecretAuthenticationPayload> authenticationParser() {
        // A new parser is made on each call, bound to the secret method resolved at that moment.
        return new OAuth2ClientSecretAuthenticationParser(clientSecretMethod.get());
    }

    public OAuth2ClientAuthenticationVerifier<OAuth2ClientSecretAuthenticationPayload> verifier() {
        // A new verifier is made on each call, with the verifier source resolved now; a null
        // source makes its Lombok constructor throw.
        return new OAuth2ClientSecretAuthenticationVerifier(verifierSource.get());
    }
}
