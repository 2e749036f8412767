/*
 * Checks one dependency between two properties of a plugin configuration: when a last-selection
 * repository is set, a step ID must be set too. The single static method reads both effective
 * values through the plugin value reader for the given environment and context. It raises a
 * property configuration error naming stepId when the rule is broken.
 */
package com.taldezo.iam.flow.shared.application.configuration.selection;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;

public final class SelectionStepLastSelectionValidator {

    /**
     * Throwing here blocks instantiation even through reflection, because the class holds only a
     * static check.
     */
    private SelectionStepLastSelectionValidator() {
        throw new AssertionError();
    }

    public static void validateStepIdConfiguredIfLastSelectionUsed(PluginConfiguration config,
                                                                   ConfigurationEnvironment env, ConfigurationContext context)
        throws ConfigurationException {
        PluginConfiguration lastSelectionRepoConfig = PluginPropertyValueReader
            .effectivePluginPropertyValue(config, "lastSelectionRepository", env, context);
        // A null effective value counts as not configured, so without a repository the step ID is
        // never read.
        if (lastSelectionRepoConfig != null) {
            PluginConfiguration stepIdConfig = PluginPropertyValueReader
                .effectivePluginPropertyValue(config, "stepId", env, context);
            if (stepIdConfig == null) {
                throw new PropertyConfigurationException(config, env, context,
                    "If a Last Selection Repository is configured, a Step ID is mandatory. ",
                    new String[]{"stepId"});
            }
        }
    }

}
