/*
 * Checks a raw token-exchange token against configured rules and, if every check passes, returns
 * its JWT claims as validated token data. validate runs a fixed sequence of guards in this order:
 * allowed token type, parsing into claims, validity at the current instant, presence of a subject,
 * presence of an issuer, and issuer allow-listing. Any guard that fails logs an info message and
 * returns INVALID_REQUEST, so callers get the same error whichever check failed, and only the log
 * tells the cases apart. No step in this class checks a signature. Settings, clock and logger
 * factory are all reached through injected providers when they are used.
 */
package com.taldezo.iam.oauth2.infrastructure.service.tokenexchange;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.domain.model.jwt.JwtClaimsSet;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeRawToken;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeTokenType;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt.OAuth2TokenExchangeValidatedTokenData;
import com.taldezo.iam.oauth2.domain.model.logger.IntegrationLoggerFactory;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2LogTypes;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2TokenRepresentation;
import com.taldezo.iam.oauth2.domain.model.tokenexchange.OAuth2TokenExchangeTokenIssuerId;
import com.taldezo.iam.oauth2.domain.model.tokenexchange.rules.jwt.SignedOrUnsignedJwtClaims;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error;
import com.taldezo.iam.oauth2.domain.service.tokenexchange.validation.OAuth2TokenExchangeTokenValidationService;
import com.taldezo.iam.oauth2.domain.service.tokenexchange.validation.OAuth2TokenExchangeValidationServiceSettings;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public final class OAuth2TokenExchangeUncheckedSignatureTokenValidationServiceImpl implements OAuth2TokenExchangeTokenValidationService {

    private final Provider<IntegrationLoggerFactory> loggerFactory;

    private final Provider<OAuth2TokenExchangeValidationServiceSettings> settings;

    private final Provider<OAuth2TokenRepresentation> tokenRepresentation;

    private final Provider<TimeProvider> timeProvider;

    /**
     * getLogger creates this on first use and reuses it afterwards. Read it only through
     * getLogger, because it is null until then.
     */
    private ELogger log;

    /**
     * Only stores the four providers. None is called or checked for null here, so a missing
     * dependency shows up on the first validate call that needs it.
     */
    @Inject
    public OAuth2TokenExchangeUncheckedSignatureTokenValidationServiceImpl(Provider<OAuth2TokenExchangeValidationServiceSettings> settings,
            Provider<IntegrationLoggerFactory> loggerFactory,
            Provider<OAuth2TokenRepresentation> tokenRepresentation,
            Provider<TimeProvider> timeProvider) {
        this.settings = settings;
        this.loggerFactory = loggerFactory;
        this.tokenRepresentation = tokenRepresentation;
        this.timeProvider = timeProvider;
    }

    /**
     * The type check comes first, so tokens of unconfigured types are rejected before any parsing.
     * The later guards depend on the token having been parsed successfully.
     */
    @Override
    public Result<OAuth2TokenExchangeValidatedTokenData, OAuth2Error> validate(OAuth2TokenExchangeRawToken token) {
        OAuth2TokenExchangeTokenType tokenType = token.getType();
        if (!isAllowedTokenType(tokenType)) {
            getLogger().info(OAuth2LogTypes.OAUTH2_MESSAGE, String.format("%s token type %s not supported.", StringUtils.capitalize(tokenKind()),
                    LogUtil.logSafeQuote(tokenType.toURI())));
            return Result.failure(OAuth2Error.INVALID_REQUEST);
        }

        SignedOrUnsignedJwtClaims parsedToken = SignedOrUnsignedJwtClaims.signedOrUnsignedJwtClaims(token.getValue());
        if (parsedToken.isEmpty()) {
            // The raw value is logged through the injected token representation rather than
            // directly. The type URI and issuer in the other messages go through
            // LogUtil.logSafeQuote instead.
            getLogger().info(OAuth2LogTypes.OAUTH2_MESSAGE, String.format("Could not parse %s token as signed JWT: %s",
                    tokenKind(), tokenRepresentation.get().apply(token.getValue())));
            return Result.failure(OAuth2Error.INVALID_REQUEST);
        }
        // Validity is judged at the instant supplied by the injected TimeProvider, not by reading
        // the system clock here.
        if (!parsedToken.isValidAt(timeProvider.get().getCurrentInstant())) {
            getLogger().info(OAuth2LogTypes.OAUTH2_MESSAGE, "%s token is either expired or not yet valid."
                    .formatted(StringUtils.capitalize(tokenKind())));
            return Result.failure(OAuth2Error.INVALID_REQUEST);
        }
        // Subject and issuer are only checked for presence at this point. The subject's value is
        // never compared against anything in this class.
        if (parsedToken.getSubject().isEmpty()) {
            getLogger().info(OAuth2LogTypes.OAUTH2_MESSAGE, "%s token does not contain a subject."
                    .formatted(StringUtils.capitalize(tokenKind())));
            return Result.failure(OAuth2Error.INVALID_REQUEST);
        }
        Optional<String> issuerId = parsedToken.getIssuer();
        if (issuerId.isEmpty()) {
            getLogger().info(OAuth2LogTypes.OAUTH2_MESSAGE, "Issuer is missing from %s token.".formatted(tokenKind()));
            return Result.failure(OAuth2Error.INVALID_REQUEST);
        }
        // Presence and allow-listing of the issuer are separate checks, so a missing issuer and a
        // disallowed issuer log different messages. See isAllowedIssuer for how an empty
        // allow-list is treated.
        if (!isAllowedIssuer(issuerId.get())) {
            getLogger().info(OAuth2LogTypes.OAUTH2_MESSAGE, String.format("%s token issuer %s is not configured as an allowed issuer.",
                    StringUtils.capitalize(tokenKind()), LogUtil.logSafeQuote(issuerId.get())));
            return Result.failure(OAuth2Error.INVALID_REQUEST);
        }
        // This is reached only after isEmpty returned false, so it relies on a non-empty parse
        // always carrying a claim set. If it did not, orElseThrow would throw
        // NoSuchElementException instead of returning a failure. The full claim map is passed on,
        // not just the subject and issuer.
        JwtClaimsSet claimsSet = parsedToken.getClaimSet().orElseThrow();
        return Result.result(new OAuth2TokenExchangeValidatedTokenData(claimsSet.claims()));
    }


    /**
     * Tests membership in the configured collection. The settings are fetched from the provider on
     * each call, so the allowed set is whatever the provider returns at that moment.
     */
    private boolean isAllowedTokenType(OAuth2TokenExchangeTokenType tokenUriType) {
        return settings.get().getAllowedTokenTypes().contains(tokenUriType);
    }

    /**
     * Returns the description from settings, which is used only to word log messages. Callers
     * capitalize it when it starts a sentence.
     */
    private String tokenKind() {
        return settings.get().getTokenKind().getDescription();
    }

    /**
     * The factory is fetched only when the first message is logged.
     */
    private ELogger getLogger() {
        if (log == null) {
            log = loggerFactory.get().create(OAuth2TokenExchangeUncheckedSignatureTokenValidationServiceImpl.class);
        }
        return log;
    }

    /**
     * An empty allow-list accepts every issuer. Otherwise the issuer must equal one configured
     * issuer ID exactly, including case. For example, with allowed IDs "a" and "b", issuer "b"
     * passes while "B" and "c" fail; with no IDs configured, "c" passes.
     */
    private boolean isAllowedIssuer(String issuer) {
        return settings.get().getAllowedIssuers().isEmpty()
                || settings.get().getAllowedIssuers().stream().map(OAuth2TokenExchangeTokenIssuerId::getIssuerId).anyMatch(issuer::equals);
    }

    @SuppressFBWarnings(justification = "generated code")
    public static OAuth2TokenExchangeUncheckedSignatureTokenValidationServiceImplBuilder builder() {
        return new OAuth2TokenExchangeUncheckedSignatureTokenValidationServiceImplBuilder();
    }

    /**
     * Provides a fluent alternative to injection. Unset properties stay null and are passed to the
     * constructor as they are. build can be called repeatedly to produce separate instances that
     * share the same providers.
     */
    @SuppressFBWarnings(justification = "generated code")
    public static class OAuth2TokenExchangeUncheckedSignatureTokenValidationServiceImplBuilder {
        @SuppressFBWarnings(justification = "generated code")
        private Provider<OAuth2TokenExchangeValidationServiceSettings> settings;

        @SuppressFBWarnings(justification = "generated code")
        private Provider<IntegrationLoggerFactory> loggerFactory;

        @SuppressFBWarnings(justification = "generated code")
        private Provider<OAuth2TokenRepresentation> tokenRepresentation;

        @SuppressFBWarnings(justification = "generated code")
        private Provider<TimeProvider> timeProvider;

        @SuppressFBWarnings(justification = "generated code")
        OAuth2TokenExchangeUncheckedSignatureTokenValidationServiceImplBuilder() {
        }

        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TokenExchangeUncheckedSignatureTokenValidationServiceImplBuilder settings(Provider<OAuth2TokenExchangeValidationServiceSettings> settings) {
            this.settings = settings;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TokenExchangeUncheckedSignatureTokenValidationServiceImplBuilder loggerFactory(Provider<IntegrationLoggerFactory> loggerFactory) {
            this.loggerFactory = loggerFactory;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TokenExchangeUncheckedSignatureTokenValidationServiceImplBuilder tokenRepresentation(Provider<OAuth2TokenRepresentation> tokenRepresentation) {
            this.tokenRepresentation = tokenRepresentation;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TokenExchangeUncheckedSignatureTokenValidationServiceImplBuilder timeProvider(Provider<TimeProvider> timeProvider) {
            this.timeProvider = timeProvider;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TokenExchangeUncheckedSignatureTokenValidationServiceImpl build() {
            return new OAuth2TokenExchangeUncheckedSignatureTokenValidationServiceImpl(settings, loggerFactory, tokenRepresentation, timeProvider);
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        public String toString() {
            return "OAuth2TokenExchangeUncheckedSignatureTokenValidationServiceImpl.OAuth2TokenExchangeUncheckedSignatureTokenValidationServiceImplBuilder(" +
                    "settings=" + settings + ", " +
                    "loggerFactory=" + loggerFactory + ", " +
                    "tokenRepresentation=" + tokenRepresentation + ", " +
                    "timeProvider=" + timeProvider +
                    ")";
        }
    }
}
