package com.taldezo.iam.common.domain.service.jwt.jwks;

import com.taldezo.iam.common.domain.model.jwk.JsonWebKey;
import com.taldezo.iam.common.domain.model.jwt.signature.JsonWebSignatureToken;
import com.taldezo.iam.common.domain.model.jwt.signature.JwsVerifier;
import com.taldezo.iam.common.domain.model.jwt.signature.KeyId;
import com.taldezo.iam.common.domain.service.jwt.signature.RemoteJWKSetLoader;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.net.URI;
import java.util.Optional;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Validates a JWT's signature against the keys stored in a remote JWK Set.
 *
 * <p>The key set (as provided by the jwksUri) is obtained from the loader, which may return a cached version.</p>
 *
 * <p>If no key in the cached set matches the requested key-id, or the matching key does not validate the signature,
 * the key set is reloaded once (unless the cached entry has just been refreshed) and the lookup is repeated.</p>
 */
@RequiredArgsConstructor
public final class JwksSignatureValidator
{
    private static final ELogger LOG = ELoggerFactory.getLogger(JwksSignatureValidator.class);

    @NonNull
    private final RemoteJWKSetLoader loader;

    @NonNull
    private final URI jwksUri;

    /**
     * Validates the given Token and its signature by using a remote jwk set.
     *
     * @param keyIdFromHeader The keyId from the token header.
     * @param verifier Custom implementation to validate the signature.
     * @return true if the signature can be validated, otherwise false.
     */
    public boolean validateSignature(Optional<KeyId> keyIdFromHeader, JwtSignatureValidator verifier)
    {
        // The entry may come from the cache; hasBeenRefreshed says it was just fetched, so
        // reloading again would gain nothing.
        var jsonWebKeySetEntry = loader.getJsonWebKeySet(jwksUri);
        var entryHasBeenRefreshed = jsonWebKeySetEntry.hasBeenRefreshed();

        var matchingKey =
            jsonWebKeySetEntry
                .keyset()
                .getMatchingKey(keyIdFromHeader);

        // At most one reload per call: the flag is set after this reload so the signature retry
        // below does not fetch a second time.
        if (matchingKey.isEmpty() && !entryHasBeenRefreshed)
        {
            LOG.debug("Reloading JWKS because the currently cached version does not contain the requested key id");
            var reloaded = loader.reloadJsonWebKeySet(jwksUri);

            matchingKey =
                reloaded
                    .getMatchingKey(keyIdFromHeader);
            entryHasBeenRefreshed = true;
        }

        if (matchingKey.isEmpty())
        {
            LOG.debug("No matching key id found in JWKS");
            return false;
        }

        // A failing signature against a cached set may come from a stale key under the same key
        // id, so one reload and retry follows.
        var signatureValid = verifier.checkSignature(matchingKey.get());

        if (!signatureValid && !entryHasBeenRefreshed)
        {
            LOG.debug("Reloading JWKS because the currently cached version does not validate the signature");
            var reloaded = loader.reloadJsonWebKeySet(jwksUri);

            matchingKey =
                reloaded
                    .getMatchingKey(keyIdFromHeader);

            // After the reload the key id may be gone; the result then stays false.
            if (matchingKey.isEmpty())
                LOG.debug("No matching key id found in JWKS");
            else
                signatureValid = verifier.checkSignature(matchingKey.get());
        }

        return signatureValid;
    }

    /**
     * Returns the default {@link JwtSignatureValidator} that uses the {@link JsonWebKey}'s
     * {@link JwsVerifier} to validate the given JWT.
     *
     * @param jwt The JWT whose signature is to be validated.
     * @return The default signature validator.
     */
    public static JwtSignatureValidator defaultValidator(JsonWebSignatureToken jwt)
    {
        // A key without a verifier counts as failing validation rather than throwing.
        return key ->
            key
                .verifier()
                .map(v -> v.verify(jwt))
                .orElse(false);
    }

    @FunctionalInterface
    public interface JwtSignatureValidator
    {
        boolean checkSignature(JsonWebKey jwk);
    }
}
