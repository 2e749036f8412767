/*
 * Stateless helper that checks whether a configured plugin class implements the required store
 * interfaces.
 */
package com.taldezo.iam.core.application.configuration.store.user;

import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.InitializeException;

/**
 * User store validation logic for plugin configurations.
 */
public class UserStoreValidations {

    private UserStoreValidations() {}

    public static UserStoreValidations get() {
        return new UserStoreValidations();
    }

    /**
     * Returns false at the first interface the plugin class is not assignable to, and true
     * otherwise, including when no interfaces are given. For example,
     * UserPersisterBasedUserStoreProvider checked against DeletingUserStoreProvider gives false.
     */
    public boolean ensureStoreApi(PluginConfiguration config, Class<?>... expectedInterfaces) throws InitializeException {
        Class<?> pluginClass = config.getPluginClass();
        for (Class<?> expectedInterface : expectedInterfaces) {
            if (!expectedInterface.isAssignableFrom(pluginClass)) {
                return false;
            }
        }
        return true;
    }
}
