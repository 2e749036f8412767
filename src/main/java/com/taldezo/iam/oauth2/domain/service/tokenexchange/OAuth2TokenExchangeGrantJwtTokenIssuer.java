/*
 * Builds, signs and describes an access token for an OAuth 2.0 token exchange grant.
 * issueAccessToken first settles the granted scopes, then assembles a JWT claims set from the
 * request and the validated subject token data, and only if both succeed signs it and wraps it
 * with its token type, lifetime and scope. Claim values come from pluggable extractors: custom
 * claims first, then the subject, audience, actor and client id extractors. Every dependency is
 * held as a Provider and resolved at each use. Claim problems come back as failed Results, while a
 * signing error is rethrown as an unchecked FailureException.
 */
package com.taldezo.iam.oauth2.domain.service.tokenexchange;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.claims.Claim;
import com.taldezo.iam.common.api.domain.model.claims.ClaimValue;
import com.taldezo.iam.common.domain.model.claims.ClaimSet;
import com.taldezo.iam.common.domain.model.claims.StringClaimValue;
import com.taldezo.iam.common.domain.model.jwt.JwtClaimsSet;
import com.taldezo.iam.common.domain.model.jwt.signature.JsonWebSignatureToken;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSigner;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSignerException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeGrantRequest;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeTokenType;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt.OAuth2TokenExchangeJwtClaimExtractionException;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt.OAuth2TokenExchangeJwtClaimsExtractor;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt.OAuth2TokenExchangeValidatedTokenData;
import com.taldezo.iam.oauth2.domain.model.Issuer;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.logger.IntegrationLoggerFactory;
import com.taldezo.iam.oauth2.domain.model.tokenexchange.OAuth2TokenExchangeGrantAccessToken;
import com.taldezo.iam.oauth2.domain.model.tokenexchange.rules.jwt.OAuth2TokenExchangeJwtClaimValueExtractor;
import com.taldezo.iam.oauth2.domain.service.tokenexchange.scope.OAuth2TokenExchangeScopeHandler;
import com.taldezo.iam.security.util.crypto.random.AlphanumericRandomStringGenerator;
import com.nimbusds.jwt.JWTClaimsSet;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Provider;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Generates JWT OAuth 2.0 token exchange grant access tokens.
 */
public final class OAuth2TokenExchangeGrantJwtTokenIssuer implements OAuth2TokenExchangeGrantTokenIssuer {

    /**
     * Claim names this class sets itself; none of them is in the Nimbus registered-name set, so a
     * custom claim with one of these names is not filtered out in claimSetWithCustomClaims and is
     * overwritten only when generateJwt later sets the same name.
     */
    private static final String ACTOR_CLAIM_NAME = "act";
    private static final String AUDIENCE_CLAIM_NAME = "aud";
    private static final String CLIENT_ID_CLAIM_NAME = "client_id";
    private static final String SCOPE_CLAIM_NAME = "scope";

    /**
     * Each dependency is a Provider and get() is called where the value is used, so settings,
     * issuer, time source and extractors are resolved per request rather than fixed at
     * construction.
     */
    private final Provider<IntegrationLoggerFactory> loggerFactory;
    private final Provider<JwtSigner> signer;
    private final Provider<TimeProvider> timeProvider;
    /**
     * Empty means no "iss" claim is written into issued tokens.
     */
    private final Provider<Optional<Issuer>> issuerId;
    private final Provider<OAuth2TokenExchangeTokenType> issuedTokenType;
    private final Provider<OAuth2TokenExchangeGrantJwtTokenIssuerSettings> settings;
    /**
     * Mandatory: generateJwt fails the request when this extractor yields no non-blank string.
     */
    private final Provider<OAuth2TokenExchangeJwtClaimValueExtractor<StringClaimValue>> subjectClaimExtractor;
    private final Provider<List<OAuth2TokenExchangeJwtClaimsExtractor<ClaimValue>>> customClaimExtractors;
    /**
     * When present, a missing audience value fails the request; when absent, tokens carry no "aud"
     * claim at all.
     */
    private final Provider<Optional<OAuth2TokenExchangeJwtClaimValueExtractor<ClaimValue>>> audienceClaimExtractor;
    /**
     * Optional extractors: when absent, or when they yield nothing, the "act" or "client_id" claim
     * is simply left out and the request still succeeds.
     */
    private final Provider<Optional<OAuth2TokenExchangeJwtClaimValueExtractor<ClaimSet>>> actorClaimExtractor;
    private final Provider<Optional<OAuth2TokenExchangeJwtClaimValueExtractor<StringClaimValue>>> clientIdClaimExtractor;
    /**
     * When absent, no scope is granted and processScope yields an empty set.
     */
    private final Provider<Optional<OAuth2TokenExchangeScopeHandler>> scopeHandler;

