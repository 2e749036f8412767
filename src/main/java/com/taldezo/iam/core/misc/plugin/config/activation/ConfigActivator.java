/*
 * Loads the plugin configuration, checks it against the instance environment and the license,
 * builds or updates one plugin tree per configuration context and hands the trees to a
 * ConfigurationRootContainer. All activation work runs as ConfigActivationTask jobs on one
 * single-thread executor. loadPluginTreeAsync queues the first activation, and
 * autoActivateOnConfigFileChanges queues a further one whenever the plugin config or license file
 * changes. The inner ActivationDelegate supplies the callbacks those tasks use and reads and
 * writes the activator's mutable state: loaded trees, last activated dictionary, last license and
 * root container. When a later activation fails, the last successful configuration is activated
 * again.
 */
package com.taldezo.iam.core.misc.plugin.config.activation;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.io.FileWatcher;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.core.misc.util.config.ActiveLicenseEnvironment;
import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.core.misc.util.config.SensitiveValuesProviderFactory;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.license.domain.model.verification.input.License;
import com.taldezo.iam.license.domain.service.verification.exception.SystemLicenseViolation;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.event.ConfigurationActivationNotifier;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.framework.application.service.ConfigWriter;
import com.taldezo.iam.plugin.framework.application.service.license.LicenseManager;
import com.taldezo.iam.plugin.framework.domain.service.configchecker.CheckerOptions;
import com.taldezo.iam.plugin.framework.domain.service.configchecker.PluginConfigurationChecker;
import com.taldezo.iam.plugin.framework.misc.AppId;
import com.taldezo.iam.plugin.framework.misc.PluginFramework;
import com.taldezo.iam.plugin.framework.misc.config.ConfigurationProcessor;
import com.taldezo.iam.plugin.framework.misc.config.GlobalConfigurationSpec;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationDictionary;
import com.taldezo.iam.plugin.framework.misc.ioc.PluginLoader;
import com.taldezo.iam.sensitivevalues.application.service.SensitiveValuesProvider;
import com.taldezo.iam.system.property.IamSystemProperties;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Sets;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Responsible to load and activate plugin configuration and check licensing
 */
public final class ConfigActivator implements AutoCloseable {

  /**
   * Used to timestamp copies of activated configs, giving names like
   * "<appId>-config-yyyyMMdd-HHmmss.SSS<extension>". Millisecond precision keeps two activations
   * within the same second apart.
   */
  private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyyMMdd-HHmmss.SSS");

  private final AppId applicationId;
  /**
   * Resolved once when the activator is built; the file watcher watches this path together with
   * the plugin config.
   */
  private final Path licenseFile = ActiveLicenseEnvironment.activeLicenseFile();
  private final PluginConfigLoader pluginConfigLoader;
  private final ContextHandling contextHandling;
  private final Optional<Path> activatedConfigsDir;
  /**
   * Persists across activations, so a context that is already loaded is reconfigured in place
   * rather than reloaded. Cleared on deactivate.
   */
  private final Map<ConfigurationContext, Object> loadedPluginTrees = new HashMap<>();
  /**
   * Null until the first activation succeeds and again after deactivate. Used for rollback, for
   * change detection and to reuse the sensitive values provider.
   */
  private PluginConfigurationDictionary lastActivatedConfigurationDict;
  /**
   * Set only by loadPluginTreeAsync; delegate methods dereference it, so that call must come
   * before any activation or deactivation.
   */
  private ConfigurationRootContainer rootContainer;
  private final LicenseManager licenseManager;
  /**
   * License in effect at the last successful activation; licenseChanged compares it by equals.
   */
  private License lastLicense;
  private FileWatcher fileWatcher;
  private final ConfigActivationMessenger feedbackMessenger;
  /**
   * A single thread runs one activation at a time, so tasks never touch the shared maps and fields
   * concurrently.
   */
  private final ExecutorService configActivationExecutor = Executors.newSingleThreadExecutor();
  /**
   * Honoured only for the first activation; see ActivationDelegate.activate.
   */
  private boolean forceActivationOfInvalidConfigs;

