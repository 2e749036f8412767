/*
 * Supplies BulkTokenMigrationSettings, but only when users are configured and bulk changes are
 * allowed. The settings combine the multiple-next-methods flag with the set of all possible next
 * authentication methods, taken from AuthenticationMethodService.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.configuration.users.UsersConfiguration;
import com.taldezo.iam.admin.application.service.authmethod.AuthenticationMethodService;
import com.taldezo.iam.admin.application.service.user.bulkchanges.token.BulkTokenMigrationSettings;
import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.HashSet;
import java.util.Optional;

public class BulkTokenMigrationSettingsModule extends PrivateModule {

    @Provides
    @Exposed
    BulkTokenMigrationSettings settings(
        Optional<UsersConfiguration> usersConfiguration,
        AuthenticationMethodService authMethodService
    ) {
        // The returned value is ignored; the check only has to pass, so that the later get() calls
        // cannot hit an empty Optional.
        ServiceConfigurationException.checkPresent(usersConfiguration, "users not configured");
        // Disabled bulk changes fail the provision itself, so any code injecting these settings
        // cannot obtain them.
        ServiceConfigurationException.checkTrue(usersConfiguration.get().isAllowBulkChanges(), "Bulk changes are disabled");
        // Copying into a HashSet drops duplicate next methods and leaves their order undefined.
        return new BulkTokenMigrationSettings(
            usersConfiguration.get().isEnableMultipleNextAuthMethods(),
            new HashSet<>(authMethodService.getAllPossibleNextAuthMethods()));
    }

    @Override
    protected void configure() {}
}
