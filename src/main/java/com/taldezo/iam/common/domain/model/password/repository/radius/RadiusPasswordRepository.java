/*
 * Supplies a RadiusPassword for a given user identity, fetching the RADIUS configuration and the
 * username value provider from their injected Providers on every call. Each UserPassword therefore
 * reflects what those providers return at the moment it is created.
 */
package com.taldezo.iam.common.domain.model.password.repository.radius;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.application.configuration.password.repository.radius.RadiusPasswordRepositoryConfig;
import com.taldezo.iam.common.domain.model.password.UserPassword;
import com.taldezo.iam.common.domain.model.password.repository.UserPasswordRepository;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

/**
 * Repository for accessing password via RADIUS.
 */
@LogicForConfig(RadiusPasswordRepositoryConfig.class)
public final class RadiusPasswordRepository implements UserPasswordRepository {

    private final Provider<RadiusPasswordRepositoryConfig> config;
    private final Provider<ValueProvider<String>> usernameProvider;

    /**
     * Stores the providers rather than resolved values, and nothing is read from them until
     * getUserPassword runs.
     */
    @Inject
    public RadiusPasswordRepository(
            Provider<RadiusPasswordRepositoryConfig> config,
            Provider<ValueProvider<String>> usernameProvider) {
        this.config = config;
        this.usernameProvider = usernameProvider;
    }

    @Override
    public UserPassword getUserPassword(UserIdentity userIdentity) {
        // Uses the three-argument constructor, so every password created here authenticates
        // through the default RadiusUtilities delegation.
        return new RadiusPassword(
                config.get(),
                userIdentity,
                usernameProvider.get());
    }
}
