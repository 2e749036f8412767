/*
 * Validates an incoming token-exchange token and, on success, returns all of its claims; every
 * failure is logged at info or warn and becomes INVALID_REQUEST. validate runs the checks in a
 * fixed order: allowed token type, parse as a signed JWT, validity at the current instant, issuer
 * present, issuer on the allow-list, and then the signature. The signature check derives an OpenID
 * Connect discovery URI from the issuer and asks the discovery loader for the JWKS URI. It then
 * verifies the JWT against keys fetched from that URI. Settings, logger factory, clock and loaders
 * are all reached through providers, and get() is called at each use.
 */
package com.taldezo.iam.oauth2.infrastructure.service.tokenexchange;

import static com.taldezo.iam.oauth2.domain.model.logging.OAuth2LogTypes.OAUTH2_MESSAGE;
import static com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error.INVALID_REQUEST;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.domain.service.jwt.jwks.JwksSignatureValidator;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSignatureVerifier;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSignatureVerifierException;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSignatureVerifierImpl;
import com.taldezo.iam.common.domain.service.jwt.signature.RemoteJWKSetLoader;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeRawToken;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeTokenType;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt.OAuth2TokenExchangeValidatedTokenData;
import com.taldezo.iam.oauth2.domain.model.logger.IntegrationLoggerFactory;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2TokenRepresentation;
import com.taldezo.iam.oauth2.domain.model.tokenexchange.OAuth2TokenExchangeSignedJwtToken;
import com.taldezo.iam.oauth2.domain.model.tokenexchange.OAuth2TokenExchangeTokenIssuerId;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error;
import com.taldezo.iam.oauth2.domain.service.tokenexchange.RemoteDiscoveryLoader;
import com.taldezo.iam.oauth2.domain.service.tokenexchange.validation.OAuth2TokenExchangeTokenValidationService;
import com.taldezo.iam.oauth2.domain.service.tokenexchange.validation.OAuth2TokenExchangeValidationServiceSettings;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.net.URI;
import java.util.Optional;

import lombok.Builder;

import org.apache.commons.lang3.StringUtils;

