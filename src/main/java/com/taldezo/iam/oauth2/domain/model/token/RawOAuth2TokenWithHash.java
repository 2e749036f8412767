package com.taldezo.iam.oauth2.domain.model.token;

import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;

import org.apache.commons.codec.binary.Base64;

/**
 * A raw token together with the hash of its secret token string, stored as Base64 String.
 */
public final class RawOAuth2TokenWithHash {
    private final RawOAuth2Token token;

    private final String hash;

    public RawOAuth2TokenWithHash(RawOAuth2Token token, PasswordHash passwordHashGenerator) {
        this.token = token;
        // Only the secret part is hashed, not the key. The hash is computed once here, so the same
        // wrapper always returns the same hash.
        hash = Base64.encodeBase64String(passwordHashGenerator.getPasswordHash(token.getSecretTokenString()));
    }

    public String getHash() {
        return hash;
    }

    public OAuth2TokenKey getTokenKey() {
        return token.getTokenKey();
    }

    public String toTokenString() {
        return token.toTokenString();
    }
}
