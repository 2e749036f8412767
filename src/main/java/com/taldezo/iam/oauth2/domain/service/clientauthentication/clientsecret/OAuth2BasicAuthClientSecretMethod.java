/*
 * Takes the client ID and client secret from an HTTP Basic Authorization header. The header is
 * decoded with the charset from the injected settings, and the class reports the basic-auth
 * client-secret method as its authentication method.
 */
package com.taldezo.iam.oauth2.domain.service.clientauthentication.clientsecret;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.core.misc.authen.credential.PasswordCredential;
import com.taldezo.iam.core.misc.authen.credential.UserCredential;
import com.taldezo.iam.core.misc.authen.credential.UserPasswordCredential;
import com.taldezo.iam.core.misc.impl.authen.credential.UserPasswordCredentialImpl;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.ClientAuthenticationMethod;
import com.taldezo.iam.oauth2.api.domain.model.http.OAuth2HttpRequest;
import com.taldezo.iam.oauth2.application.configuration.clientauthentication.OAuth2BasicAuthClientSecretMethodConfig;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.method.KnownClientAuthenticationMethod;
import com.taldezo.iam.oauth2.domain.service.OAuth2BasicAuthHeaderUtils;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

@LogicForConfig(OAuth2BasicAuthClientSecretMethodConfig.class)
public final class OAuth2BasicAuthClientSecretMethod implements OAuth2ClientSecretMethod {
    /**
     * Resolved through the provider on every parse, so the charset is read fresh for each request.
     */
    private final Provider<OAuth2BasicAuthClientSecretMethodSettings> settings;

    @Inject
    public OAuth2BasicAuthClientSecretMethod(Provider<OAuth2BasicAuthClientSecretMethodSettings> settings) {
        this.settings = settings;
    }

    @Override
    public Optional<String> getClientIdFromRequest(OAuth2HttpRequest request) {
        // Each getter parses the header on its own, so one request is parsed twice when both ID
        // and secret are needed; both are empty when the parse returns empty.
        return getCredentialFromRequest(request).map(UserCredential::getUserName);
    }

    @Override
    public Optional<String> getClientSecretFromRequest(OAuth2HttpRequest request) {
        return getCredentialFromRequest(request).map(PasswordCredential::getPassword);
    }

    @Override
    public ClientAuthenticationMethod clientAuthenticationMethod() {
        // Used by the parser as the method recorded in the payload, and by the authentication as
        // its supported method.
        return KnownClientAuthenticationMethod.BASIC_AUTH_CLIENT_SECRET;
    }

    private Optional<UserPasswordCredential> getCredentialFromRequest(OAuth2HttpRequest request) {
        // The Basic username becomes the client ID and the password becomes the client secret.
        return OAuth2BasicAuthHeaderUtils.parseOAuth2BasicAuthHeader(request.getHeader("Authorization"), settings.get().charset())
                .map(header -> new UserPasswordCredentialImpl(header.username().getValue(), header.password().getValue()));
    }
}
