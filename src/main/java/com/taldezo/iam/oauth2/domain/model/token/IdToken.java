/*
 * Wraps an encoded ID token string by parsing it once with Nimbus into a JWT and its claims, and
 * separately into an optional signed-token form. The static factories are the only way in: of
 * throws ViolationException on unparseable input, while parse turns that into an empty Optional.
 * The two signature checks build an HMAC verifier from a client secret's UTF-8 bytes and compare
 * the header's algorithm name. Both then delegate to validateSignature, which logs the outcome and
 * reports every failure as false instead of throwing.
 */
package com.taldezo.iam.oauth2.domain.model.token;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.common.domain.model.jwt.signature.JsonWebSignatureToken;
import com.taldezo.iam.common.domain.model.jwt.signature.JwsAlgorithm;
import com.taldezo.iam.common.domain.model.jwt.signature.JwsAlgorithmHmac;
import com.taldezo.iam.common.domain.model.jwt.signature.JwsVerifier;
import com.taldezo.iam.common.domain.model.jwt.signature.JwsVerifierImpl;
import com.taldezo.iam.common.domain.model.jwt.signature.KeyId;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Map;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

/**
 * Equality and hash code use only the original encoded string, so two instances parsed from the
 * same text are equal whatever logger they hold.
 */
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class IdToken {

    private final ELogger logger;

    @EqualsAndHashCode.Include
    private final String originalJwtString;

    private final JWT jwt;


    private final JWTClaimsSet claimsSet;

    /**
     * Holds the result of JsonWebSignatureToken.parse on the same string; isSigned, keyID and
     * validateSignature all read it.
     */
    private final Optional<JsonWebSignatureToken> idToken;

    public static IdToken of(String encodedIdToken) {
        return of(encodedIdToken, ELoggerFactory.getLogger(IdToken.class));
    }

    public static IdToken of(String encodedIdToken, ELogger logger) {
        try {
            // A java.text.ParseException from parse or from getJWTClaimsSet is rethrown below as
            // the unchecked ViolationException.
            var jwt = JWTParser.parse(encodedIdToken);

            return new IdToken(logger, encodedIdToken, jwt, jwt.getJWTClaimsSet(),
                    JsonWebSignatureToken.parse(encodedIdToken));
        }
        catch (ParseException e) {
            throw new ViolationException("Unable to parse JWT", e);
        }
    }

    /**
     * Catches only ViolationException, so any other exception still propagates to the caller.
     */
    public static Optional<IdToken> parse(String encodedIdToken, ELogger logger) {
        try {
            return Optional.of(of(encodedIdToken, logger));
        }
        catch (ViolationException e) {
            return Optional.empty();
        }
    }

    /**
     * Empty when the token has no signed form or its header carries no key ID.
     */
    public Optional<String> keyID() {
        return idToken.flatMap(jwsToken -> jwsToken.header().keyId()).map(KeyId::keyId);
    }

    public Map<String, Object> claims() {
        return claimsSet.getClaims();
    }

    public String tokenString() {
        return originalJwtString;
    }

    /**
     * The checks run in order: a signature is present, the header algorithm equals HS256, then
     * HMAC verification passes. The first failure returns false; for example, an RS256-signed
     * token stops at the algorithm check with only a debug log.
     */
    public boolean validateHS256Signature(String clientSecret) {
        if (!isSigned()) {
            logger.debug("OpenID Connect ID Token HS256 signature validation unsuccessful; ID Token not signed.");
            return false;
        }

        if (!validateExpectedAlgorithm(JwsAlgorithmHmac.HS256)) {
            return false;
        }

        try {
            return validateSignature(
                    JwsVerifierImpl.hmacJwsVerifier(
                            clientSecret.getBytes(StandardCharsets.UTF_8)
                    ),
                    JWSAlgorithm.HS256.getName()
            );
        }
        catch (IllegalArgumentException e) {
            // Raised when the HMAC verifier rejects the secret bytes as a key; treated as a failed
            // validation rather than propagated.
            logger.info("Invalid key for validating HS256 signature: " + e.getMessage());
            return false;
        }
    }

    /**
     * Accepts whichever HMAC algorithm the header names, provided the verifier lists it as
     * supported. Unlike the HS256 variant there is no isSigned check first, so a token without a
     * signed form returns false either at the algorithm check or through validateSignature's
     * orElseThrow.
     */
    public boolean validateMACSignature(String clientSecret) {
        try {
            var verifier = JwsVerifierImpl.hmacJwsVerifier(
                    clientSecret.getBytes(StandardCharsets.UTF_8)
            );

            if (verifier.supportedJWSAlgorithms()
                    .stream()
                    .noneMatch(alg -> alg.name().equals(signatureAlgorithmName()))) {
                logger.info("OpenID Connect ID Token MAC signature validation unsuccessful; unsupported algorithm.");

                return false;
            }

            return validateSignature(verifier, signatureAlgorithmName());
        }
        catch (IllegalArgumentException e) {
            logger.info("Invalid key for validating MAC signature: " + e.getMessage());
            return false;
        }
    }

    /**
     * Compares by algorithm name string; for example, expected HS256 against a header naming HS512
     * gives false and a debug log.
     */
    private boolean validateExpectedAlgorithm(JwsAlgorithm expectedAlgorithm) {
        boolean signedUsingExpectedAlgorithm = expectedAlgorithm.name().equals(signatureAlgorithmName());
        if (!signedUsingExpectedAlgorithm) {
            logger.debug(
                    "OpenID Connect ID Token signed using " + signatureAlgorithmName() + " instead of " + expectedAlgorithm + "."
            );
        }
        return signedUsingExpectedAlgorithm;
    }

    /**
     * Shared tail of both validations, where algorithmName is used only in log messages. A missing
     * signed form raises ViolationException inside the try, and the catch turns that into false,
     * like a ViolationException thrown during verification.
     */
    private boolean validateSignature(JwsVerifier jwsVerifier, String algorithmName) {
        try {
            if (jwsVerifier.verify(
                    idToken.orElseThrow(() -> new ViolationException("ID Token signature not present."))
            )) {
                logger
                        .debug("Successfully validated OpenID Connect ID Token signature.");
                return true;
            }
            else {
                logger.debug(
                        "OpenID Connect ID Token " + algorithmName + " signature validation unsuccessful."
                );

                return false;
            }
        }
        catch (ViolationException e) {
            logger.info("Invalid ID Token, could not verify " + algorithmName + " signature: " + e.getMessage());
            return false;
        }
    }

    /**
     * Read from the Nimbus header, so a plain unsigned JWT reports none.
     */
    public String signatureAlgorithmName() {
        return jwt.getHeader().getAlgorithm().getName();
    }

    public boolean isSigned() {
        return idToken.isPresent();
    }

    public Optional<JsonWebSignatureToken> getSignedJWT() {
        return idToken;
    }


}
