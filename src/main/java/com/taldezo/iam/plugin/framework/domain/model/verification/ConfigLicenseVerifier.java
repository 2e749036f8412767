package com.taldezo.iam.plugin.framework.domain.model.verification;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;

import java.util.List;

/**
 * Violations are returned rather than thrown, so a caller can report every licensing problem of a
 * configuration at once. An empty list means nothing was found.
 */
public interface ConfigLicenseVerifier {

    /**
     * Inspects the configuration tree and reports all invalid plugin configurations as license violation
     * exceptions and includes those warnings to the returned list.
     * 
     * @param rootPluginConfig the config tree to go through
     * @param env              the configuration environment
     * @return empty list if no licensing issues were found, list of license violation exceptions otherwise
     */
    List<ConfigurationException> getPluginConfigLicenseViolationsRecursive(PluginConfiguration rootPluginConfig , ConfigurationEnvironment env, ConfigurationContext configContext);

    /**
     * Inspects the given plugin configuration for any licensing issues.
     * 
     * @param pluginConfig the plugin configuration to inspect
     * @param env          the configuration environment
     * @return empty list if no licensing issues were found, list of license violation exceptions otherwise
     */
    List<ConfigurationException> getPluginConfigLicenseViolations(PluginConfiguration pluginConfig,
                                                                  ConfigurationEnvironment env, ConfigurationContext configContext);

}
