package com.taldezo.iam.plugin.configeditor.data;

import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;

import lombok.Getter;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * A configuration environment selected by the user with the environment-chooser on the menu bar. The default selection
 * is Common.
 */
public final class EnvironmentSelection {

    /**
     * In a HashSet, notification order is unspecified and a listener added twice is notified once.
     * Listeners are never removed.
     */
    private final Set<EnvironmentSelectionChangeListener> listeners = new HashSet<>();
    private final ConfigurationEnvironment instanceEnvironment;
    @Getter
    private ConfigurationEnvironment selectedEnvironment;

    /**
     * The TreeSet keeps the environments sorted and requires ConfigurationEnvironment to be
     * comparable.
     */
    private final Set<ConfigurationEnvironment> nonCommonEnvironmentsFromConfig = new TreeSet<>();

    public EnvironmentSelection(ConfigurationEnvironment instanceEnvironment) {
        this.instanceEnvironment = instanceEnvironment;
        selectedEnvironment = ConfigurationEnvironment.common();
    }

    /**
     * @return true if the selection should be enabled, i.e. there is at least one environment that is not common.
     */
    public boolean isEnabled() {
        // Enabled when the instance runs in a non-common environment or the configuration names at
        // least one non-common environment.
        return !instanceEnvironment.isCommonEnvironment() || !nonCommonEnvironmentsFromConfig.isEmpty();
    }


    /**
     * Resets the selection to the common environment.
     *
     * @param environmentsFromConfig all environments that are available for __all__ plugin configurations.
     */
    public void init(Set<ConfigurationEnvironment> environmentsFromConfig) {
        // init always notifies listeners, even when the selection was already common.
        selectedEnvironment = ConfigurationEnvironment.common();
        nonCommonEnvironmentsFromConfig.clear();

        environmentsFromConfig.stream()
                .filter(env -> !env.isCommonEnvironment())
                .forEach(nonCommonEnvironmentsFromConfig::add);

        notifyListeners();
    }

    /**
     * @return the non-common environments from the configuration together with the instance environment and the
     * common environment.
     */
    public Set<ConfigurationEnvironment> getInitialEnvironments() {
        // The set removes duplicates when the instance environment also appears in the
        // configuration.
        var environments = new TreeSet<>(nonCommonEnvironmentsFromConfig);
        // the instance environment is always present
        environments.add(instanceEnvironment);
        // the common environment is always present
        environments.add(ConfigurationEnvironment.common());
        return environments;
    }

    /**
     * Listeners are notified only if the selection has changed.
     *
     * @param to the selected configuration environment that will be rendered in the config editor gui.
     */
    public void setSelectedEnvironment(ConfigurationEnvironment to) {
        // Setting an equal environment leaves listeners untouched.
        if (!selectedEnvironment.equals(to)) {
            selectedEnvironment = to;
            notifyListeners();
        }
    }

    private void notifyListeners() {
        for (EnvironmentSelectionChangeListener listener : listeners) {
            listener.environmentSelectionChanged(this);
        }
    }

    public void addListener(EnvironmentSelectionChangeListener listener) {
        listeners.add(listener);
    }

}
