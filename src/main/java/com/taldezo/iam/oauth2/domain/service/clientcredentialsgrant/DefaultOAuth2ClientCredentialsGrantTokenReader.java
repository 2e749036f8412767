/*
 * Turns a token string into a client credentials grant access token in stages. The string is
 * parsed as a JWS and its signature is verified. It is then parsed again as a signed JWT to read
 * the subject, expiration, issue time and scope claims, and the token built from them is rejected
 * if the injected clock is already past its expiry. Failures are logged at info level and return
 * an empty Optional instead of throwing. The logger, verifier and time provider are fixed at build
 * time and are the only shared state.
 */
package com.taldezo.iam.oauth2.domain.service.clientcredentialsgrant;

import com.taldezo.iam.base.misc.time.RealTimeProvider;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.domain.model.jwt.signature.JsonWebSignatureToken;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSignatureVerifier;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSignatureVerifierException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2ClientCredentialsGrantAccessToken;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import jakarta.annotation.Nonnull;

import java.text.ParseException;
import java.util.Date;
import java.util.Optional;
import java.util.Set;

import lombok.Builder;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * This is the default implementation of an {@link OAuth2ClientCredentialsGrantTokenReader}. It reads and checks signature and expiration time of a
 * client credentials grant token.
 */
public final class DefaultOAuth2ClientCredentialsGrantTokenReader implements OAuth2ClientCredentialsGrantTokenReader {

    /**
     * Name of the claim that must hold the scope values as an array of strings.
     */
    private static final String SCOPE_CLAIM = "scope";
    /**
     * Common prefix of the rejection log lines; each check appends its own reason.
     */
    private static final String INVALID_TOKEN_MESSAGE = "Invalid OAuth 2.0 Client Credentials Grant Access Token used.";

    @NonNull
    private final ELogger logger;
    @NonNull
    private final JwtSignatureVerifier signatureVerifier;

    @NonNull
    private final TimeProvider timeProvider;

    /**
     * Builder for a {@link DefaultOAuth2ClientCredentialsGrantTokenReader}
     *
     * @param logger
     *            the logger
     * @param signatureVerifier
     *            the verifier for the token signature
     * @param timeProvider
     *            the time provider, a real time provider is used if null
     */
    @Builder
    private DefaultOAuth2ClientCredentialsGrantTokenReader(@Nonnull ELogger logger,
                                                           @Nonnull JwtSignatureVerifier signatureVerifier,
                                                           TimeProvider timeProvider) {
        this.logger = logger;
        this.signatureVerifier = signatureVerifier;
        // A null time provider falls back to the real clock, so callers can pass their own to fix
        // the current time for the expiry check.
        this.timeProvider = timeProvider == null ? new RealTimeProvider() : timeProvider;
    }

    @Override
    public Optional<OAuth2ClientCredentialsGrantAccessToken> clientCredentialsGrantAccessToken(String tokenString) {
        try {
            // An empty result counts as a malformed token; the signature is checked on this parsed
            // form before any claim is read.
            Optional<JsonWebSignatureToken> jwsToken = JsonWebSignatureToken.parse(tokenString);
            if (jwsToken.isEmpty()) {
                logger.info(INVALID_TOKEN_MESSAGE + " Invalid token.");
                return Optional.empty();
            }

            boolean signatureValid = signatureVerifier.isSignatureValid(jwsToken.get());
            if (!signatureValid) {
                logger.info(INVALID_TOKEN_MESSAGE + " Invalid signature.");
                return Optional.empty();
            }

            // The same string is parsed a second time with Nimbus only to read the claim set, and
            // only after the signature has passed, so claims of a token with a failed signature
            // are never used.
            SignedJWT signedJwt = SignedJWT.parse(tokenString);
            JWTClaimsSet jwtClaimsSet = signedJwt.getJWTClaimsSet();

            // Claims are checked first and expiry last; verifiedExpiration runs only when a token
            // could be built from the claims.
            return accessTokenFromClaimSet(jwtClaimsSet, tokenString).flatMap(this::verifiedExpiration);
        } catch (JwtSignatureVerifierException | ParseException e) {
            // The exception message is appended so the log tells why parsing or verification
            // failed, while the caller still only gets an empty Optional.
            logger.info(INVALID_TOKEN_MESSAGE + " " + e.getMessage());
            return Optional.empty();
        }
    }

