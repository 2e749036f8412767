/*
 * An immutable record that keeps the resolved parameters of a plain OAuth2 authorization request.
 * It stores both the redirect URI the client asked for and the effective one that will actually be
 * used.
 */
package com.taldezo.iam.oauth2.domain.model.codegrant;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.domain.model.OAuth2ResponseMode;
import com.taldezo.iam.oauth2.domain.model.State;
import com.taldezo.iam.oauth2.domain.model.authorization.OAuth2ResponseType;
import com.taldezo.iam.oauth2.domain.model.session.PkceCodeChallenge;

import java.net.URI;
import java.util.List;
import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;

/**
 * Holds and describes a normalized OAuth2 Authorization Request.
 */
@Builder
public record OAuth2AuthorizationRequestAttributes(
        @NonNull OAuth2ClientId clientId,
        @NonNull Optional<URI> requestedRedirectUri,
        @NonNull URI effectiveRedirectUri,
        @NonNull Optional<State> state,
        @NonNull Optional<PkceCodeChallenge> pkceChallenge,
        @NonNull OAuth2ResponseType responseType,
        @NonNull List<OAuth2Scope> requestedScopes,
        @NonNull OAuth2ResponseMode responseMode
) implements OAuth2OidcAuthorizationRequestAttributes {

    /**
     * Always false, which separates plain OAuth2 requests from OpenID Connect attributes.
     */
    @Override
    public boolean isOpenIdConnect() {
        return false;
    }
}
