/*
 * Emits a string claim whose value comes from an injected value provider. The name, the condition
 * and the provider are each injected separately rather than through a shared settings record.
 * extract checks the optional scope condition, then asks the provider for a value; a null value
 * yields no claim.
 */
package com.taldezo.iam.oauth2.domain.model.claims.custom;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.domain.model.claims.StringClaim;
import com.taldezo.iam.oauth2.api.domain.model.claims.OAuth2TokenClaimData;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.application.configuration.claims.CustomStringValueProviderClaimConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/**
 * Provides a user claim with a string value from a value provider.
 */
@LogicForConfig(CustomStringValueProviderClaimConfig.class)
public final class CustomStringValueProviderExtractor implements UserClaimExtractor<StringClaim> {

    /**
     * Each dependency is held as a provider and resolved inside the call, so all three are looked
     * up per extraction.
     */
    private final Provider<String> claimName;
    private final Provider<Optional<ClaimCondition>> condition;
    private final Provider<ValueProvider<String>> valueProvider;

    @Inject
    public CustomStringValueProviderExtractor(Provider<String> claimName,
                                              Provider<Optional<ClaimCondition>> condition,
                                              Provider<ValueProvider<String>> valueProvider) {
        this.claimName = claimName;
        this.condition = condition;
        this.valueProvider = valueProvider;
    }

    @Override
    public Optional<StringClaim> extract(PersistentUser persistentUser, OAuth2TokenClaimData tokenClaimData) {
        if (condition.get().isPresent() && !condition.get().get().isSatisfied(tokenClaimData.getScopes())) {
            return Optional.empty();
        }
        // ofNullable turns a null from getValue into an empty result. Unlike the format-based
        // extractor, an empty or blank string is not filtered and is still emitted as a claim.
        return Optional.ofNullable(valueProvider.get().getValue())
                .map(value -> new StringClaim(claimName.get(), value));
    }

    public Optional<String> claimName() {
        return Optional.of(claimName.get());
    }
}
