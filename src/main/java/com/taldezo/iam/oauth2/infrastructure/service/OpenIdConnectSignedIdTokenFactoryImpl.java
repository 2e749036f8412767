/*
 * Builds OpenID Connect ID token bodies from token data and the configured issuer, then signs them
 * with the signer for the given client and returns the serialized token. The plain path builds the
 * body with no extra claims. The hybrid-flow path first asks the signer for its algorithm name,
 * hashes the authorization code and, if present, the access token with that algorithm, and merges
 * those hashes into the same body builder as string claims. The signer, logger factory and
 * settings are resolved through their providers on every call. Builder and signer failures surface
 * as OAuth2RequestHandlingException.
 */
package com.taldezo.iam.oauth2.infrastructure.service;

import com.taldezo.iam.common.api.domain.model.claims.Claim;
import com.taldezo.iam.common.domain.model.claims.StringClaim;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.logger.IntegrationLoggerFactory;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2LogTypes;
import com.taldezo.iam.oauth2.domain.model.token.IdToken;
import com.taldezo.iam.oauth2.domain.model.token.IdTokenBuilder;
import com.taldezo.iam.oauth2.domain.model.token.OpenIDConnectIDTokenSigner;
import com.taldezo.iam.oauth2.domain.model.token.OpenIdConnectIdTokenData;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2RequestHandlingException;
import com.taldezo.iam.oauth2.domain.service.codegrant.OAuth2AuthorizationCode;
import com.taldezo.iam.oauth2.domain.service.token.OpenIdConnectSignedIdTokenFactory;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.token.TypelessAccessToken;
import com.nimbusds.openid.connect.sdk.claims.AccessTokenHash;
import com.nimbusds.openid.connect.sdk.claims.CodeHash;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Creates signed OpenID Connect ID tokens.
 */
public final class OpenIdConnectSignedIdTokenFactoryImpl implements OpenIdConnectSignedIdTokenFactory {

    private final Provider<OpenIDConnectIDTokenSigner> idTokenSigner;
    private final Provider<IntegrationLoggerFactory> loggerFactory;
    /**
     * Supplies the issuer that goes into every token body; its validity is checked on each build
     * but only warned about.
     */
    private final Provider<OpenIdConnectSignedIdTokenFactorySettings> settings;

    @Inject
    public OpenIdConnectSignedIdTokenFactoryImpl(Provider<IntegrationLoggerFactory> loggerFactory,
                                                 Provider<OpenIDConnectIDTokenSigner> idTokenSigner,
                                                 Provider<OpenIdConnectSignedIdTokenFactorySettings> settings) {
        this.idTokenSigner = idTokenSigner;
        this.loggerFactory = loggerFactory;
        this.settings = settings;
    }

    @Override
    public String getSignedIdToken(OpenIdConnectIdTokenData idToken, OAuth2Client client) {
        // Body building sits outside the try because getIDTokenBody already turns its own
        // IdTokenException into an OAuth2RequestHandlingException.
        IdTokenBuilder idTokenBody = getIDTokenBody(idToken);
        try {
            // The client is handed to the signer together with the body, and tokenString() yields
            // the signed, serialized token returned to the caller.
            return idTokenSigner.get().signed(idTokenBody, client).tokenString();
        } catch (IdTokenBuilder.IdTokenException e) {
            throw new OAuth2RequestHandlingException("Failed to sign OpenID Connect ID Token: " + e.getMessage(), e);
        }
    }
    
    @Override
    public String getSignedIdTokenWithHybridFlowHashes(OpenIdConnectIdTokenData idToken, OAuth2Client client, OAuth2AuthorizationCode authorizationCode, Optional<String> accessTokenString) {
        try {
            // The algorithm is taken from the signer so that c_hash and at_hash are computed with
            // the algorithm the signer reports; a missing algorithm fails here before any hash is
            // computed.
            JWSAlgorithm algorithm = getAlgorithm();
            List<Claim<?>> hybridFlowHashClaims = new ArrayList<>();
            // c_hash is always added on this path, so an authorization code is required; the list
            // is mutable because at_hash may be appended next.
            hybridFlowHashClaims.add(new StringClaim("c_hash", computeCodeHash(authorizationCode, algorithm).getValue()));
            // The at_hash is only added when an access token was issued.
            computeAccessTokenHash(accessTokenString, algorithm).ifPresent(accessTokenHash -> {
                hybridFlowHashClaims.add(new StringClaim("at_hash", accessTokenHash.getValue()));
            });
            // Both hash claims go through the same builder as the plain path, so issuer handling
            // and required-claim checks are identical.
            IdTokenBuilder idTokenBody = getIDTokenBody(idToken, hybridFlowHashClaims);
            return idTokenSigner.get().signed(idTokenBody, client).tokenString();
        } catch (IdTokenBuilder.IdTokenException e) {
            // Only builder and signer failures are wrapped here; the
            // OAuth2RequestHandlingException thrown by getAlgorithm or the hash helpers passes
            // through unchanged.
            throw new OAuth2RequestHandlingException("Failed to sign OpenID Connect ID Token: " + e.getMessage(), e);
        }
    }

