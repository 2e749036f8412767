/*
 * Tells whether the current user owns a Vasco token by asking a token verifier built from the
 * configured token data provider, passing the user's name as the lookup key.
 */
package com.taldezo.iam.flow.shared.domain.model.condition;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.core.misc.impl.tokenverifier.vasco.VascoTokenVerifier;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.shared.application.configuration.condition.VascoOtpCredentialConditionConfig;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

/**
 * This condition checks if the user has a Vasco token, using a {@link VascoTokenVerifier} built with the configured
 * token data provider.
 */
@LogicForConfig(VascoOtpCredentialConditionConfig.class)
public class VascoOtpCredentialCondition implements FlowCondition {

    private final Provider<User> user;
    private final VascoOtpCredentialConditionConfig config;

    @Inject
    public VascoOtpCredentialCondition(Provider<User> user, VascoOtpCredentialConditionConfig config) {
        this.user = user;
        this.config = config;
    }

    @Override
    public boolean isFulfilled() {
        // A new verifier is built on every check, and the user is read from the provider at that
        // moment.
        return vascoTokenVerifier().hasToken(user().getName());
    }

    /**
     * The builder is obtained for the verifier's builder type, and only the token data provider
     * from the configuration is set on it before build.
     */
    private VascoTokenVerifier vascoTokenVerifier() {
        return PluginPropertyBuilderInitializer.pluginBuilder(VascoTokenVerifier.VascoTokenVerifierBuilder.class)
                .tokenDataProvider(config.getTokenDataProvider()).build();
    }

    private User user() {
        return user.get();
    }

    @Override
    public String displayName() {
        return "Has Vasco OTP Token";
    }
}
