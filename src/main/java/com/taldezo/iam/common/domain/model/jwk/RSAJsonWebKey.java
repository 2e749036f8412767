/*
 * Adapts a Nimbus RSA key to the JsonWebKey contract. The two factories parse from a string map or
 * from JSON text, and turn parse failures into ViolationException. The accessors convert the held
 * RSAKey into JSON, a key type name, Java keys or an RSA signature verifier, logging conversion
 * failures instead of throwing them.
 */
package com.taldezo.iam.common.domain.model.jwk;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.common.domain.model.jwt.signature.JwsVerifier;
import com.taldezo.iam.common.domain.model.jwt.signature.JwsVerifierImpl;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.RSAKey;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class RSAJsonWebKey implements JsonWebKey {

    private static final ELogger LOG = ELoggerFactory.getLogger(RSAJsonWebKey.class);
    private final RSAKey rsaKey;

    public static RSAJsonWebKey fromMap(final Map<String, String> map) {

        try {
            // Copying into a HashMap lets the string map go where the parser expects object
            // values. A missing or malformed member such as the modulus raises ParseException or
            // IllegalArgumentException, and both are rethrown with their message.
            return new RSAJsonWebKey(RSAKey.parse(new HashMap<>(map)));
        } catch (final ParseException | IllegalArgumentException e) {
            throw new ViolationException("Cannot parse RSA key: " + e.getMessage(), e);
        }
    }

    public static RSAJsonWebKey fromJSON(final String json) {

        try {
            return new RSAJsonWebKey(RSAKey.parse(json));
        } catch (final ParseException | IllegalArgumentException e) {
            throw new ViolationException("Cannot parse RSA key: " + e.getMessage(), e);
        }
    }

    @Override
    public String toJsonString() {

        return rsaKey.toJSONString();
    }

    @Override
    public KeyType keyType() {

        return new KeyType(rsaKey.getKeyType().getValue());
    }

    @Override
    public Optional<PublicKey> publicKey() {

        try {
            // A conversion error is logged and reported as empty, so verifier then also gives
            // empty instead of failing.
            return Optional.of(rsaKey.toPublicKey());
        } catch (final JOSEException e) {
            LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "Could not get public key from Jwk", e);
            return Optional.empty();
        }
    }

    @Override
    public Optional<PrivateKey> privateKey() {

        try {
            // ofNullable is used because a key holding only public members gives null here, which
            // becomes empty.
            return Optional.ofNullable(rsaKey.toPrivateKey());
        } catch (final JOSEException e) {
            LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "Could not get private key from Jwk", e);
            return Optional.empty();
        }
    }

    @Override
    public Optional<JwsVerifier> verifier() {
        // The cast relies on an RSAKey always producing an RSAPublicKey.
        return publicKey().map(key -> JwsVerifierImpl.rsaJwsVerifier((RSAPublicKey) key));
    }

}
