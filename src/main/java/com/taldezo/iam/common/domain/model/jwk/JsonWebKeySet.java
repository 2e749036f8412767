/*
 * Wraps a parsed Nimbus key set and picks the key that should check a JWS signature. When a key ID
 * is given it looks that key up; otherwise it takes the set's sole key, but only if that key is
 * marked for signing. The chosen JWK is re-parsed into an RSA or EC JsonWebKey. Every miss is
 * logged at info level and returned as empty rather than thrown.
 */
package com.taldezo.iam.common.domain.model.jwk;

import com.taldezo.iam.common.domain.model.jwt.signature.KeyId;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.val;

import java.text.ParseException;
import java.util.List;
import java.util.Optional;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class JsonWebKeySet {

    private static final ELogger LOG = ELoggerFactory.getLogger(JsonWebKeySet.class);

    private final JWKSet jwkSet;

    public static Optional<JsonWebKeySet> fromJson(final String json) {

        try {

            // Invalid JSON yields empty instead of an exception.
            return Optional.of(new JsonWebKeySet(JWKSet.parse(json)));
        } catch (final ParseException e) {
            LOG.info("Failed to parse JWKS from json");
            return Optional.empty();
        }
    }

    public Optional<JsonWebKey> getMatchingKey(final Optional<KeyId> keyId) {

        // An absent key ID falls back to the single-key rule. A present ID that matches nothing
        // yields empty without trying that fallback.
        final Optional<JsonWebKey> jwk = keyId //
                .map(this::getKeyByMatchingID) //
                .orElseGet(this::getSingleSignatureJWK);

        if (jwk.isEmpty()) {
            LOG.info("No matching signature key was found for JWS token.");
        }
        return jwk;
    }

    public String toJson() {

        return jwkSet.toString(false);
    }

    private Optional<JsonWebKey> getSingleSignatureJWK() {

        final List<JWK> keys = jwkSet.getKeys();
        // Both an empty set and a set of two or more keys fail here.
        if (keys.size() != 1) {
            LOG.info(String.format(
                    "Unable to get single key from JWKS: expected to find precisely 1 JWK but found %d instead.",
                    keys.size()));
            return Optional.empty();
        }
        final JWK jwk = keys.getFirst();
        // A key without a use member has null use, which does not equal SIGNATURE, so it is
        // rejected.
        if (KeyUse.SIGNATURE.equals(jwk.getKeyUse())) {
            return fromJWK(jwk);
        }
        LOG.info("JWKS contains a single JWK but its use is not signing.");
        return Optional.empty();
    }

    private Optional<JsonWebKey> getKeyByMatchingID(final KeyId keyId) {
        // The set returns null when no key carries this ID, which is wrapped as empty.
        final Optional<JWK> key = Optional.ofNullable(jwkSet.getKeyByKeyId(keyId.keyId()));
        if (key.isEmpty()) {
            LOG.info(String.format("No matching JWK was found for key ID %s.", keyId));
            return Optional.empty();
        }
        val jwk = key.get();
        return fromJWK(jwk);
    }

    private static Optional<JsonWebKey> fromJWK(final JWK jwk) {
        // Any key type other than RSA or EC, for example a symmetric oct key, gives empty.
        return switch (jwk.getKeyType().getValue()) {
            case "RSA" -> Optional.of(RSAJsonWebKey.fromJSON(jwk.toJSONString()));
            case "EC" -> Optional.of(ECJsonWebKey.fromJSON(jwk.toJSONString()));
            default -> {
                LOG.info("Signing key type is not supported: Must be asymmetric (RSA/EC) key");
                yield Optional.empty();
            }
        };
    }
}
