/*
 * Extends the federation library's ConfigurationInstance, so implementations supply the reads and
 * refreshConfig. The write and listener-removal operations default to throwing
 * UnsupportedOperationException, which makes every instance read-only unless an implementation
 * overrides them.
 */
package com.taldezo.iam.openfedlib.saml2.configuration;

import com.sun.identity.plugin.configuration.ConfigurationException;
import com.sun.identity.plugin.configuration.ConfigurationInstance;

import java.util.Map;
import java.util.Set;

/**
 * A read-only federation library configuration whose data can be reloaded.
 */
public interface RefreshableConfigurationInstance extends ConfigurationInstance {

    /**
     * Reloads the configuration data.
     */
    void refreshConfig() throws ConfigurationException;

    @Override
    default void setConfiguration(String realm, String configName, Map avPairs) {
        // The failure is an unchecked exception, so callers that only catch ConfigurationException
        // will not handle it.
        throw new UnsupportedOperationException("The configuration is read-only");
    }

    @Override
    default void createConfiguration(String realm, String configName, Map avPairs) {
        throw new UnsupportedOperationException("The configuration is read-only");
    }

    @Override
    default void deleteConfiguration(String realm, String configName, Set attributes) {
        throw new UnsupportedOperationException("The configuration is read-only");
    }

    @Override
    default void removeListener(String listenerID) {
        throw new UnsupportedOperationException("Listeners cannot be removed");
    }
}
