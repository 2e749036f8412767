package com.taldezo.iam.oauth2.api.domain.service.clientauthentication;

import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthenticationPayload;

import java.util.Optional;

/**
 * Extension point to implement a client authentication {@link OAuth2ClientAuthenticationPayload} verifier.<br>
 * OAuth 2.0 RFC6749<br>
 * OAuth 2.0 Mutual TLS Client Authentication and Certificate-Bound Access Tokens RFC8705<br>
 *
 * @param <T> the parsed client authentication payload type
 */
public interface OAuth2ClientAuthenticationVerifier<T extends OAuth2ClientAuthenticationPayload> {

    /**
     * The fully qualified name is needed because the simple name clashes with the interface in
     * this package. An empty result means verification failed.
     */
    Optional<com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthentication> verify(T payload);

}
