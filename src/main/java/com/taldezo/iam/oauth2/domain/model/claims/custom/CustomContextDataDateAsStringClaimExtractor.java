/*
 * Emits a string claim built from a Date held in the user's context data, when the optional scope
 * condition holds or is absent. The condition is checked first. Then the context-data extractor is
 * asked for a Date value for the user. Only when a value is present is it passed through the
 * configured formatting function and paired with the configured claim name. Every collaborator is
 * resolved through its provider on each call.
 */
package com.taldezo.iam.oauth2.domain.model.claims.custom;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.domain.model.claims.StringClaim;
import com.taldezo.iam.oauth2.api.domain.model.claims.OAuth2TokenClaimData;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.application.configuration.claims.CustomContextDataDateAsStringClaimConfig;
import com.taldezo.iam.oauth2.domain.model.claims.ContextDataClaimValueExtractor;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Date;
import java.util.Optional;
import java.util.function.Function;

@LogicForConfig(CustomContextDataDateAsStringClaimConfig.class)
public final class CustomContextDataDateAsStringClaimExtractor implements UserClaimExtractor<StringClaim> {

    private final Provider<String> claimName;
    private final Provider<Optional<ClaimCondition>> condition;
    private final Provider<ContextDataClaimValueExtractor> contextDataClaimValueExtractor;
    /**
     * Turns the extracted Date into the claim's string value, so the output format depends
     * entirely on the configured function.
     */
    private final Provider<Function<Date, String>> dateFormat;

    @Inject
    public CustomContextDataDateAsStringClaimExtractor(final Provider<String> claimName,
                                                       final Provider<Optional<ClaimCondition>> condition,
                                                       final Provider<ContextDataClaimValueExtractor> contextDataClaimValueExtractor,
                                                       final Provider<Function<Date, String>> dateFormat) {
        this.claimName = claimName;
        this.condition = condition;
        this.contextDataClaimValueExtractor = contextDataClaimValueExtractor;
        this.dateFormat = dateFormat;
    }

    @Override
    public Optional<StringClaim> extract(final PersistentUser persistentUser,
                                         final OAuth2TokenClaimData tokenClaimData) {
        // A failing condition returns empty before any context data is read, and the formatter is
        // not invoked.
        if (condition.get().isPresent() && !condition.get().get().isSatisfied(tokenClaimData.getScopes())) {
            return Optional.empty();
        } else {
            // The Date class is passed so that the extractor returns a value of that type. An
            // empty extraction yields no claim, and the name and formatter providers are read only
            // when a value is present.
            return contextDataClaimValueExtractor.get().extract(persistentUser, Date.class)
                    .map(value -> new StringClaim(claimName.get(), dateFormat.get().apply(value)));
        }
    }

    /**
     * Optional.of throws on a null name, so this accessor never returns an empty Optional.
     */
    public Optional<String> claimName() {
        return Optional.of(this.claimName.get());
    }
}
