/*
 * Exposes the parts of a custom claim-set claim taken from its configuration: the claim name, an
 * optional condition, and the list of nested claim extractors. Each nested claim configuration is
 * turned into its runtime logic through the plugin config-to-logic mapping. The three providers
 * are unscoped and read the injected configuration on each injection.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.application.configuration.claims.CustomClaimSetClaimConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.List;
import java.util.Optional;

@ModuleForConfig(CustomClaimSetClaimConfig.class)
public final class CustomClaimSetClaimExtractorModule extends PrivateModule
{
    @Exposed
    @Provides
    String provideClaimName(CustomClaimSetClaimConfig customClaimSetClaimConfig)
    {
        return customClaimSetClaimConfig.getClaimName();
    }

    @Exposed
    @Provides
    Optional<ClaimCondition> provideClaimCondition(CustomClaimSetClaimConfig customClaimSetClaimConfig)
    {
        return customClaimSetClaimConfig.getClaimCondition();
    }

    @Exposed
    @Provides
    List<UserClaimExtractor<?>> provideUserClaimExtractors(PluginConfigToLogic configToLogic,
        CustomClaimSetClaimConfig customClaimSetClaimConfig)
    {
        // Keeps the configured order and returns an unmodifiable list from toList; an empty claim
        // list gives an empty list. The type witness fixes the element type to
        // UserClaimExtractor<?>, so the stream matches the declared return type.
        return customClaimSetClaimConfig.getCustomClaims()
            .stream()
            .<UserClaimExtractor<?>>map(it -> configToLogic.getLogic(it))
            .toList();
    }

    @Override
    protected void configure()
    {
    }
}
