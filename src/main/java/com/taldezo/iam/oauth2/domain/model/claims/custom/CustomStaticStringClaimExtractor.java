/*
 * Produces a string claim whose name and value both come from injected settings, without reading
 * any data from the user. extract checks the optional scope condition first and returns nothing
 * when it fails; otherwise it wraps the configured value in a claim. claimName reports the same
 * configured name.
 */
package com.taldezo.iam.oauth2.domain.model.claims.custom;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.domain.model.claims.StringClaim;
import com.taldezo.iam.oauth2.api.domain.model.claims.OAuth2TokenClaimData;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.application.configuration.claims.CustomStaticStringClaimConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/**
 * Extracts a fixed string value in a given claim
 */
@LogicForConfig(CustomStaticStringClaimConfig.class)
public final class CustomStaticStringClaimExtractor implements UserClaimExtractor<StringClaim> {

    private final Provider<CustomStringClaimSettings> settings;

    @Inject
    public CustomStaticStringClaimExtractor(Provider<CustomStringClaimSettings> settings) {
        this.settings = settings;
    }

    @Override
    public Optional<StringClaim> extract(PersistentUser persistentUser, OAuth2TokenClaimData tokenClaimData) {
        // Settings are read through the provider inside each call rather than stored, so the
        // condition, name and value are looked up at extraction time. With no condition
        // configured, the claim is always returned.
        if (settings.get().condition().isPresent()
                && !settings.get().condition().get().isSatisfied(tokenClaimData.getScopes())) {
            return Optional.empty();
        }
        return Optional.of(new StringClaim(settings.get().claimName(), settings.get().value()));
    }

    public Optional<String> claimName() {
        return Optional.of(settings.get().claimName());
    }
}