    /**
     * Returns empty without using the algorithm when no access token was issued, so the token then
     * carries no at_hash; the token string is wrapped as a typeless access token because only its
     * value is hashed.
     */
    private static Optional<AccessTokenHash> computeAccessTokenHash(Optional<String> accessTokenString, JWSAlgorithm algorithm) {
        if (accessTokenString.isEmpty()) {
            return Optional.empty();
        }
        AccessTokenHash accessTokenHash = AccessTokenHash.compute(new TypelessAccessToken(accessTokenString.get()), algorithm, null);
        // A null result from the library is read as an unsupported algorithm and turned into an
        // error that names it.
        if (accessTokenHash == null) {
            throw new OAuth2RequestHandlingException(String.format("Failed to compute access token hash. JWS algorithm is not supported: '%s'", algorithm.getName()));
        }
        return Optional.of(accessTokenHash);
    }

    private static CodeHash computeCodeHash(OAuth2AuthorizationCode authorizationCode, JWSAlgorithm algorithm) {
        // Same approach as the access token hash, with the code wrapped in the library's
        // AuthorizationCode; because c_hash is mandatory here, an unsupported algorithm always
        // fails the request.
        CodeHash codeHash = CodeHash.compute(new AuthorizationCode(authorizationCode.getAuthorizationCode()), algorithm, null);
        if (codeHash == null) {
            throw new OAuth2RequestHandlingException(String.format("Failed to compute code hash. JWS algorithm is not supported: '%s'", algorithm.getName()));
        }
        return codeHash;
    }

    private JWSAlgorithm getAlgorithm() {
        // orElseThrow runs before parse, so a signer without an algorithm fails with a message
        // naming both hashes; otherwise the name is mapped to the library's JWSAlgorithm.
        return JWSAlgorithm.parse(this.idTokenSigner.get().algorithm()
            .orElseThrow(() -> new OAuth2RequestHandlingException("Missing ID token algorithm to generate c_hash and at_hash.")));
    }

    private IdTokenBuilder getIDTokenBody(OpenIdConnectIdTokenData idToken) {
        // Plain flow: delegates with an empty immutable list, so no extra claims are merged.
        return getIDTokenBody(idToken, List.of());
    }    

    private IdTokenBuilder getIDTokenBody(OpenIdConnectIdTokenData idToken, List<Claim<?>> additionalClaims) {

        // An invalid issuer is only logged, it does not fail the token creation
        if (!settings.get().claimIssuer().isValid()) {
            // Logged through a logger created for this class on every call; the token is still
            // built with the issuer value as configured.
            getLogger().warn(OAuth2LogTypes.OAUTH2_MESSAGE, "Configured token issuer is not conform with the OpenID Connect specification.");
        }

        try {
            // Extra claims are keyed by name with JSON-serializable values; Collectors.toMap
            // throws IllegalStateException on duplicate names, which the distinct c_hash and
            // at_hash names never produce. The builder gets its own logger created for IdToken.
            return IdTokenBuilder.buildFromTokenData(loggerFactory.get().create(IdToken.class),
                    settings.get().claimIssuer().getValue(),
                    idToken,
                    additionalClaims.stream().collect(Collectors.toMap(Claim::name, claim -> claim.value().toJSONSerializable())));
        } catch (IdTokenBuilder.IdTokenException e) {
            throw new OAuth2RequestHandlingException("Generated ID Token does not contain all required claims: "
                    + e.getMessage(), e);
        }
    }

    private ELogger getLogger() {
        // Creates a new logger through the provider on each call rather than holding one.
        return loggerFactory.get().create(OpenIdConnectSignedIdTokenFactoryImpl.class);
    }
}
