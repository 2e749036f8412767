package com.taldezo.iam.plugin.framework.application.service.license;

import com.taldezo.iam.license.application.service.management.SystemLicenseManager;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Interface declaring additional functionality for plugin-specific license checks of the license base {@link SystemLicenseManager}.
 */
public interface LicenseManager extends SystemLicenseManager {
  /**
   * Checks if the (sub)tree of plug-ins specified within the configuration context is licensed.
   *
   * @param pluginConfig  plug-in config holding all plug-ins
   * @param env           used environment
   * @param configContext defines which plug-in tree is checked
   * @return list of errors of unlicensed elements within the specified context
   */
  List<ConfigurationException> getConfigLicenseViolations(PluginConfiguration pluginConfig, ConfigurationEnvironment env,
                                                          ConfigurationContext configContext);

  /**
   * Checks if a collection of plug-in trees specified by the configuration contexts and all sub-/referenced-plug-ins of these trees
   * are licensed.
   *
   * @param pluginConfig   plug-in config holding all plug-ins
   * @param env            used environment
   * @param configContexts configuration contexts
   * @return list of errors of unlicensed elements within the specified contexts
   */
  List<ConfigurationException> getConfigLicenseViolationsRecursive(PluginConfiguration pluginConfig,
                                                                   ConfigurationEnvironment env,
                                                                   Collection<ConfigurationContext> configContexts);

  /**
   * Returns {@code true} if the respective plugin class is licensed.
   *
   * @param pluginClassName plugin class name to check if it is licensed
   */
  boolean isPluginClassLicensed(String pluginClassName);

  /**
   * Returns {@code true} if the respective property is licensed.
   *
   * @param pluginClassName plugin class name on which the property of interest is defined
   * @param propertyName    property name to check if it is licensed
   */
  boolean isPropertyLicensed(String pluginClassName, String propertyName);

  /**
   * Returns the set of module identifiers required to license the respective plugin class.
   *
   * @param pluginClassName plugin class name to fetch the required module licenses for
   */
  Set<String> getRequiredTagsForPluginClass(String pluginClassName);

  /**
   * Returns the set of module identifiers required to license the respective property.
   *
   * @param pluginClassName plugin class name on which the property of interest is defined
   * @param propertyName    property name to fetch the required module licenses for
   */
  Set<String> getRequiredTagsForProperty(String pluginClassName, String propertyName);

  /**
   * Checks if the plugins used within the application configuration are part of the active license.
   * <p>
   * If some plugin reference in the application configuration does not match the active license, a detailed error message
   * with the list of unlicensed plugin references will be logged and an {@link InitializeException} thrown.
   *
   * @param applicationConfiguration the application configuration to be used for initialization
   * @param env                      the environment for which plugin properties have to be resolved
   * @throws InitializeException if any unlicensed plugins or properties were found
   */
  void checkIfApplicationConfigIsLicensed(PluginConfiguration applicationConfiguration,
                                          ConfigurationEnvironment env) throws InitializeException;
}