    /**
     * Private and injected; the named qualifiers tell apart the differently configured claim
     * extractor bindings, and the nested builder is the other way to call it.
     */
    @Inject
    private OAuth2TokenExchangeGrantJwtTokenIssuer(final Provider<JwtSigner> signer,
                                                   final Provider<TimeProvider> timeProvider,
                                                   final Provider<OAuth2TokenExchangeGrantJwtTokenIssuerSettings> settings,
                                                   final Provider<IntegrationLoggerFactory> loggerFactory,
                                                   final Provider<Optional<Issuer>> issuerId,
                                                   final Provider<OAuth2TokenExchangeTokenType> issuedTokenType,
                                                   @Named("subjectClaimExtractor")
                                                   final Provider<OAuth2TokenExchangeJwtClaimValueExtractor<StringClaimValue>> subjectClaimExtractor,
                                                   final Provider<List<OAuth2TokenExchangeJwtClaimsExtractor<ClaimValue>>> customClaimExtractors,
                                                   @Named("audienceClaimExtractor")
                                                   final Provider<Optional<OAuth2TokenExchangeJwtClaimValueExtractor<ClaimValue>>> audienceClaimExtractor,
                                                   @Named("actorClaimExtractor")
                                                   final Provider<Optional<OAuth2TokenExchangeJwtClaimValueExtractor<ClaimSet>>> actorClaimExtractor,
                                                   @Named("clientIdClaimExtractor")
                                                   final Provider<Optional<OAuth2TokenExchangeJwtClaimValueExtractor<StringClaimValue>>> clientIdClaimExtractor,
                                                   final Provider<Optional<OAuth2TokenExchangeScopeHandler>> scopeHandler) {
        this.loggerFactory = loggerFactory;
        this.signer = signer;
        this.timeProvider = timeProvider;
        this.settings = settings;
        this.issuerId = issuerId;
        this.issuedTokenType = issuedTokenType;
        this.subjectClaimExtractor = subjectClaimExtractor;
        this.customClaimExtractors = customClaimExtractors;
        this.audienceClaimExtractor = audienceClaimExtractor;
        this.actorClaimExtractor = actorClaimExtractor;
        this.clientIdClaimExtractor = clientIdClaimExtractor;
        this.scopeHandler = scopeHandler;
    }

    /**
     * Chains three steps so that a scope failure skips claim extraction and a claim failure skips
     * signing; the granted scopes are passed both into the claims set and into the returned token
     * so the two agree.
     */
    @Override
    public Result<OAuth2TokenExchangeGrantAccessToken, OAuth2TokenExchangeGrantTokenIssuerError> issueAccessToken(
            final OAuth2Client client,
            final OAuth2ClientAuthentication authentication,
            final OAuth2TokenExchangeGrantRequest grantRequest,
            final OAuth2TokenExchangeValidatedTokenData subjectTokenData) {

        return processScope(grantRequest, subjectTokenData, client)
                .flatMap(grantedScopes -> generateJwt(grantRequest,
                                                      subjectTokenData,
                                                      grantedScopes)
                        .mapResult(jwtClaimsSet -> generateAccessToken(jwtClaimsSet,
                                                                       client.clientId(),
                                                                       grantedScopes)));
    }

