/*
 * Extracts a client ID and secret from a request and names the authentication method used.
 */
package com.taldezo.iam.oauth2.domain.service.clientauthentication.clientsecret;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.ClientAuthenticationMethod;
import com.taldezo.iam.oauth2.api.domain.model.http.OAuth2HttpRequest;
import com.taldezo.iam.oauth2.application.configuration.clientauthentication.OAuth2ClientSecretMethodConfig;

import java.util.Optional;

@LogicForConfig(OAuth2ClientSecretMethodConfig.class)
public interface OAuth2ClientSecretMethod {

    Optional<String> getClientIdFromRequest(OAuth2HttpRequest request);

    Optional<String> getClientSecretFromRequest(OAuth2HttpRequest request);

    /**
     * Default identifier for implementations that do not name a method; each call returns a new
     * anonymous instance.
     */
    default ClientAuthenticationMethod clientAuthenticationMethod() {
        return new ClientAuthenticationMethod() {
            @Override
            public String getIdentifier() {
                return "client_secret_custom";
            }
        };
    }
}
