/*
 * Access token view that adds an optional token binding.
 */
package com.taldezo.iam.oauth2.domain.model.token;

import java.util.Optional;

public interface OAuth2AccessToken extends OAuth2Token, OAuth2TokenWithHash {
    Optional<OAuth2TokenBinding> getTokenBinding();
}
