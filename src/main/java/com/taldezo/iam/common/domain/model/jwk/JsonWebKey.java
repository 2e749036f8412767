/*
 * Common contract for a parsed JSON Web Key, giving its JSON form, key type name, optional Java
 * keys and an optional signature verifier.
 */
package com.taldezo.iam.common.domain.model.jwk;

import com.taldezo.iam.common.domain.model.jwt.signature.JwsVerifier;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Optional;

public interface JsonWebKey {

    String toJsonString();

    KeyType keyType();

    Optional<PublicKey> publicKey();

    Optional<PrivateKey> privateKey();

    Optional<JwsVerifier> verifier();

    record KeyType(String value) {}
}
