/*
 * Checks the config roots of a plugin configuration dictionary against a license file and returns
 * the license violations found. validate logs when the requested environment has no dedicated
 * properties. It then iterates the roots chosen by getRootsToValidate, asking a
 * DefaultPluginConfigLicenseManager for the recursive violations of each root across all
 * configuration contexts of the dictionary. Violations are gathered into an insertion-ordered set,
 * logged once as a warning and returned as an immutable list. The loggingEnabled flag fixed at
 * construction controls all output.
 */
package com.taldezo.iam.plugin.framework.infrastructure.service.validation;

import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.license.domain.service.counter.DefaultInstanceCounter;
import com.taldezo.iam.license.domain.service.loader.LicenseLoader;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.application.service.license.DefaultPluginConfigLicenseManager;
import com.taldezo.iam.plugin.framework.application.service.license.LicenseManager;
import com.taldezo.iam.plugin.framework.domain.model.ConfigRoot;
import com.taldezo.iam.plugin.framework.domain.service.validation.ConfigLicenseValidationService;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationDictionary;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Service responsible for validating plugin config against license constraints.
 */
@SuppressWarnings("java:S3776")
public final class ConfigLicenseValidationServiceImpl implements ConfigLicenseValidationService {

  private static final ELogger LOG = ELoggerFactory.getLogger(ConfigLicenseValidationServiceImpl.class);

  /**
   * When false, neither progress messages nor the final warning are written; the returned
   * violations are unaffected.
   */
  private final boolean loggingEnabled;

  public ConfigLicenseValidationServiceImpl(boolean loggingEnabled) {
    this.loggingEnabled = loggingEnabled;
  }

  /**
   * Validates the plugin config against the provided license.
   */
  @Override
  public List<ConfigurationException> validate(PluginConfigurationDictionary configDictionary,
                                               Path licensePath,
                                               ConfigurationEnvironment configEnvironment) {
    logIfNoPropertiesForEnvironment(configDictionary, configEnvironment);
    return validateAllRoots(configDictionary, licensePath, configEnvironment);
  }

  private List<ConfigurationException> validateAllRoots(PluginConfigurationDictionary configDictionary,
                                                        Path licensePath,
                                                        ConfigurationEnvironment configEnvironment) {
    // LinkedHashSet drops a violation reported by more than one root while keeping first-seen
    // order; e.g. roots A then B reporting {x} and {x, y} give [x, y].
    Set<ConfigurationException> exceptions = new LinkedHashSet<>();
    // Violations returned for one root do not stop later roots from being checked.
    for (MutablePluginConfiguration pc : getRootsToValidate(configDictionary)) {
      infoLog("Validating config root: " + pc.getPluginDisplayName());
      exceptions.addAll(validateLicenseTagsForEnvironment(pc, configDictionary, licensePath, configEnvironment));
      infoLog("Finished validating config root: " + pc.getPluginDisplayName());
    }
    if (!exceptions.isEmpty()) {
      warnLog(exceptions);
    }
    // No violations give an empty immutable list, never null.
    return List.copyOf(exceptions);
  }

  private static List<MutablePluginConfiguration> getRootsToValidate(PluginConfigurationDictionary configDictionary) {
    // validate only config root plugins loaded in configDictionary
    if (configDictionary.isDocumentTypeSnippet()) {
      // Snippet documents are checked from every tree root the dictionary holds; no cast is needed
      // since these are already MutablePluginConfiguration.
      return configDictionary.getConfigTreeRoots();
    }
    // Otherwise only ConfigRoot identifiers found in the dictionary by display name are kept, in
    // enum declaration order; missing ones map to null and are filtered out.
    return Arrays.stream(ConfigRoot.values())
        .map(ConfigRoot::getIdentifier)
        .map(configDictionary::getByDisplayName)
        .filter(Objects::nonNull)
        .toList();
  }

  private static List<ConfigurationException> validateLicenseTagsForEnvironment(PluginConfiguration pc,
                                                                                PluginConfigurationDictionary dictionary,
                                                                                Path licensePath,
                                                                                ConfigurationEnvironment env) {
    // A new manager is built for every root, so the license path is handed to LicenseLoader once
    // per root instead of being shared across the loop.
    var manager = newLicenseManager(licensePath);
    return manager.getConfigLicenseViolationsRecursive(pc, env, dictionary.getConfigurationContexts());
  }

  private static LicenseManager newLicenseManager(Path licensePath) {
    // The instance counter is the lenient variant fed by a supplier that returns Optional.empty,
    // and the last argument is a callback that ignores its input.
    return new DefaultPluginConfigLicenseManager(LicenseLoader.forFile(licensePath),
        DefaultInstanceCounter.lenientInstanceCounter(Optional::empty), ignored -> {
    });
  }

  private void warnLog(Set<ConfigurationException> exceptions) {
    if (loggingEnabled) {
      LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "Config validation produced exceptions: " + exceptions);
    }
  }

  private void infoLog(String message) {
    if (loggingEnabled) {
      LOG.info(message);
    }
  }

  private void logIfNoPropertiesForEnvironment(PluginConfigurationDictionary configDictionary,
                                               ConfigurationEnvironment configEnvironment) {
    Set<ConfigurationEnvironment> knownEnvironments = configDictionary.getConfigurationEnvironments();
    if (!knownEnvironments.contains(configEnvironment)) {
      infoLog("Configuration does not contain any properties specific to the environment: " + configEnvironment);
    }
  }
}