public final class OAuth2TokenExchangeOidcDiscoveryTokenValidationServiceImpl
        implements OAuth2TokenExchangeTokenValidationService {

    /**
     * Each Provider is resolved on every use, so validate reads the settings and creates a logger
     * afresh on each check.
     */
    private final Provider<IntegrationLoggerFactory> loggerFactory;
    private final Provider<OAuth2TokenExchangeValidationServiceSettings> settings;
    private final Provider<OAuth2TokenRepresentation> tokenRepresentation;
    private final Provider<TimeProvider> timeProvider;
    private final Provider<RemoteJWKSetLoader> jwksLoader;
    /**
     * Turns a discovery endpoint URI into the JWKS URI advertised there; used only in
     * isSignatureValid.
     */
    private final Provider<RemoteDiscoveryLoader> jwksUriLoader;

    @Inject
    @Builder
    public OAuth2TokenExchangeOidcDiscoveryTokenValidationServiceImpl(
            final Provider<OAuth2TokenExchangeValidationServiceSettings> settings,
            final Provider<IntegrationLoggerFactory> loggerFactory,
            final Provider<OAuth2TokenRepresentation> tokenRepresentation,
            final Provider<TimeProvider> timeProvider,
            final Provider<RemoteJWKSetLoader> jwksLoader,
            final Provider<RemoteDiscoveryLoader> jwksUriLoader) {
        this.settings = settings;
        this.loggerFactory = loggerFactory;
        this.tokenRepresentation = tokenRepresentation;
        this.timeProvider = timeProvider;
        this.jwksLoader = jwksLoader;
        this.jwksUriLoader = jwksUriLoader;
    }

    @Override
    public Result<OAuth2TokenExchangeValidatedTokenData, OAuth2Error> validate(final OAuth2TokenExchangeRawToken token) {
        // The type is checked before anything is parsed, so an unsupported type is rejected with
        // no parsing or lookups.
        final var tokenUriType = token.getType();
        if (!isAllowedTokenType(tokenUriType)) {
            getLogger().info(OAUTH2_MESSAGE, String.format("%s token type %s not supported.",
                    StringUtils.capitalize(tokenKind()), LogUtil.logSafeQuote(tokenUriType.toURI())));
            return Result.failure(INVALID_REQUEST);
        }

        final Optional<OAuth2TokenExchangeSignedJwtToken> parsedToken = OAuth2TokenExchangeSignedJwtToken.parse(token);
        if (parsedToken.isEmpty()) {
            // The token is logged only through tokenRepresentation, never by its raw value.
            getLogger().info(OAUTH2_MESSAGE, String.format("Could not parse %s token as signed JWT: %s",
                    tokenKind(),
                    tokenRepresentation.get().apply(token.getValue())));
            return Result.failure(INVALID_REQUEST);
        }

        // The time window is checked before any issuer or signature step, so an expired or
        // not-yet-valid token causes no remote discovery or JWKS fetch.
        if (!parsedToken.get().isValidAt(timeProvider.get().getCurrentInstant())) {
            getLogger().info(OAUTH2_MESSAGE, "%s token is either expired or not yet valid.".formatted(StringUtils.capitalize(tokenKind())));
            return Result.failure(INVALID_REQUEST);
        }

        final Optional<OAuth2TokenExchangeTokenIssuerId> issuerId = parsedToken.flatMap(
                OAuth2TokenExchangeSignedJwtToken::getIssuerId);
        if (issuerId.isEmpty()) {
            getLogger().info(OAUTH2_MESSAGE, "Issuer is missing from %s token.".formatted(tokenKind()));
            return Result.failure(INVALID_REQUEST);
        }

        // The signature step comes only after this check, so discovery and JWKS URIs are derived
        // only from issuers on the configured list.
        if (!isAllowedIssuer(issuerId.get())) {
            getLogger().info(OAUTH2_MESSAGE, String.format("%s token issuer %s is not configured as an allowed issuer.",
                    StringUtils.capitalize(tokenKind()), LogUtil.logSafeQuote(issuerId.get().getIssuerId())));
            return Result.failure(INVALID_REQUEST);
        }

        if (!isSignatureValid(parsedToken.get())) {
            getLogger().info(OAUTH2_MESSAGE, "%s token signature is missing or invalid.".formatted(StringUtils.capitalize(tokenKind())));
            return Result.failure(INVALID_REQUEST);
        }

        // The returned data carries every claim of the parsed token, not a filtered subset.
        return Result.result(new OAuth2TokenExchangeValidatedTokenData(parsedToken.get().getAllClaims()));
    }

    private boolean isAllowedTokenType(final OAuth2TokenExchangeTokenType tokenUriType) {
        return settings.get().getAllowedTokenTypes().contains(tokenUriType);
    }

    private String tokenKind() {
        return settings.get().getTokenKind().getDescription();
    }

    private ELogger getLogger() {
        return loggerFactory.get().create(OAuth2TokenExchangeOidcDiscoveryTokenValidationServiceImpl.class);
    }

    /**
     * Issuers are compared with equals; an empty allow-list makes anyMatch false, so every issuer
     * is rejected.
     */
    private boolean isAllowedIssuer(final OAuth2TokenExchangeTokenIssuerId issuer) {
        return settings.get().getAllowedIssuers().stream().anyMatch(issuer::equals);
    }

    private boolean isSignatureValid(final OAuth2TokenExchangeSignedJwtToken subjectToken) {
        // validate returns early when the issuer is missing, so orElseThrow finds a value whenever
        // it is reached through validate.
        final OAuth2TokenExchangeTokenIssuerId issuerId = subjectToken.getIssuerId().orElseThrow();
        try {
            // If no discovery URI can be derived, the FailureException thrown here is handled by
            // the second catch below and logged as a warning.
            final URI jwksUri = issuerId.deriveOpenIdConnectDiscoveryUri()
                    .map(jwksUriLoader.get()::getJwksUriFromDiscoveryEndpoint)
                    .orElseThrow(() -> new FailureException(String.format("%s token issuer ID %s is not a valid URI.",
                            StringUtils.capitalize(tokenKind()),
                            LogUtil.logSafeQuote(issuerId.getIssuerId()))));
            // A new verifier is built on each call, bound to this issuer's JWKS URI.
            final JwtSignatureVerifier signatureVerifier = new JwtSignatureVerifierImpl(
                    new JwksSignatureValidator(jwksLoader.get(), jwksUri));
            return signatureVerifier.isSignatureValid(subjectToken.getValue());
        } catch (final JwtSignatureVerifierException e) {
            getLogger().info(OAUTH2_MESSAGE, "Unable to verify %s token signature.".formatted(tokenKind()));
        } catch (final FailureException e) {
            getLogger().warn(OAUTH2_MESSAGE, String.format("Failed to fetch JWKS for issuer %s: %s",
                    LogUtil.logSafeQuote(issuerId.getIssuerId()), e.getMessage()));
        }
        // Both caught failures fall through to false, which validate reports as a missing or
        // invalid signature.
        return false;
    }
}
