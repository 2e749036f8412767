package com.taldezo.iam.oauth2.api.domain.service.clientauthentication;

import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthenticationPayload;
import com.taldezo.iam.oauth2.api.domain.model.http.OAuth2HttpRequest;

import java.util.Optional;

/**
 * Extension point to implement a client authentication {@link OAuth2ClientAuthenticationPayload} parser.<br>
 * OAuth 2.0 RFC6749<br>
 * OAuth 2.0 Mutual TLS Client Authentication and Certificate-Bound Access Tokens RFC8705<br>
 *
 * @param <T> the parsed client authentication payload type
 */
public interface OAuth2ClientAuthenticationParser<T extends OAuth2ClientAuthenticationPayload> {

    /**
     * An empty result means no payload of type T could be parsed from the request.
     */
    Optional<T> parse(OAuth2HttpRequest request);

}
