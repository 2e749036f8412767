/*
 * Exposes, per request, the group list of the user self-information config. It reads the
 * Optional<UserSelfInformationConfig> that UserSelfInformationModule exposes.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.prot;

import com.taldezo.iam.login.rest.application.configuration.UserSelfInformationConfig;
import com.taldezo.iam.login.rest.application.configuration.UserSelfInformationGroupConfig;
import com.google.common.collect.Lists;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.List;
import java.util.Optional;

public class UserSelfInformationGroupModule extends PrivateModule {

    @Exposed
    @Provides
    @RequestScoped
    List<UserSelfInformationGroupConfig> provideGroupSettings(Optional<UserSelfInformationConfig> config) {
        // When the config is absent, the method returns a new empty mutable list instead of
        // failing, so callers can iterate over the result without checking for it.
        if (config.isEmpty()) {
            return Lists.newArrayList();
        }
        return config.get().getGroupSettings();
    }

    @Override
    protected void configure() {
    }
}
