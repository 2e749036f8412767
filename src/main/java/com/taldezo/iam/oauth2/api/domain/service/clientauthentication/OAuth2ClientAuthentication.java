package com.taldezo.iam.oauth2.api.domain.service.clientauthentication;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.oauth2.api.application.configuration.clientauthentication.OAuth2ClientAuthenticationConfig;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.ClientAuthenticationMethod;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthenticationPayload;

import java.util.List;

/**
 * Extension point to implement a client authentication.<br>
 * OAuth 2.0 RFC6749<br>
 * OAuth 2.0 Mutual TLS Client Authentication and Certificate-Bound Access Tokens RFC8705<br>
 *
 * @param <P> the parsed client authentication payload type
 */
@LogicForConfig(OAuth2ClientAuthenticationConfig.class)
public interface OAuth2ClientAuthentication<P extends OAuth2ClientAuthenticationPayload> {

    /**
     * The parser and verifier share payload type P, so whatever the parser produces can be passed
     * straight to the verifier.
     */
    List<ClientAuthenticationMethod> supportedAuthenticationMethods();

    OAuth2ClientAuthenticationParser<P> authenticationParser();

    OAuth2ClientAuthenticationVerifier<P> verifier();
}
