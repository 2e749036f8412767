/*
 * Gives the validated form of an authorization request: response type and response mode are single
 * values, not Optionals, and a flag tells OpenID Connect requests apart from plain OAuth 2.0 ones.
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

/**
 * The validated attributes of an OAuth 2.0 authorization request or an OpenID Connect
 * authentication request.
 */
public interface OAuth2OidcAuthorizationRequestAttributes {

    OAuth2ClientId clientId();

    Optional<URI> requestedRedirectUri();

    /**
     * Declared without Optional, unlike requestedRedirectUri, which callers may find empty.
     */
    URI effectiveRedirectUri();

    Optional<State> state();

    Optional<PkceCodeChallenge> pkceChallenge();

    OAuth2ResponseType responseType();

    List<OAuth2Scope> requestedScopes();

    OAuth2ResponseMode responseMode();

    boolean isOpenIdConnect();
}