  public ConfigActivator(AppId applicationId, ContextHandling contextHandling,
          Optional<Path> activationDir, LicenseManager licenseManager) {
    // The directory is created or verified before any field is set, so a bad directory fails the
    // constructor immediately.
    activationDir.ifPresent(ConfigActivator::checkActivationDirectory);
    this.applicationId = Objects.requireNonNull(applicationId);
    // Feedback goes to files in the activation directory when one is given, otherwise only to the
    // log.
    feedbackMessenger = (activationDir.isPresent())
            ? new FileConfigActivationMessenger(activationDir, applicationId)
            : new LoggingConfigActivationMessenger(applicationId);
    this.contextHandling = contextHandling;
    this.activatedConfigsDir = Objects.requireNonNull(activationDir);
    this.licenseManager = Objects.requireNonNull(licenseManager);
    pluginConfigLoader = new PluginConfigLoader(this.applicationId);
  }

  /**
   * Creates the directory if it is missing, then requires it to be a writable directory. An
   * IOException becomes a FailureException, and a failed check throws IllegalStateException.
   */
  private static void checkActivationDirectory(Path activationDirectory) {
    try {
      if (!Files.isDirectory(activationDirectory)) {
        Files.createDirectories(activationDirectory);
        LOG.info(LogTypes.RESOURCE_NOT_FOUND, "Created config activation directory " + activationDirectory);
      }
    } catch (IOException e) {
      throw new FailureException(e);
    }
    Preconditions.checkState(Files.isDirectory(activationDirectory),
        "Activation directory is not a directory: " + activationDirectory);
    Preconditions.checkState(Files.isWritable(activationDirectory), "Activation directory :" + activationDirectory);
  }

  /**
   * Stores the container first so the queued first activation, run with firstActivation true, can
   * use it.
   */
  public void loadPluginTreeAsync(ConfigurationRootContainer theRootContainer) {
    this.rootContainer = theRootContainer;
    configActivationExecutor.execute(
            new ConfigActivationTask(pluginConfigLoader,
                    feedbackMessenger,
                    new ActivationDelegate(true)));
  }

  /**
   * Rejects only one case: the instance uses the common environment while the configuration
   * defines at least one non-common environment. A non-common instance environment always passes
   * here.
   */
  private void validateEnvironment(PluginConfigurationDictionary configDictionary,
                                   ConfigurationEnvironment instanceEnvironment) throws InitializeException {

    SortedSet<ConfigurationEnvironment> environmentsFromConfiguration = configDictionary.getConfigurationEnvironments();

    if (instanceEnvironment.isCommonEnvironment() && (environmentsFromConfiguration.stream().anyMatch((env) -> !env.isCommonEnvironment()))) {
      throw new InitializeException("Configuration \"" + applicationId + "\" in configuration file \"" + IamSystemProperties.getPluginConfig()
              + "\" contains environments but the instance configuration doesn't support environments and therefore can not be deployed.");
    }
  }

  /**
   * Serialises the translated configuration in the active config format. Files.newOutputStream
   * truncates any existing content, so the file holds only this activation.
   */
  private static void writeAfterActivation(PluginConfigurationDictionary configDictionary, Path activatedConfigFile)
          throws ConfigWriter.ConfigWriterException, IOException, FileNotFoundException {
    Stopwatch watch = Stopwatch.createStarted();
    if (Files.notExists(activatedConfigFile)) {
      Files.createFile(activatedConfigFile);
    }

    try (OutputStream out = Files.newOutputStream(activatedConfigFile)) {
      PluginFramework.getTranslatedConfigWriter(IamSystemProperties.activeConfigFormat())
          .writeConfig(configDictionary.toTranslatedConfiguration(), out);
      out.flush();
    }
    LOG.debug("Writing config file '" + activatedConfigFile.getFileName() + "' after activation took: "
            + watch.stop().elapsed(TimeUnit.MILLISECONDS) + "ms");
  }