    /**
     * Signs the finished claims set and packages the result; runs only after generateJwt
     * succeeded, so the issue and expiration times are always set here.
     */
    private OAuth2TokenExchangeGrantAccessToken generateAccessToken(final JWTClaimsSet jwtClaimsSet,
                                                                    final OAuth2ClientId clientId,
                                                                    final Set<OAuth2Scope> grantedScopes) {
        try {
            // The Nimbus claims set is turned into its JSON text via toString and rewrapped in the
            // signer's own claims type before signing.
            final JsonWebSignatureToken jws = signer.get().sign(JwtClaimsSet.of(jwtClaimsSet.toString()));

            final OAuth2TokenExchangeGrantAccessToken accessToken = OAuth2TokenExchangeGrantAccessToken.builder()
                    .issuedTokenType(issuedTokenType.get())
                    .tokenLifetime(Duration.between(jwtClaimsSet.getIssueTime().toInstant(),
                                                    jwtClaimsSet.getExpirationTime().toInstant()))
                    .accessToken(jws.tokenString())
                    .scope(grantedScopes)
                    .build();

            // The client id is passed through logSafeQuote before it goes into the log line, and
            // scopes are logged by name.
            getLogger().info(String.format(
                    "OAuth 2.0 token exchange grant access token issued to client %s with scope %s.",
                    LogUtil.logSafeQuote(clientId.id()),
                    OAuth2Scope.convertToScopeNames(accessToken.getScope())));

            return accessToken;
        } catch (final JwtSignerException e) {
            // Signing failures are not mapped to an issuer error Result; they leave
            // issueAccessToken as an unchecked exception.
            throw new FailureException(e);
        }
    }

    /**
     * Delegates scope decisions to the optional handler, whose failure Result is returned
     * unchanged; with no handler the grant succeeds with an empty scope set.
     */
    private Result<Set<OAuth2Scope>, OAuth2TokenExchangeGrantTokenIssuerError> processScope(
            final OAuth2TokenExchangeGrantRequest grantRequest,
            final OAuth2TokenExchangeValidatedTokenData subjectTokenData,
            final OAuth2Client client) {

        return scopeHandler.get()
                .map(handler -> handler.processScope(grantRequest, subjectTokenData, client))
                .orElse(Result.result(Set.of()));
    }

    /**
     * Builds the unsigned claims set or a failure Result; any claim extraction exception from the
     * helpers is turned into a failure carrying the exception message.
     */
    private Result<JWTClaimsSet, OAuth2TokenExchangeGrantTokenIssuerError> generateJwt(
            final OAuth2TokenExchangeGrantRequest grantRequest,
            final OAuth2TokenExchangeValidatedTokenData subjectTokenData,
            final Set<OAuth2Scope> grantedScopes) {

        // Read once so that the issue time and the expiration time share the same base instant.
        final Instant now = timeProvider.get().getCurrentInstant();

        try {
            final Optional<String> subjectClaimValue = subjectClaimValue(grantRequest, subjectTokenData);
            // An absent, non-string, empty or blank subject ends the request here, before any
            // other claim is extracted.
            if (subjectClaimValue.isEmpty()) {
                return Result.failure(OAuth2TokenExchangeGrantTokenIssuerError.tokenExchangeGrantIssuerError("Subject claim value is either not of type string, empty or blank."));
            }

            final Optional<Object> audienceClaimValue = audienceClaimValue(grantRequest, subjectTokenData);
            // Absence only counts as an error when an audience extractor is configured; with none
            // configured the empty value just means no "aud" claim.
            if (audienceClaimExtractor.get().isPresent() && audienceClaimValue.isEmpty()) {
                return Result.failure(OAuth2TokenExchangeGrantTokenIssuerError.tokenExchangeGrantIssuerError("Audience claim value is empty, missing or invalid."));
            }

            // Custom claims go in first, so the standard claims set afterwards overwrite any
            // same-named entries; a custom "scope" claim is always replaced.
            final JWTClaimsSet.Builder jwtClaimSetBuilder =
                    claimSetWithCustomClaims(grantRequest, subjectTokenData, grantedScopes)
                            .jwtID(AlphanumericRandomStringGenerator.generateAlphanumericRandomString(27))
                            .subject(subjectClaimValue.get())
                            .issueTime(Date.from(now))
                            .expirationTime(Date.from(now.plus(settings.get().getIssuedAccessTokenLifetime())))
                            .claim(SCOPE_CLAIM_NAME, settings.get().getScopeFormat().getScopeClaimValue(grantedScopes));

            issuerId.get()
                    .ifPresent(value -> jwtClaimSetBuilder.issuer(value.getValue()));

            audienceClaimValue
                    .ifPresent(value -> jwtClaimSetBuilder.claim(AUDIENCE_CLAIM_NAME, value));

            // A value present here replaces any custom "act" claim; when empty, a custom one
            // remains.
            actorClaimValue(grantRequest, subjectTokenData)
                    .ifPresent(value -> jwtClaimSetBuilder.claim(ACTOR_CLAIM_NAME, value));

            // Same precedence as the actor: a present client id replaces a custom "client_id"
            // claim, an empty one leaves it.
            clientIdClaimValue(grantRequest, subjectTokenData)
                    .ifPresent(value -> jwtClaimSetBuilder.claim(CLIENT_ID_CLAIM_NAME, value));

            return Result.result(jwtClaimSetBuilder.build());
        } catch (final OAuth2TokenExchangeJwtClaimExtractionException e) {
            return Result.failure(OAuth2TokenExchangeGrantTokenIssuerError.tokenExchangeGrantIssuerError(e.getMessage()));
        }
    }