    private Optional<OAuth2ClientCredentialsGrantAccessToken> verifiedExpiration(OAuth2ClientCredentialsGrantAccessToken token) {
        // The test is strictly "after", so a token expiring at exactly the current instant still
        // passes: with expiry at second 100, now at 100 is accepted and now at 101 is rejected.
        if (timeProvider.getCurrentTime().after(token.getExpiresAt())) {
            logger.info(INVALID_TOKEN_MESSAGE + " Token has expired.");
            return Optional.empty();
        }

        logger.info("Successfully verified OAuth 2.0 Client Credentials Grant Access Token");
        return Optional.of(token);
    }

    /**
     * Evaluates the claim set of the signed JWT.
     *
     * @param jwtClaimsSet
     *            the jwt claims from a parsed token
     * @param tokenString
     *            the token in String representation
     * @return the client credentials grant access token
     */
    private Optional<OAuth2ClientCredentialsGrantAccessToken> accessTokenFromClaimSet(JWTClaimsSet jwtClaimsSet, String tokenString) {
        String subject = jwtClaimsSet.getSubject();
        // StringUtils.isEmpty rejects null and "", but a blank subject such as " " passes and
        // becomes the client id.
        if (StringUtils.isEmpty(subject)) {
            logger.info(INVALID_TOKEN_MESSAGE + " Missing subject claim.");
            return Optional.empty();
        }

        Date expirationTime = jwtClaimsSet.getExpirationTime();
        if (expirationTime == null) {
            logger.info(INVALID_TOKEN_MESSAGE + " Missing expiration claim.");
            return Optional.empty();
        }

        // Issue time must be present but is not compared with the current time or the expiry here.
        Date issueTime = jwtClaimsSet.getIssueTime();
        if (issueTime == null) {
            logger.info(INVALID_TOKEN_MESSAGE + " Missing issue time claim.");
            return Optional.empty();
        }

        Optional<Set<OAuth2Scope>> scopeValues = scopeValues(jwtClaimsSet);
        // No log line here, because scopeValues has already logged its own reason where it rejects
        // the claim.
        if (scopeValues.isEmpty()) {
            return Optional.empty();
        }

        OAuth2ClientId clientId = OAuth2ClientId.oAuth2ClientId(subject);
        return Optional.of(OAuth2ClientCredentialsGrantAccessToken.builder()
                .issuedTo(clientId)
                .issuedAt(issueTime)
                .expiresAt(expirationTime)
                .scopeValues(scopeValues.get())
                .tokenString(tokenString)
                .build());
    }

    private Optional<Set<OAuth2Scope>> scopeValues(JWTClaimsSet jwtClaimsSet) {
        try {
            // A scope claim that is present but not an array of strings raises ParseException,
            // which the catch below turns into an empty result.
            String[] scopeClaimValue = jwtClaimsSet.getStringArrayClaim(SCOPE_CLAIM);
            if (scopeClaimValue == null) {
                logger.info(INVALID_TOKEN_MESSAGE + " Missing scope claim.");
                return Optional.empty();
            }

            // ofNullable turns a null conversion result into an empty Optional, and that case is
            // not logged here.
            return Optional.ofNullable(OAuth2Scope.convertToScopes(scopeClaimValue));
        } catch (ParseException e) {
            logger.info(INVALID_TOKEN_MESSAGE + " Invalid scope claim.");
            return Optional.empty();
        }
    }

}