  /**
   * Chooses the constructor by whether a sensitive values provider exists, so that its keys reach
   * validation as external secret keys.
   */
  private void validateConfiguration(PluginConfiguration applicationConfiguration,
                                     ConfigurationEnvironment instanceEnvironment) throws InitializeException {
    ConfigActivatorValidationService validationService;
    if (getSensitiveValuesProvider().isPresent()) {
      validationService = new ConfigActivatorValidationService(applicationConfiguration,
              instanceEnvironment,
              applicationId,
              getSensitiveValuesProvider().get());
    } else {
      validationService = new ConfigActivatorValidationService(applicationConfiguration,
              instanceEnvironment,
              applicationId);
    }
    SortedSet<ConfigurationContext> contexts = applicationConfiguration.getUsedConfigurationContexts(instanceEnvironment);
    validationService.validateConfiguration(contexts, instanceEnvironment);
  }

  /**
   * Without an earlier activation, a provider is built from the root directory and the sensitive
   * values config.
   */
  private Optional<SensitiveValuesProvider> getSensitiveValuesProvider() {
    // Reusing old sensitive values provider to avoid load from disk.
    if (lastActivatedConfigurationDict != null) {
      return lastActivatedConfigurationDict.getSensitiveValuesProvider();
    }
    return new SensitiveValuesProviderFactory(IamSystemProperties::getRootDirectory,
            IamSystemProperties.getSensitiveValuesConfig()).getSensitiveValuesProvider();
  }

  /**
   * Does nothing if a watcher already exists. Each change queues a task with firstActivation
   * false, which enables rollback on failure.
   */
  public void autoActivateOnConfigFileChanges() {
    if (fileWatcher == null) {
      fileWatcher = new FileWatcher("configActivator", List.of(IamSystemProperties.getPluginConfig(), licenseFile),
              () -> configActivationExecutor.execute(new ConfigActivationTask(pluginConfigLoader, feedbackMessenger,
                      new ActivationDelegate(false))));
    }
  }

  public LicenseManager getLicenseManger() {
    return licenseManager;
  }

