/*
 * Builds the settings for the user-roles-changed subscribed event from its config and exposes
 * them. configure adds no further bindings.
 */
package com.taldezo.iam.admin.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.application.configuration.event.UserRolesChangedSubscribedEventConfig;
import com.taldezo.iam.common.domain.model.event.UserRolesChangedSubscribedEvent;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(UserRolesChangedSubscribedEventConfig.class)
public final class UserRolesChangedEventModule extends PrivateModule {

    @Provides
    @Exposed
    UserRolesChangedSubscribedEvent.UserRolesChangedSubscribedEventSettings provideSettings(UserRolesChangedSubscribedEventConfig config) {
        // The argument order is role pattern, then the added-roles flag, then the removed-roles
        // flag. Swapping the two booleans would reverse which kind of role change is handled.
        return new UserRolesChangedSubscribedEvent.UserRolesChangedSubscribedEventSettings(config.getRolePattern(), config.isHandleAddedRoles(),
                config.isHandleRemovedRoles());
    }

    @Override
    protected void configure() {
    }
}
