package com.taldezo.iam.oauth2.domain.model.token;

import com.taldezo.iam.oauth2.domain.model.session.PkceCodeChallenge;

import java.util.Optional;

/**
 * Adds an active flag and the optional values taken from the authorization request.
 */
public interface OAuth2AuthorizationCode extends OAuth2Token, OAuth2TokenWithHash {
    boolean isActive();

    // Redirect URI of the authorization request, if one was included
    Optional<String> getRedirectUri();

    // PkceCodeChallenge of the authorization request, if one was included
    Optional<PkceCodeChallenge> getPkceChallenge();
}
