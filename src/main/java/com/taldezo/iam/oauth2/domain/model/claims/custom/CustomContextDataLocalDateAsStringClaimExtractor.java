/*
 * Emits a string claim built from a LocalDate held in the user's context data, when the optional
 * scope condition holds or is absent. The scope check runs first. The context-data extractor is
 * then asked for a LocalDate for the user, and a present value is formatted by the configured
 * function and named with the configured claim name. All inputs are resolved through providers at
 * call time, so a change in a provider's result is seen on the next extract.
 */
package com.taldezo.iam.oauth2.domain.model.claims.custom;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.domain.model.claims.StringClaim;
import com.taldezo.iam.oauth2.api.domain.model.claims.OAuth2TokenClaimData;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.application.configuration.claims.CustomContextDataLocalDateAsStringClaimConfig;
import com.taldezo.iam.oauth2.domain.model.claims.ContextDataClaimValueExtractor;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.LocalDate;
import java.util.Optional;
import java.util.function.Function;

@LogicForConfig(CustomContextDataLocalDateAsStringClaimConfig.class)
public final class CustomContextDataLocalDateAsStringClaimExtractor implements UserClaimExtractor<StringClaim> {

    private final Provider<String> claimName;
    private final Provider<Optional<ClaimCondition>> condition;
    private final Provider<ContextDataClaimValueExtractor> contextDataClaimValueExtractor;
    /**
     * Maps the extracted LocalDate to the claim's string, so the output format is decided by
     * whatever function is configured.
     */
    private final Provider<Function<LocalDate, String>> dateFormatter;

    @Inject
    public CustomContextDataLocalDateAsStringClaimExtractor(final Provider<String> claimName,
                                                            final Provider<Optional<ClaimCondition>> condition,
                                                            final Provider<ContextDataClaimValueExtractor> contextDataClaimValueExtractor,
                                                            final Provider<Function<LocalDate, String>> dateFormatter) {
        this.claimName = claimName;
        this.condition = condition;
        this.contextDataClaimValueExtractor = contextDataClaimValueExtractor;
        this.dateFormatter = dateFormatter;
    }

    @Override
    public Optional<StringClaim> extract(final PersistentUser persistentUser,
                                         final OAuth2TokenClaimData tokenClaimData) {
        // When a condition is configured and the scopes fail it, no context data is read and no
        // formatting happens.
        if (condition.get().isPresent() && !condition.get().get().isSatisfied(tokenClaimData.getScopes())) {
            return Optional.empty();
        } else {
            // Requests the value as LocalDate. If the user has no such value, the Optional stays
            // empty and no claim is produced.
            return contextDataClaimValueExtractor.get().extract(persistentUser, LocalDate.class)
                    .map(value -> new StringClaim(claimName.get(), dateFormatter.get().apply(value)));
        }
    }

    /**
     * Optional.of throws on a null name, so this accessor never returns an empty Optional.
     */
    public Optional<String> claimName() {
        return Optional.of(this.claimName.get());
    }
}
