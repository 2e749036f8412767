/*
 * Exposes the lock reason Pattern from a UserLockedSubscribedEventConfig, and @ModuleForConfig
 * ties the module to that config.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.application.configuration.event.UserLockedSubscribedEventConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.regex.Pattern;

@ModuleForConfig(UserLockedSubscribedEventConfig.class)
public final class UserLockedEventModule extends PrivateModule {

    @Provides
    @Exposed
    Pattern provideReasonFilter(UserLockedSubscribedEventConfig config) {
        // The Pattern is returned as the config gives it, with no change and no null check.
        return config.getLockReason();
    }

    @Override
    protected void configure() {
        // empty
    }

}
