/*
 * Contract for a feature flag and for building a logout URI from an ID token.
 */
package com.taldezo.iam.oauth2.domain.service.logout;

import com.taldezo.iam.oauth2.domain.model.token.IdToken;

import java.net.URI;

public interface LogoutPropagationService {
    boolean isEnabled();

    URI provideLogoutUri(IdToken idToken);
}
