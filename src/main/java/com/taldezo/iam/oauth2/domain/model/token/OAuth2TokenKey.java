/*
 * Wraps the key part of a token, which LinkedTokenReference stores before the '~'.
 */
package com.taldezo.iam.oauth2.domain.model.token;

import lombok.Value;

@Value
public class OAuth2TokenKey {
    public static final int KEY_LENGTH = 27;

    String value;

    private OAuth2TokenKey(final String value) {
        this.value = value;
    }

    public static OAuth2TokenKey tokenKey(final String key) {
        return new OAuth2TokenKey(key);
    }
}
