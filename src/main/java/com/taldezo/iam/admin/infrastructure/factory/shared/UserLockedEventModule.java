/*
 * Exposes the lock reason pattern from UserLockedSubscribedEventConfig as an unqualified Pattern
 * binding. That pattern is the only binding of this private module.
 */
package com.taldezo.iam.admin.infrastructure.factory.shared;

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
        // The provider is named as a reason filter but returns the config's lock reason pattern as
        // it is.
        return config.getLockReason();
    }

    @Override
    protected void configure() {
    }
}