    /**
     * Unwraps the extracted string and drops it when blank, so "  " or "" yield empty just like a
     * missing claim.
     */
    private Optional<String> subjectClaimValue(final OAuth2TokenExchangeGrantRequest grantRequest,
                                               final OAuth2TokenExchangeValidatedTokenData subjectTokenData)
            throws OAuth2TokenExchangeJwtClaimExtractionException {
        return subjectClaimExtractor.get().extract(grantRequest, subjectTokenData)
                .map(StringClaimValue::value)
                .filter(StringUtils::isNotBlank);
    }

    /**
     * Returns the actor claim set converted to its JSON-serializable form, which is written as the
     * nested "act" object, or empty when no actor extractor is configured or it yields nothing.
     */
    private Optional<Object> actorClaimValue(final OAuth2TokenExchangeGrantRequest grantRequest,
                                             final OAuth2TokenExchangeValidatedTokenData subjectTokenData)
            throws OAuth2TokenExchangeJwtClaimExtractionException {
        final Optional<OAuth2TokenExchangeJwtClaimValueExtractor<ClaimSet>> extractor = actorClaimExtractor.get();
        if (extractor.isEmpty()) {
            return Optional.empty();
        }

        return extractor.get()
                .extract(grantRequest, subjectTokenData)
                .map(ClaimSet::toJSONSerializable);
    }

    /**
     * Returns the raw string from the optional client id extractor, or empty when none is
     * configured or it yields nothing.
     */
    private Optional<String> clientIdClaimValue(final OAuth2TokenExchangeGrantRequest grantRequest,
                                                final OAuth2TokenExchangeValidatedTokenData subjectTokenData)
            throws OAuth2TokenExchangeJwtClaimExtractionException {
        final Optional<OAuth2TokenExchangeJwtClaimValueExtractor<StringClaimValue>> extractor = clientIdClaimExtractor.get();
        if (extractor.isEmpty()) {
            return Optional.empty();
        }

        return extractor.get()
                .extract(grantRequest, subjectTokenData)
                .map(StringClaimValue::value);
    }

    /**
     * Returns the JSON-serializable form of the audience claim value, so "aud" can be a single
     * value or a collection depending on what the extractor yields.
     */
    private Optional<Object> audienceClaimValue(final OAuth2TokenExchangeGrantRequest grantRequest,
                                                final OAuth2TokenExchangeValidatedTokenData subjectTokenData)
            throws OAuth2TokenExchangeJwtClaimExtractionException {
        final Optional<OAuth2TokenExchangeJwtClaimValueExtractor<ClaimValue>> extractor = audienceClaimExtractor.get();
        if (extractor.isEmpty()) {
            return Optional.empty();
        }

        return extractor.get()
                .extract(grantRequest, subjectTokenData)
                .map(ClaimValue::toJSONSerializable);
    }

