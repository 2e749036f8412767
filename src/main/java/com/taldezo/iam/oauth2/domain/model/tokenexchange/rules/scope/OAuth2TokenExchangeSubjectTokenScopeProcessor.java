/*
 * Copies scope values from the validated subject token's scope claim into the granted scopes,
 * optionally filtered by configured regular expressions. process decides how to read the claim. A
 * space-separated string is split by the Nimbus Scope parser, and a collection is accepted only if
 * every element is a String; anything else is logged and ignored. Both readable forms go through
 * addConformingScopeValues, which rejects the whole claim if one value is not a permitted scope
 * name. Otherwise it keeps the values that pass isAllowed and returns a new union set. When
 * nothing is added because the claim is missing or unreadable, the caller's own set instance is
 * returned.
 */
package com.taldezo.iam.oauth2.domain.model.tokenexchange.rules.scope;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeGrantRequest;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt.OAuth2TokenExchangeValidatedTokenData;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.scope.OAuth2TokenExchangeSubjectTokenScopeProcessorConfig;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.logger.IntegrationLoggerFactory;
import com.nimbusds.oauth2.sdk.Scope;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Copies scopes from the subject token's {@code scope} claim to the granted scope.
 * <p>
 * Ignores malformed scope claim values (logged at INFO). If patterns are configured, only scope values
 * matching one of them are added; skipped values are logged at DEBUG.
 */
@LogicForConfig(OAuth2TokenExchangeSubjectTokenScopeProcessorConfig.class)
public final class OAuth2TokenExchangeSubjectTokenScopeProcessor implements OAuth2TokenExchangeScopeProcessor {

    private final Provider<IntegrationLoggerFactory> loggerFactory;
    private final OAuth2TokenExchangeSubjectTokenScopeProcessorConfig config;

    @Inject
    public OAuth2TokenExchangeSubjectTokenScopeProcessor(Provider<IntegrationLoggerFactory> loggerFactory,
                                                         OAuth2TokenExchangeSubjectTokenScopeProcessorConfig config) {
        this.loggerFactory = loggerFactory;
        this.config = config;
    }

    @Override
    public Set<OAuth2Scope> process(Set<OAuth2Scope> grantedScopes, OAuth2TokenExchangeGrantRequest grantRequest,
                                    OAuth2TokenExchangeValidatedTokenData subjectTokenData, OAuth2Client client) {
        // A missing scope key and a key mapped to null are treated alike and leave the granted
        // scopes unchanged.
        Optional<Object> scopeClaimValue = Optional.ofNullable(subjectTokenData.data().get("scope"));

        if (scopeClaimValue.isEmpty()) {
            return grantedScopes;
        }

        if (scopeClaimValue.get() instanceof String) {
            List<String> scopeValues = valuesFromSpaceSeparatedArray((String) scopeClaimValue.get());
            return addConformingScopeValues(grantedScopes, scopeValues);
        }

        if (scopeClaimValue.get() instanceof Collection<?>) {
            Collection<?> values = (Collection<?>) scopeClaimValue.get();
            // An empty collection passes allMatch, so it reaches addConformingScopeValues and adds
            // nothing. A list such as [read, 5] falls through to the info log below.
            if (values.stream().allMatch(String.class::isInstance)) {
                List<String> scopeValues = values.stream().map(String.class::cast).toList();
                return addConformingScopeValues(grantedScopes, scopeValues);
            }
        }

        getLogger().info("Ignoring subject token scope claim value: it is neither a " +
                "string nor an array of strings.");
        return grantedScopes;
    }

    private Set<OAuth2Scope> addConformingScopeValues(Set<OAuth2Scope> grantedScopes, List<String> rawScopeValues) {
        // The check is all-or-nothing: if any single value fails OAuth2Scope.isAllowedScopeName,
        // the whole claim is dropped rather than just that value.
        if (!rawScopeValues.stream().allMatch(OAuth2Scope::isAllowedScopeName)) {
            getLogger().info("Ignoring non-RFC-conforming subject token scope claim value.");
            return grantedScopes;
        }

        // Pattern filtering runs on the raw strings before conversion to OAuth2Scope, so each
        // rejected value is logged on its own at DEBUG.
        Set<OAuth2Scope> addedScopes = rawScopeValues.stream()
                .filter(this::isAllowed)
                .map(OAuth2Scope::of)
                .collect(Collectors.toSet());

        return Stream.concat(grantedScopes.stream(), addedScopes.stream())
                .collect(Collectors.toSet());
    }

    private static List<String> valuesFromSpaceSeparatedArray(String spaceSeparatedArray) {
        return Scope.parse(spaceSeparatedArray).toStringList();
    }

    private boolean isAllowed(String scopeValue) {
        // Patterns must match the whole value. With pattern api:.* the claim "api:read profile"
        // keeps api:read and logs profile as ignored.
        if (!config.getPatterns().isEmpty() && !matchesAnyPattern(scopeValue)) {
            getLogger().debug(String.format("Ignoring scope claim value %s: it does not match any of the " +
                    "configured patterns.", LogUtil.logSafeQuote(scopeValue)));
            return false;
        }

        return true;
    }

    private boolean matchesAnyPattern(String scopeValue) {
        return config.getPatterns().stream().anyMatch(p -> p.matcher(scopeValue).matches());
    }

    private ELogger getLogger() {
        // The logger factory is resolved through the Provider on each log call instead of being
        // held.
        return loggerFactory.get().create(OAuth2TokenExchangeSubjectTokenScopeProcessor.class);
    }
}
