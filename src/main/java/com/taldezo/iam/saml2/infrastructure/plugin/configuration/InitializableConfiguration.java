/*
 * Base for component configurations whose subclasses fill the shared configMap in
 * initializeConfiguration. initialize runs that hook while holding the instance lock.
 * refreshConfig replaces the map with an empty one, initializes again, and then sends every
 * registered listener an update event naming the component.
 */
package com.taldezo.iam.saml2.infrastructure.plugin.configuration;

import com.sun.identity.plugin.configuration.ConfigurationException;
import com.sun.identity.plugin.configuration.ConfigurationListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public abstract class InitializableConfiguration {
    private final String componentName;
    private final Set<ConfigurationListener> configListeners = new HashSet<>();
    private Map<String, Object> configMap = new HashMap<>();
    private boolean initialized;

    protected abstract void initializeConfiguration() throws ConfigurationException;

    public final synchronized void initialize() throws ConfigurationException {
        initializeConfiguration();
        // Set only when the hook returns without throwing.
        initialized = true;
    }

    public void refreshConfig() throws ConfigurationException {
        // A fresh map lets subclasses that reject existing keys load their entries again.
        configMap = new HashMap<>();
        initialize();
        configListeners.forEach(l -> l.configChanged(new ConfigurationUpdatedEvent(componentName)));
    }

    public String addListener(ConfigurationListener listener) {
        configListeners.add(listener);
        return String.valueOf(listener.hashCode());
    }
}