    /**
     * Returns a fresh builder pre-filled with claims from every custom extractor in list order;
     * the granted scopes are passed in so extractors can base their output on them.
     */
    private JWTClaimsSet.Builder claimSetWithCustomClaims(final OAuth2TokenExchangeGrantRequest grantRequest,
                                                          final OAuth2TokenExchangeValidatedTokenData subjectTokenData,
                                                          final Set<OAuth2Scope> grantedScopes)
            throws OAuth2TokenExchangeJwtClaimExtractionException {

        final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder();

        for (final OAuth2TokenExchangeJwtClaimsExtractor<ClaimValue> extractor : customClaimExtractors.get()) {
            for (final Claim<ClaimValue> claim : extractor.extract(grantRequest, subjectTokenData, grantedScopes)) {
                // Registered JWT names such as iss, sub, aud, exp, nbf, iat and jti are skipped,
                // so custom extractors can never set or override them.
                if (!JWTClaimsSet.getRegisteredNames().contains(claim.name())) {
                    // The builder keeps one value per name, so when two extractors emit the same
                    // name the later one in the list wins.
                    builder.claim(claim.name(), claim.value().toJSONSerializable());
                }
            }
        }

        return builder;
    }

    /**
     * A logger is created from the provided factory on each call rather than cached.
     */
    private ELogger getLogger() {
        return loggerFactory.get().create(OAuth2TokenExchangeGrantJwtTokenIssuer.class);
    }

    /**
     * Entry point for wiring the issuer by hand instead of by injection.
     */
    @SuppressFBWarnings(justification = "generated code")
    public static OAuth2TokenExchangeGrantJwtTokenIssuerBuilder builder() {
        return new OAuth2TokenExchangeGrantJwtTokenIssuerBuilder();
    }

    @SuppressFBWarnings(justification = "generated code")
    public static class OAuth2TokenExchangeGrantJwtTokenIssuerBuilder {
        @SuppressFBWarnings(justification = "generated code")
        private Provider<JwtSigner> signer;
        @SuppressFBWarnings(justification = "generated code")
        private Provider<TimeProvider> timeProvider;
        @SuppressFBWarnings(justification = "generated code")
        private Provider<OAuth2TokenExchangeGrantJwtTokenIssuerSettings> settings;
        @SuppressFBWarnings(justification = "generated code")
        private Provider<IntegrationLoggerFactory> loggerFactory;
        @SuppressFBWarnings(justification = "generated code")
        private Provider<Optional<Issuer>> issuerId;
        @SuppressFBWarnings(justification = "generated code")
        private Provider<OAuth2TokenExchangeTokenType> issuedTokenType;
        @SuppressFBWarnings(justification = "generated code")
        private Provider<OAuth2TokenExchangeJwtClaimValueExtractor<StringClaimValue>> subjectClaimExtractor;
        @SuppressFBWarnings(justification = "generated code")
        private Provider<List<OAuth2TokenExchangeJwtClaimsExtractor<ClaimValue>>> customClaimExtractors;
        @SuppressFBWarnings(justification = "generated code")
        private Provider<Optional<OAuth2TokenExchangeJwtClaimValueExtractor<ClaimValue>>> audienceClaimExtractor;
        @SuppressFBWarnings(justification = "generated code")
        private Provider<Optional<OAuth2TokenExchangeJwtClaimValueExtractor<ClaimSet>>> actorClaimExtractor;
        @SuppressFBWarnings(justification = "generated code")
        private Provider<Optional<OAuth2TokenExchangeJwtClaimValueExtractor<StringClaimValue>>> clientIdClaimExtractor;
        @SuppressFBWarnings(justification = "generated code")
        private Provider<Optional<OAuth2TokenExchangeScopeHandler>> scopeHandler;

