package com.taldezo.iam.oauth2.domain.model.token;

/**
 * Represents an OAuth2 token that contains a hash value. Used for tokens
 * that are secrets, such as access tokens and authz-codes.
 */
public interface OAuth2TokenWithHash {

    /**
     * Returns the hashed token secret.
     */
    String getHashedTokenSecret();

}
