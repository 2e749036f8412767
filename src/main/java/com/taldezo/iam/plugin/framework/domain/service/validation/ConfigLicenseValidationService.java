/*
 * Defines the check of a new plugin configuration dictionary against the license at a given path.
 * Findings are reported as a list of ConfigurationException.
 */
package com.taldezo.iam.plugin.framework.domain.service.validation;

import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationDictionary;

import java.nio.file.Path;
import java.util.List;

public interface ConfigLicenseValidationService {
    List<ConfigurationException> validate(PluginConfigurationDictionary newConfig, Path licensePath, ConfigurationEnvironment configEnv);
}