        /**
         * Package-private, so outside code must go through the static builder() method.
         */
        @SuppressFBWarnings(justification = "generated code")
        OAuth2TokenExchangeGrantJwtTokenIssuerBuilder() {
        }

        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TokenExchangeGrantJwtTokenIssuerBuilder signer(final Provider<JwtSigner> signer) {
            this.signer = signer;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TokenExchangeGrantJwtTokenIssuerBuilder timeProvider(final Provider<TimeProvider> timeProvider) {
            this.timeProvider = timeProvider;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TokenExchangeGrantJwtTokenIssuerBuilder settings(final Provider<OAuth2TokenExchangeGrantJwtTokenIssuerSettings> settings) {
            this.settings = settings;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TokenExchangeGrantJwtTokenIssuerBuilder loggerFactory(final Provider<IntegrationLoggerFactory> loggerFactory) {
            this.loggerFactory = loggerFactory;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TokenExchangeGrantJwtTokenIssuerBuilder issuerId(final Provider<Optional<Issuer>> issuerId) {
            this.issuerId = issuerId;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TokenExchangeGrantJwtTokenIssuerBuilder issuedTokenType(final Provider<OAuth2TokenExchangeTokenType> issuedTokenType) {
            this.issuedTokenType = issuedTokenType;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TokenExchangeGrantJwtTokenIssuerBuilder subjectClaimExtractor(final Provider<OAuth2TokenExchangeJwtClaimValueExtractor<StringClaimValue>> subjectClaimExtractor) {
            this.subjectClaimExtractor = subjectClaimExtractor;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TokenExchangeGrantJwtTokenIssuerBuilder customClaimExtractors(final Provider<List<OAuth2TokenExchangeJwtClaimsExtractor<ClaimValue>>> customClaimExtractors) {
            this.customClaimExtractors = customClaimExtractors;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TokenExchangeGrantJwtTokenIssuerBuilder audienceClaimExtractor(final Provider<Optional<OAuth2TokenExchangeJwtClaimValueExtractor<ClaimValue>>> audienceClaimExtractor) {
            this.audienceClaimExtractor = audienceClaimExtractor;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TokenExchangeGrantJwtTokenIssuerBuilder actorClaimExtractor(final Provider<Optional<OAuth2TokenExchangeJwtClaimValueExtractor<ClaimSet>>> actorClaimExtractor) {
            this.actorClaimExtractor = actorClaimExtractor;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TokenExchangeGrantJwtTokenIssuerBuilder clientIdClaimExtractor(final Provider<Optional<OAuth2TokenExchangeJwtClaimValueExtractor<StringClaimValue>>> clientIdClaimExtractor) {
            this.clientIdClaimExtractor = clientIdClaimExtractor;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TokenExchangeGrantJwtTokenIssuerBuilder scopeHandler(final Provider<Optional<OAuth2TokenExchangeScopeHandler>> scopeHandler) {
            this.scopeHandler = scopeHandler;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TokenExchangeGrantJwtTokenIssuer build() {
            // Arguments follow the constructor's parameter order, which differs from the order of
            // the setter methods.
            return new OAuth2TokenExchangeGrantJwtTokenIssuer(signer, timeProvider, settings, loggerFactory, issuerId,
                                                              issuedTokenType, subjectClaimExtractor, customClaimExtractors, audienceClaimExtractor,
                                                              actorClaimExtractor, clientIdClaimExtractor, scopeHandler);
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        public String toString() {
            // Shows each held provider through its own toString, or "null" for providers not yet
            // set.
            return "OAuth2TokenExchangeGrantJwtTokenIssuer.OAuth2TokenExchangeGrantJwtTokenIssuerBuilder(signer=" + this.signer + ", timeProvider=" + this.timeProvider + ", settings=" + this.settings + ", loggerFactory=" + this.loggerFactory + ", issuerId=" + this.issuerId + ", issuedTokenType=" + this.issuedTokenType + ", subjectClaimExtractor=" + this.subjectClaimExtractor + ", customClaimExtractors=" + this.customClaimExtractors + ", audienceClaimExtractor=" + this.audienceClaimExtractor + ", actorClaimExtractor=" + this.actorClaimExtractor + ", clientIdClaimExtractor=" + this.clientIdClaimExtractor + ", scopeHandler=" + this.scopeHandler + ")";
        }
    }
}
