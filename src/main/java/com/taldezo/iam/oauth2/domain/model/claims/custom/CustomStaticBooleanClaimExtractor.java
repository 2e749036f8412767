/*
 * Emits a boolean claim with a fixed, configured value, when the optional scope condition holds or
 * is absent. The name, condition and value all come from one settings record, which is fetched
 * through a provider on each access.
 */
package com.taldezo.iam.oauth2.domain.model.claims.custom;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.domain.model.claims.BooleanClaim;
import com.taldezo.iam.oauth2.api.domain.model.claims.OAuth2TokenClaimData;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.application.configuration.claims.CustomStaticBooleanClaimConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

@LogicForConfig(CustomStaticBooleanClaimConfig.class)
public final class CustomStaticBooleanClaimExtractor implements UserClaimExtractor<BooleanClaim> {

    private final Provider<CustomStaticBooleanClaimSettings> settings;

    @Inject
    public CustomStaticBooleanClaimExtractor(final Provider<CustomStaticBooleanClaimSettings> settings) {
        this.settings = settings;
    }

    @Override
    public Optional<BooleanClaim> extract(final PersistentUser persistentUser,
                                          final OAuth2TokenClaimData tokenClaimData) {
        // A configured condition failed by the token's scopes yields no claim. Otherwise, the
        // configured value is returned as is.
        if (settings.get().condition().isPresent() && !settings.get().condition().get().isSatisfied(tokenClaimData.getScopes())) {
            return Optional.empty();
        } else {
            // The value comes straight from the settings, independent of the user and the token
            // data.
            return Optional.of(new BooleanClaim(settings.get().claimName(), settings.get().value()));
        }
    }

    /**
     * Optional.of throws on a null name, so this accessor never returns an empty Optional.
     */
    public Optional<String> claimName() {
        return Optional.of(settings.get().claimName());
    }
}
