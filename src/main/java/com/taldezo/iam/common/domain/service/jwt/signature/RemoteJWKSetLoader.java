package com.taldezo.iam.common.domain.service.jwt.signature;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.domain.model.jwk.JsonWebKeySet;

import java.net.URI;

/**
 * Load a JWKset from remote.
 */
public interface RemoteJWKSetLoader
{
    /**
     * The result of a json web keyset load from remote.
     */
    record RemoteJsonWebKeySet(JsonWebKeySet keyset, boolean hasBeenRefreshed)
    {
    }

    /**
     * Load the jwk keyset from the given url.
     *
     * @param url the jwk keyset url.
     * @return the json web keyset.
     * @throws FailureException if the jwkset cannot be loaded.
     */
    RemoteJsonWebKeySet getJsonWebKeySet(URI url) throws FailureException;

    /**
     * Reload the jwk keyset from the given url.
     *
     * @param url the jwk keyset url.
     * @return the json web keyset.
     * @throws FailureException if the jwkset cannot be loaded.
     */
    JsonWebKeySet reloadJsonWebKeySet(URI url) throws FailureException;
}
