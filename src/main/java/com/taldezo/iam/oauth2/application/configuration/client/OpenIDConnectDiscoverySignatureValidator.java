/*
 * Checks the signature of an ID token and picks the key source from the token's signing algorithm.
 * Unsigned tokens are rejected. Algorithms supported by ClientSecretJWT are verified as a MAC with
 * the client secret. Algorithms supported by PrivateKeyJWT are verified through the injected JWKS
 * validator using the header's key ID. Any other algorithm is rejected. Rejections are logged and
 * returned as false, but a missing client secret throws.
 */
package com.taldezo.iam.oauth2.application.configuration.client;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.domain.service.jwt.jwks.JwksSignatureValidator;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientSideCredentials;
import com.taldezo.iam.oauth2.domain.model.client.communication.OpenIDConnectIdTokenSignatureValidator;
import com.taldezo.iam.oauth2.domain.model.token.IdToken;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.nimbusds.jose.Algorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.oauth2.sdk.auth.ClientSecretJWT;
import com.nimbusds.oauth2.sdk.auth.PrivateKeyJWT;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.Set;

/**
 * Validates {@link IdToken}s returned by OpenID Connect Discovery-enabled providers against their client side
 * credentials.
 */
@RequiredArgsConstructor
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
public final class OpenIDConnectDiscoverySignatureValidator implements OpenIDConnectIdTokenSignatureValidator {

    /**
     * A token signed with one of these algorithms is verified against keys resolved by the JWKS
     * validator.
     */
    private static final Set<JWSAlgorithm> SUPPORTED_PRIVATE_KEY_ALGORITHMS = PrivateKeyJWT.supportedJWAs();
    /**
     * This set is tested before the private-key set, so an algorithm present in both would take
     * the client secret path.
     */
    private static final Set<JWSAlgorithm> SUPPORTED_CLIENT_SECRET_ALGORITHMS = ClientSecretJWT.supportedJWAs();
    /**
     * Set of signing algorithms supported and understood by the Airlock IAM ID Token validation code.
     */
    public static final Set<JWSAlgorithm> COMPATIBLE_ID_TOKEN_SIGNING_ALGORITHMS =
            ImmutableSet.copyOf(
                    Iterables.concat(SUPPORTED_PRIVATE_KEY_ALGORITHMS, SUPPORTED_CLIENT_SECRET_ALGORITHMS));

    /**
     * This field and the logger are final and private, and Lombok's generated constructor injects
     * them.
     */
    JwksSignatureValidator validator;
    ELogger logger;


    @Override
    public boolean validateIdTokenSignature(IdToken idToken, OAuth2ClientSideCredentials clientCredentials) {
        // This check runs first, so the algorithm lookup below only runs for signed tokens.
        if (!idToken.isSigned()) {
            logger.info("Rejecting ID Token since it was not signed");
            return false;
        }

        // The parsed Algorithm matches the JWSAlgorithm entries in both sets by name.
        Algorithm signatureAlgorithm = Algorithm.parse(idToken.signatureAlgorithmName());
        if (SUPPORTED_CLIENT_SECRET_ALGORITHMS.contains(signatureAlgorithm)) {
            // A missing secret throws IllegalArgumentException instead of returning false, so
            // callers see an exception rather than a rejection.
            return idToken.validateMACSignature(
                    clientCredentials.clientSecret()
                    .orElseThrow(() -> new IllegalArgumentException("Client secret missing. Unable to validate "
                                                                    + "signature.")
                    ));
        } else if (SUPPORTED_PRIVATE_KEY_ALGORITHMS.contains(signatureAlgorithm)) {
            return validatePrivateKeySignature(idToken);
        } else {
            logger.info("Rejecting ID Token since it was signed with unsupported algorithm '"
                        + signatureAlgorithm + "'");
            return false;
        }
    }

    /**
     * Returns false when the token has no signed JWT (empty Optional) or when fetching keys fails
     * with a FailureException. Other exceptions propagate.
     */
    private boolean validatePrivateKeySignature(IdToken idToken) {
        try {
            // The kid header selects which JWKS key the validator uses.
            return idToken.getSignedJWT()
                    .map(jwt -> validator.validateSignature(jwt.header().keyId(),
                                                            JwksSignatureValidator.defaultValidator(jwt)))
                    .orElse(false);
        } catch (FailureException e) {
            logger.info("Unable to fetch JWK from URI: " + e.getMessage());
            return false;
        }
    }
}
