/*
 * Checks a loaded plugin configuration dictionary for correctness and returns the problems found
 * instead of throwing them. validate first notes, at info level, when the dictionary defines
 * nothing for the requested environment. It then builds a ValidationEnvironment from the root
 * directory, the validation mode, the instance environment and any externally defined secret keys.
 * It picks the config roots to check and hands them to ConfigTreeValidationService, which walks
 * every configuration context. Collected exceptions are logged as one warning and returned as an
 * immutable list, and all logging is gated by the loggingEnabled flag fixed at construction.
 */
package com.taldezo.iam.plugin.framework.infrastructure.service.validation;

import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.framework.domain.model.ConfigRoot;
import com.taldezo.iam.plugin.framework.domain.service.validation.ConfigCorrectnessValidationService;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationDictionary;
import com.taldezo.iam.plugin.framework.misc.config.ValidationEnvironment;
import com.taldezo.iam.sensitivevalues.application.service.SensitiveValuesProvider;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Service responsible for validating the correctness of plugin configurations.
 */
@SuppressWarnings("java:S3776")
public final class ConfigCorrectnessValidationServiceImpl implements ConfigCorrectnessValidationService {

  private static final ELogger LOG = ELoggerFactory.getLogger(ConfigCorrectnessValidationServiceImpl.class);

  private final Path rootDir;

  /**
   * When empty, validation runs with an empty list of external secret keys (see
   * createValidationEnvironment).
   */
  private final Optional<SensitiveValuesProvider> sensitiveValuesProvider;
  /**
   * Governs both info and warning output of this class; the returned exceptions are the same
   * either way.
   */
  private final boolean loggingEnabled;

  public ConfigCorrectnessValidationServiceImpl(Path rootDir, Optional<SensitiveValuesProvider> sensitiveValuesProvider,
                                         boolean loggingEnabled, Supplier<Boolean> isStrictMode) {
    this.rootDir = rootDir;
    this.sensitiveValuesProvider = sensitiveValuesProvider;
    this.loggingEnabled = loggingEnabled;
  }

  /**
   * <p><b> Validates the plugin config and returns all encountered configuration exceptions. </b>
   */
  @Override
  public List<ConfigurationException> validate(PluginConfigurationDictionary configDictionary,
                                               Environment validationMode,
                                               ConfigurationEnvironment configEnvironment) {
    // Logging only: it never stops validation, which still runs with the requested environment.
    logIfNoPropertiesForEnvironment(configDictionary, configEnvironment);
    return validateConfig(configDictionary, validationMode, configEnvironment);
  }

  private List<ConfigurationException> validateConfig(PluginConfigurationDictionary configDictionary,
                                                      Environment validationMode,
                                                      ConfigurationEnvironment configEnvironment) {
    ValidationEnvironment validationEnvironment = createValidationEnvironment(validationMode, configEnvironment);
    return validateAllRoots(configDictionary, configEnvironment, validationEnvironment);
  }

  private List<ConfigurationException> validateAllRoots(PluginConfigurationDictionary configDictionary,
                                                        ConfigurationEnvironment configEnv,
                                                        ValidationEnvironment validationEnv) {
    // The final false is ignoreUnloadablePlugins, so a plugin that fails to instantiate becomes a
    // ConfigurationException instead of being silently skipped.
    var validationService = new ConfigTreeValidationService(getRootsToValidate(configDictionary), configEnv, false);
    var exceptions = validationService.validateTreeAndCollect(configDictionary.getConfigurationContexts(), validationEnv);
    // The tree service returns a HashSet, so duplicates are already merged and list order is not
    // fixed between runs; copying makes the result unmodifiable.
    List<ConfigurationException> result = List.copyOf(exceptions);
    if (!result.isEmpty()) {
      warnLog(result);
    }
    return result;
  }

  private ValidationEnvironment createValidationEnvironment(Environment environment,
                                                            ConfigurationEnvironment instanceEnvironment) {
    // Without a provider a fresh empty list is used; otherwise every key the provider defines is
    // passed through.
    List<String> externalSecretsKeys = sensitiveValuesProvider.map(SensitiveValuesProvider::getAllDefinedKeys)
        .orElse(new ArrayList<>());
    return ValidationEnvironment.builder()
        .rootDir(rootDir)
        .environment(environment)
        .externalSecretsKeys(externalSecretsKeys)
        .instanceEnvironment(instanceEnvironment)
        .build();
  }

  private static List<PluginConfiguration> getRootsToValidate(PluginConfigurationDictionary configDictionary) {
    // validate only config root plugins loaded in configDictionary
    if (configDictionary.isDocumentTypeSnippet()) {
      // For a snippet document every tree root the dictionary holds is validated, whatever its
      // display name.
      return configDictionary.getConfigTreeRoots().stream().map(PluginConfiguration.class::cast).toList();
    }
    // Otherwise each ConfigRoot identifier is looked up by display name, in enum declaration
    // order; identifiers absent from the dictionary yield null and are dropped, so a dictionary
    // holding none of them gives an empty root list.
    return Arrays.stream(ConfigRoot.values())
        .map(ConfigRoot::getIdentifier)
        .map(configDictionary::getByDisplayName)
        .filter(Objects::nonNull)
        .map(PluginConfiguration.class::cast)
        .toList();
  }

  private void logIfNoPropertiesForEnvironment(PluginConfigurationDictionary configDictionary,
                                               ConfigurationEnvironment configEnvironment) {
    Set<ConfigurationEnvironment> knownEnvironments = configDictionary.getConfigurationEnvironments();
    // Depends on ConfigurationEnvironment equality; a missing environment is reported only as
    // information.
    if (!knownEnvironments.contains(configEnvironment)) {
      infoLog("Configuration does not contain any properties specific to the environment: " + configEnvironment);
    }
  }

  private void warnLog(List<ConfigurationException> exceptions) {
    if (loggingEnabled) {
      LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "Config validation produced exceptions: " + exceptions);
    }
  }

  private void infoLog(String message) {
    if (loggingEnabled) {
      LOG.info(message);
    }
  }

}
