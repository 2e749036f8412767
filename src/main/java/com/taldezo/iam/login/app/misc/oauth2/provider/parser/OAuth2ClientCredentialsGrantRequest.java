/*
 * Immutable result of parsing a client credentials grant: the optional client authentication
 * payload, the resolved client id and the requested scopes. Lombok generates getters, a builder
 * and a constructor that reject null fields.
 */
package com.taldezo.iam.login.app.misc.oauth2.provider.parser;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthenticationPayload;

import java.util.Optional;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

@Getter
@Builder
@AllArgsConstructor
public final class OAuth2ClientCredentialsGrantRequest {

    /**
     * An absent payload is an empty Optional, never null.
     */
    @NonNull
    private final Optional<OAuth2ClientAuthenticationPayload> authenticationPayload;
    @NonNull
    private final OAuth2ClientId clientId;
    @NonNull
    private final Set<OAuth2Scope> requestedScope;

}
