/*
 * Holds the config editor's state: the loaded config container, the selected and last validated
 * plugin configurations, the environment selection, validation errors and documentation text.
 * Hand-written accessors wrap nullable references in Optional, and setting a new container resets
 * the selections that depend on it.
 */
package com.taldezo.iam.plugin.configeditor.data;

import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationDictionary;
import com.taldezo.iam.plugin.framework.misc.config.PropertyConfigurationWithPluginConfiguration;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.Setter;

/**
 * Lombok generates a getter for each field and a setter for each non-final one, but skips any
 * method whose name is already written below.
 */
@Getter
@Setter
public class ConfigEditorState {

    private ConfigContainer configContainer;
    private MutablePluginConfiguration selectedConfiguration;

    private MutablePluginConfiguration lastValidatedConfiguration;

    /**
     * Declared before environmentSelection because field initializers run in textual order and the
     * selection is built from this value.
     */
    private final ConfigurationEnvironment instanceEnvironment = Config.getInstanceEnvironment();
    private final EnvironmentSelection environmentSelection = new EnvironmentSelection(instanceEnvironment);
    private boolean validationEnabled = true;
    /**
     * Both error sets start as empty immutable sets instead of null.
     */
    private Set<ConfigurationException> globalErrors = Collections.emptySet();
    private Set<ConfigurationException> errorsOfSelectedPlugin = Collections.emptySet();
    private String docsText;

    public Optional<ConfigContainer> getConfigContainer() {
        return Optional.ofNullable(configContainer);
    }

    /**
     * Clearing the selection and the last validated configuration keeps them from pointing at
     * plugins of the previous container.
     */
    public void setConfigContainer(ConfigContainer configContainer) {
        this.configContainer = configContainer;
        this.selectedConfiguration = null;
        this.lastValidatedConfiguration = null;
    }

    public Optional<MutablePluginConfiguration> getSelectedConfiguration() {
        return Optional.ofNullable(selectedConfiguration);
    }

    public Optional<MutablePluginConfiguration> getLastValidatedConfiguration() {
        return Optional.ofNullable(lastValidatedConfiguration);
    }

    /**
     * Yields an empty stream when no container is set. Otherwise it yields the dictionary's
     * properties for whichever environment environmentSelection holds at call time.
     */
    public Stream<PropertyConfigurationWithPluginConfiguration> getEnvironmentSpecificProperties() {
        return getConfigContainer()
                .stream()
                .map(ConfigContainer::getDictionary)
                .flatMap(d -> d.getEnvironmentSpecificProperties(environmentSelection.getSelectedEnvironment()));
    }

    /**
     * Optional.map turns both a missing container and a null dictionary into an empty set.
     */
    public Set<MutablePluginConfiguration> getAllPluginConfigurations() {
        return getConfigContainer()
                .map(ConfigContainer::getDictionary)
                .map(PluginConfigurationDictionary::getAllPluginConfigurations)
                .orElseGet(Collections::emptySet);
    }
}
