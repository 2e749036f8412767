package com.taldezo.iam.common.application.service;

import com.taldezo.iam.common.domain.model.jwk.JsonWebKeySet;
import com.taldezo.iam.common.domain.service.JwksPublicKeyRegistry;

/**
 * Manages the JSON Web Key Set built from the registered public key registries.
 */
public interface JwksService {

    /**
     * Returns the JSON Web Key Set with the relevant public keys.
     *
     * @return the JSON Web Key Set
     */
    JsonWebKeySet jsonWebKeySet();

    /**
     * Registers a public key registry
     *
     * @param publicKeyRegistry Public key registry that is added to the set to fetch current keys
     */
    void register(JwksPublicKeyRegistry publicKeyRegistry);

    /**
     * Deregisters a public key registry
     *
     * @param publicKeyRegistry Public key registry that is removed from the set of fetching current keys
     */
    void deregister(JwksPublicKeyRegistry publicKeyRegistry);

    /**
     * Reloads the keys.
     */
    void reload();
}
