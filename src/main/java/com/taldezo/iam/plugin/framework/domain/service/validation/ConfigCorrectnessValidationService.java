/*
 * Defines the check that validates a new plugin configuration dictionary for a given environment
 * and configuration environment. Each problem found is returned as a ConfigurationException in the
 * resulting list.
 */
package com.taldezo.iam.plugin.framework.domain.service.validation;

import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationDictionary;

import java.util.List;

/**
 * Service responsible for validating the correctness of a configuration.
 */
public interface ConfigCorrectnessValidationService {

    List<ConfigurationException> validate(PluginConfigurationDictionary newConfig, 
                                          Environment environment, 
                                          ConfigurationEnvironment configEnv);

}
