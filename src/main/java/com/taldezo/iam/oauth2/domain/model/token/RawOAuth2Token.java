package com.taldezo.iam.oauth2.domain.model.token;

/**
 * This represent the access token <em>as returned to the client</em> from the token endpoint (i.e., within the 
 * {@code access_token} parameter of the JSON response).
 */
public interface RawOAuth2Token {

    /**
     * The id of the token. Corresponds to the {@code jti} claim in the case of JWT access tokens, 
     * or to the part before the tilde in the case of random access tokens.
     * <br><br>
     * Pertinent to both access and refresh tokens. 
     * 
     * @return the token id (jti claim in the case the access token is a JWT).
     */
    OAuth2TokenKey getTokenKey();

    /**
     * Return the "secret" part of the token that should never be stored in clear-text form.<br>
     * For random tokens, the tilde-separated token string returned by {@link #toTokenString()} can be obtained by
     * concatenating ({@code ~}) {@link #getTokenKey()} and {@code getSecretTokenString()}. For JWT access tokens,
     * this is the serialized JWT.
     * <br><br>
     * Pertinent to both access and refresh tokens. 
     * 
     * @return the secret contained by the token
     */
    String getSecretTokenString();

    /**
     * Returns the token string obtained by concatenating ({@code ~}) the values returned by 
     * {@link #getTokenKey()} and {@link #getSecretTokenString()}, or the serialized JWT, as it will be
     * sent to a client web application.
     * <br><br> 
     * Pertinent to both access and refresh tokens. 
     * 
     * @return the token string.
     */
    String toTokenString();

}