  @Override
  @SuppressWarnings("squid:S2142") // InterruptedException
  public void close() {
    if (null != fileWatcher) {
      fileWatcher.close();
    }
    configActivationExecutor.shutdownNow();
    try {
      configActivationExecutor.awaitTermination(1, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      throw new FailureException(e);
    }
  }

  public void setForceActivationOfInvalidConfigs(boolean forceActivationOfInvalidConfig) {
    this.forceActivationOfInvalidConfigs = forceActivationOfInvalidConfig;
  }

  /**
   * Helper class for shared activation behaviour. This implementation is used:
   * <ul>
   *   <li>For initial activation (inside ConfigActivator instance)</li>
   *   <li>For activation on config or license file changes (using FileWatcher)</li>
   * </ul>
   */
  final class ActivationDelegate implements ConfigActivationTask.ConfigActivationTaskDelegate {

    /**
     * Selects the failure policy in activate: forcing invalid configs and failing without rollback
     * apply only when it is true.
     */
    private final boolean firstActivation;

    public ActivationDelegate(boolean firstActivation) {
      this.firstActivation = firstActivation;
    }

    /**
     * Reloads first, so the returned license reflects the current file content.
     */
    @Override
    public License reloadLicense() {
      licenseManager.reloadLicense();
      return licenseManager.getLicense();
    }

    @Override
    public void checkLicense(PluginConfiguration config) throws InitializeException {
      checkLicenseAndLog(config, Config.getInstanceEnvironment());
    }

    /**
     * Runs in two phases. First it validates the environment and the config and checks the
     * license. Then it activates the trees, copies the config file and records the dictionary and
     * license. A failure in the second phase after an earlier success activates the previous
     * dictionary again and rethrows with an added sentence.
     */
    @Override
    public void activate(PluginConfigurationDictionary dictionary,
                         PluginConfiguration config, License license) throws InitializeException {
      try {
        ConfigurationEnvironment env = Config.getInstanceEnvironment();

        validateEnvironment(dictionary, env);
        validateConfiguration(config, env);
        // The license check is skipped when the old config editor runs standalone.
        if (!IamSystemProperties.isOldConfigEditorStandalone()) {
          checkLicenseAndLog(config, env);
        }
      } catch (InitializeException | RuntimeException e) {
        // A failed check is only logged and ignored when this is the first activation and forcing
        // is on. For example, firstActivation false with forcing on still rethrows.
        if (!firstActivation || !forceActivationOfInvalidConfigs) {
          throw e;
        }
        LOG.error(LogTypes.CONFIGURATION_ERROR, "Failed to activate config", e);
      }

      try {
        activateConfig(dictionary, config);
        copyActivatedConfigFile(dictionary);
        // Recorded only after activation and copy both finish. The copy logs its own write errors,
        // so a failed file write never blocks recording.
        lastActivatedConfigurationDict = dictionary;
        // The license is read back from the manager rather than taken from the parameter.
        lastLicense = licenseManager.getLicense();
      } catch (InitializeException | RuntimeException e) {
        // With no earlier success there is nothing to fall back to, so the error propagates
        // unchanged.
        if (firstActivation || lastActivatedConfigurationDict == null) {
          throw e;
        }
        reactivateLastSuccessfullyActivatedConfig();
        throw new InitializeException(LogUtil.addSentence(e.getMessage(),
                "Previous configuration has been re-activated."), e);
      }
    }

    /**
     * Logs at fatal level before rethrowing so a license failure is visible even if the caller
     * only reports the message.
     */
    private void checkLicenseAndLog(PluginConfiguration config, ConfigurationEnvironment env) throws InitializeException {
      try {
        checkLicense(config, env);
        LOG.debug("License check succeeded.");
      } catch (InitializeException e) {
        LOG.fatal(LogTypes.LICENSE_ERROR, "System is not covered by license.");
        throw e;
      }
    }

    /**
     * System-wide violations are checked before the application config. Two violations with
     * messages "A" and "B" give "System is not covered by license: A, B". The container's licensed
     * flag follows the outcome. A RuntimeException leaves the flag unchanged.
     */
    private void checkLicense(PluginConfiguration config, ConfigurationEnvironment env) throws InitializeException {
      try {
        Collection<SystemLicenseViolation> violations = licenseManager.checkIfSystemCoveredByLicense();
        if (!violations.isEmpty()) {
          throw new InitializeException("System is not covered by license: "
                  + violations.stream().map(SystemLicenseViolation::getMessage).collect(Collectors.joining(", ")));
        }
        licenseManager.checkIfApplicationConfigIsLicensed(config, env);
        rootContainer.setLicensed(true);
      } catch (InitializeException e) {
        rootContainer.setLicensed(false);
        throw e;
      }
    }

    /**
     * Does nothing without an activation directory. Write failures are logged as warnings and
     * never fail the activation.
     */
    private void copyActivatedConfigFile(PluginConfigurationDictionary dictionary) {
      if (activatedConfigsDir.isPresent()) {
        String timestampString = DATE_FORMAT.format(System.currentTimeMillis());
        String configId = applicationId + "-config-" + timestampString;
        Path activatedConfigFile = activatedConfigsDir.get()
            .resolve(configId + IamSystemProperties.getPluginConfigExtension());
        try {
          writeAfterActivation(dictionary, activatedConfigFile);
        } catch (ConfigWriter.ConfigWriterException | IOException e) {
          LOG.warn(LogTypes.CONFIGURATION_ERROR, "Failed to write activated configuration \""
                  + configId + "\" to file \"" + activatedConfigFile + "\": " + e.getMessage(), e);
        }
      }
    }

    /**
     * The container is deactivated before the map is cleared. After this, the next activation
     * loads every tree fresh and counts as a config change.
     */
    @Override
    public void deactivate() {
      rootContainer.deactivate();
      cleanUpConfigRoots();
    }

    private void cleanUpConfigRoots() {
      lastActivatedConfigurationDict = null;
      loadedPluginTrees.clear();
    }

    /**
     * Takes the application config from the stored dictionary by this application's id and
     * activates it against the current plugin trees.
     */
    private void reactivateLastSuccessfullyActivatedConfig() throws InitializeException {
      LOG.warn(LogTypes.CONFIGURATION_ERROR, "Re-activating old configuration.");
      activateConfig(lastActivatedConfigurationDict,
              lastActivatedConfigurationDict.getByDisplayName(applicationId.id()));
    }

    /**
     * Works in three passes: load or reapply each wanted context, collect loaded contexts that are
     * no longer wanted, then unload them. For example, with loaded {default, X} and new {default,
     * Y}, default is reapplied, Y is loaded and X is unloaded. The container then gets {default,
     * Y} and listeners are notified.
     */
    private void activateConfig(PluginConfigurationDictionary dictionary,
                                PluginConfiguration config) throws InitializeException {
      // Create new plugin structures contexts of the new configuration
      Set<ConfigurationContext> newContexts = (contextHandling
              == ContextHandling.DEFAULT_CONTEXT_ONLY) ? Set.of(ConfigurationContext.defaultContext()) :
              dictionary.getConfigurationContexts();
      ConfigurationEnvironment instanceEnvironment = Config.getInstanceEnvironment();
      // With DEFAULT_CONTEXT_ONLY, contexts defined in the dictionary are ignored and only the
      // default context is built.
      for (ConfigurationContext context : newContexts) {
        if (!loadedPluginTrees.containsKey(context)) {
          loadedPluginTrees.put(context, PluginLoader.get().loadPlugin(config, instanceEnvironment, context));
        } else {
          ConfigurationProcessor cp =
                  new ConfigurationProcessor(config, instanceEnvironment, context);
          cp.applyConfiguration(loadedPluginTrees.get(context), false);
        }
      }
      // Find out which plugin tree has to be removed
      Set<ConfigurationContext> contextsToBeDeleted = Sets.newHashSet();
      // Removals are collected first and applied in a later loop, because removing from a HashMap
      // while iterating its keySet would throw ConcurrentModificationException.
      for (ConfigurationContext existingContext : loadedPluginTrees.keySet()) {
        if (!newContexts.contains(existingContext)) {
          contextsToBeDeleted.add(existingContext);
        }
      }
      // Remove all plugin trees that are not used anymore and unload plugins
      for (ConfigurationContext contextToBeDeleted : contextsToBeDeleted) {
        Object removedPlugin = loadedPluginTrees.remove(contextToBeDeleted);
        PluginLoader.unloadPluginTree(removedPlugin);
      }
      rootContainer.activate(loadedPluginTrees);
      ConfigurationActivationNotifier.configurationActivated();
    }

    /**
     * Reports a change when the configuration is not active, the license differs or the config
     * differs. Later checks are skipped once one returns true.
     */
    @Override
    public boolean configOrLicenseChanged(PluginConfigurationDictionary dictionary, PluginConfiguration config,
                                          License license) {
      return !Config.isActive() || licenseChanged(license) || configChanged(dictionary, config);
    }

    private boolean licenseChanged(License license) {
      return !Objects.equals(license, lastLicense);
    }

    /**
     * Compares both the application config and the global config with the last activated ones.
     * Without a previous activation, the config always counts as changed.
     */
    private boolean configChanged(PluginConfigurationDictionary newConfigDictionary,
                                  PluginConfiguration newApplicationConfiguration) {
      PluginConfiguration newGlobalConfiguration =
              newConfigDictionary.getByDisplayName(GlobalConfigurationSpec.GLOBAL_CONFIG_IDENTIFIER.id());
      return lastActivatedConfigurationDict == null
              || hasConfigChanged(lastActivatedConfigurationDict.getByDisplayName(applicationId.id()),
              newApplicationConfiguration)
              || hasConfigChanged(lastActivatedConfigurationDict.getByDisplayName(GlobalConfigurationSpec.GLOBAL_CONFIG_IDENTIFIER.id()),
              newGlobalConfiguration);
    }

    /**
     * Comments are excluded from the comparison, so edits that only change comments do not trigger
     * a new activation.
     */
    private boolean hasConfigChanged(PluginConfiguration currentConfiguration, PluginConfiguration newConfiguration) {
      return !new PluginConfigurationChecker(CheckerOptions.checkAll().checkComments(false))
              .areEqual(currentConfiguration, newConfiguration).isEqual();
    }

  }

  private static final ELogger LOG = ELoggerFactory.getLogger(ConfigActivator.class);

  /**
   * Chooses which contexts activateConfig builds plugin trees for.
   */
  public enum ContextHandling {
    /**
     * Only load default context
     */
    DEFAULT_CONTEXT_ONLY,
    /**
     * Load all contexts that are present in the configuration
     */
    ALL_CONTEXTS
  }
}
