/*
 * Signs JWT claims with an HMAC key through the shared signer wrapper. The constructor builds the
 * MAC signer from exactly one key form, either base64 text or raw bytes. It then rejects any
 * algorithm the key cannot serve. The static validate method makes the same checks but returns an
 * error value instead of throwing, so settings can be checked before a signer is built.
 */
package com.taldezo.iam.common.domain.service.jwt.signature;

import com.taldezo.iam.common.domain.model.jwt.JwtClaimsSet;
import com.taldezo.iam.common.domain.model.jwt.signature.HmacAlgorithm;
import com.taldezo.iam.common.domain.model.jwt.signature.JsonWebSignatureToken;
import com.taldezo.iam.common.domain.model.jwt.signature.JwsAlgorithm;
import com.taldezo.iam.common.domain.service.jwt.JwtSettingsValidationError;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.config.LogTypes;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.KeyLengthException;
import com.nimbusds.jose.crypto.MACSigner;

import java.util.Optional;

import lombok.Builder;

import org.apache.commons.codec.binary.Base64;

public class HmacJwtSigner implements JwtSigner {
    private static final ELogger LOG = ELoggerFactory.getLogger(HmacJwtSigner.class);

    private final JwsAlgorithm jwsAlgorithm;
    private final JwsSignerWrapper signer;

    /**
     * Returns the first error found, or empty if the key and algorithm both pass.
     */
    public static Optional<JwtSettingsValidationError> validate(HmacAlgorithm hmacAlgorithm,
                                                                String base64EncodedHmacKey) {
        // The key is tried here first because hmacSigner logs a warning and throws on a bad key,
        // while validate must only report the problem.
        Optional<JwtSettingsValidationError> jwtSettingsValidationError = trySignerCreation(base64EncodedHmacKey);

        if (jwtSettingsValidationError.isPresent()) {
            return jwtSettingsValidationError;
        }

        JwsSignerWrapper signerWrapper = hmacSigner(Base64.decodeBase64(base64EncodedHmacKey));
        return signerWrapper.validateAlgorithmSupported(hmacAlgorithm);
    }

    /**
     * Builds and discards a MACSigner only to find out whether the decoded key has a length it
     * accepts. A KeyLengthException becomes a validation error that keeps the exception as its
     * cause.
     */
    private static Optional<JwtSettingsValidationError> trySignerCreation(String base64EncodedHmacKey) {
        try {
            new MACSigner(Base64.decodeBase64(base64EncodedHmacKey));
            return Optional.empty();
        } catch (KeyLengthException e) {
            return Optional.of(new JwtSettingsValidationError(e.getMessage(), Optional.of(e)));
        }
    }

    /**
     * Used on construction paths, where a rejected key is a configuration error: it is logged and
     * then thrown as IllegalArgumentException.
     */
    private static JwsSignerWrapper hmacSigner(byte[] secret) {
        try {
            return JwsSignerWrapper.signerWrapper(new MACSigner(secret));
        } catch (KeyLengthException e) {
            LOG.warn(LogTypes.CONFIGURATION_ERROR, "Cannot create MAC signature, probably the secret is too short? Cause: " + e.getMessage());
            throw new IllegalArgumentException("Cannot create MAC signature", e);
        }
    }

    @Builder
    @SuppressWarnings("PMD.SingularField")
    // false positive:
    //  pmd is wrong: the hmacKey is used to configure the signer, it is not useless
    public HmacJwtSigner(HmacAlgorithm hmacAlgorithm, String base64EncodedHmacKey, byte[] hmacKey) {
        this.jwsAlgorithm = hmacAlgorithm;
        this.signer = createHmacSignerWrapper(base64EncodedHmacKey, hmacKey);
        assertAlgorithmSupported(hmacAlgorithm);
    }

    private JwsSignerWrapper createHmacSignerWrapper(String base64EncodedHmacKey, byte[] hmacKey) {
        // Giving both key forms is ambiguous, so it is rejected instead of picking one.
        if (base64EncodedHmacKey != null && hmacKey != null) {
            throw new IllegalArgumentException("The key must be provided either in base64 or as byte array.");
        }

        if (base64EncodedHmacKey != null) {
            return hmacSigner(Base64.decodeBase64(base64EncodedHmacKey));
        } else {
            return hmacSigner(hmacKey);
        }
    }

    private void assertAlgorithmSupported(HmacAlgorithm hmacAlgorithm) {
        signer.validateAlgorithmSupported(hmacAlgorithm)
            .ifPresent(error -> {
                throw new IllegalArgumentException(error.getMessage());
            });
    }

    @Override
    public JsonWebSignatureToken sign(JwtClaimsSet payload) throws JwtSignerException {
        final JsonWebSignatureToken token = signer.sign(jwtHeader(), payload);
        LOG.debug("Successfully signed the JWT.");
        return token;
    }

    /**
     * The header names the algorithm by parsing the stored algorithm's name into a Nimbus
     * JWSAlgorithm, and it sets typ to JWT.
     */
    private JWSHeader jwtHeader() {
        return new JWSHeader.Builder(JWSAlgorithm.parse(jwsAlgorithm.name()))
            .type(JOSEObjectType.JWT)
            .build();
    }
}
