/*
 * Looks up an Optional global plugin description by reference id for an environment, and tells
 * whether a configuration is global in an environment.
 */
package com.taldezo.iam.plugin.framework.misc.config;

import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;

import java.util.Optional;

public interface GlobalConfigurationAccessor {

    Optional<PluginConfigurationDictionary.GlobalDescription> getGlobalPluginDescription(String globalReferenceId, ConfigurationEnvironment env);

    boolean isGlobalConfig(PluginConfiguration configuration, ConfigurationEnvironment env);
}
