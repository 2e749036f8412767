/*
 * Emits a boolean claim whose value tells whether a string from a configured value provider fully
 * matches a configured regular expression, gated by the optional scope condition. The name,
 * condition, string source and pattern all come from one settings record, resolved through a
 * provider each time it is used.
 */
package com.taldezo.iam.oauth2.domain.model.claims.custom;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.domain.model.claims.BooleanClaim;
import com.taldezo.iam.oauth2.api.domain.model.claims.OAuth2TokenClaimData;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.application.configuration.claims.CustomDynamicBooleanClaimConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Objects;
import java.util.Optional;

@LogicForConfig(CustomDynamicBooleanClaimConfig.class)
public final class CustomDynamicBooleanClaimExtractor implements UserClaimExtractor<BooleanClaim> {

    private final Provider<CustomDynamicBooleanClaimSettings> settings;

    @Inject
    public CustomDynamicBooleanClaimExtractor(final Provider<CustomDynamicBooleanClaimSettings> settings) {
        this.settings = settings;
    }

    @Override
    public Optional<BooleanClaim> extract(final PersistentUser persistentUser,
                                          final OAuth2TokenClaimData tokenClaimData) {
        // The settings provider is consulted for each access here and below, so every read sees
        // whatever the provider currently returns.
        if (settings.get().condition().isPresent() && !settings.get().condition().get().isSatisfied(tokenClaimData.getScopes())) {
            return Optional.empty();
        } else {
            // Once the condition passes a claim is returned, with true or false as its value,
            // rather than being omitted.
            final String providedString = settings.get().stringValueProvider().getValue();
            final boolean value = evaluateBooleanValue(providedString);
            return Optional.of(new BooleanClaim(settings.get().claimName(), value));
        }
    }

    private boolean evaluateBooleanValue(String providedString) {
        // A null string is replaced by an empty one, so the matcher receives no null and a null
        // value counts as true only if the pattern matches the empty string.
        providedString = Objects.requireNonNullElse(providedString, "");
        // matches() requires the whole string to match. For example, the pattern yes gives true
        // for yes but false for yes! and for null.
        return settings.get().validationRegex().matcher(providedString).matches();
    }
}
