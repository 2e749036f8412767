/*
 * Validates one plugin configuration tree for the given contexts through
 * ConfigTreeValidationService, for the current VM with the IAM root directory and the instance
 * environment. Keys defined by an optional sensitive values provider are passed as external secret
 * keys. All errors are collected rather than stopping at the first one. They are logged together
 * as a single warning with their cause chains, and the call throws an InitializeException listing
 * their short messages. The two constructors differ only in whether a provider is supplied.
 */
package com.taldezo.iam.core.misc.plugin.config.activation;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.framework.infrastructure.service.validation.ConfigTreeValidationService;
import com.taldezo.iam.plugin.framework.misc.AppId;
import com.taldezo.iam.plugin.framework.misc.config.ValidationEnvironment;
import com.taldezo.iam.sensitivevalues.application.service.SensitiveValuesProvider;
import com.taldezo.iam.system.property.IamSystemProperties;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Service to validate a configuration tree.
 */
public final class ConfigActivatorValidationService {

  private static final ELogger LOG = ELoggerFactory.getLogger(ConfigActivatorValidationService.class);

  private final AppId applicationId;

  /**
   * Null when the three-argument constructor is used; then no external secret keys are passed to
   * validation.
   */
  @Nullable
  private final SensitiveValuesProvider sensitiveValuesProvider;

  private final ConfigTreeValidationService validationService;

  public ConfigActivatorValidationService(PluginConfiguration pluginConfiguration,
                                          ConfigurationEnvironment configurationEnvironment,
                                          AppId applicationId) {
    this.applicationId = applicationId;
    this.sensitiveValuesProvider = null;
    this.validationService = new ConfigTreeValidationService(List.of(pluginConfiguration),
            configurationEnvironment, false);
  }

  public ConfigActivatorValidationService(PluginConfiguration applicationConfiguration,
                                          ConfigurationEnvironment instanceEnvironment,
                                          AppId applicationId,
                                          @Nonnull SensitiveValuesProvider sensitiveValuesProvider) {
    this.applicationId = applicationId;
    this.sensitiveValuesProvider = sensitiveValuesProvider;
    this.validationService = new ConfigTreeValidationService(List.of(applicationConfiguration),
            instanceEnvironment, false);
  }

  /**
   * Returns normally when the error set is empty. Otherwise the exception message joins the short
   * messages with ", ", while full details go to the log.
   */
  void validateConfiguration(SortedSet<ConfigurationContext> contexts,
                             ConfigurationEnvironment instanceEnvironment) throws InitializeException {
    ValidationEnvironment validationEnvironment = ValidationEnvironment.builder()
            .environment(Environment.CURRENT_VM)
            .rootDir(IamSystemProperties.getRootDirectory())
            .externalSecretsKeys(externalSecretKeys())
            .instanceEnvironment(instanceEnvironment)
            .build();
    Set<ConfigurationException> errors = validationService.validateTreeAndCollect(contexts, validationEnvironment);
    if (!errors.isEmpty()) {
      throw new InitializeException("Configuration \"" + applicationId
              + "\" in configuration file \"" + IamSystemProperties.getPluginConfig()
              + "\" is not valid: "
              + StringUtils.join(logAndGetMessages(errors), ", ")
              + " (See log file for details.)");
    }
  }

  /**
   * Returns a new list, empty when there is no provider, so the builder always receives a non-null
   * list.
   */
  private List<String> externalSecretKeys() {
    List<String> externalSecretsKeys = new ArrayList<>();
    Optional.ofNullable(sensitiveValuesProvider)
            .ifPresent(valuesProvider -> externalSecretsKeys.addAll(valuesProvider.getAllDefinedKeys()));
    return externalSecretsKeys;
  }

  /**
   * Builds one multi-line warning: a header naming the affected contexts, then one " - " line per
   * error followed by its causes. Contexts are collected into a set, so two errors in the same
   * context list it once. Stack traces are logged only at debug level.
   */
  private List<String> logAndGetMessages(Collection<ConfigurationException> errors) {
    StringBuilder errMsg = new StringBuilder(500);
    List<String> messages = new ArrayList<>();

    Set<ConfigurationContext> contexts = errors.stream()
            .map(ConfigurationException::getConfigurationContext)
            .collect(Collectors.toUnmodifiableSet());

    errMsg.append("Configuration \"").append(applicationId)
            .append("\" in configuration file \"").append(IamSystemProperties.getPluginConfig())
            .append("\" is not valid for context(s) ").append(contexts)
            .append(" (validation errors follow):").append(System.lineSeparator());

    for (ConfigurationException e : errors) {
      messages.add(e.getShortMessage());
      addConfigurationException(e, errMsg);
      if (LOG.isDebugEnabled()) {
        LOG.debug("Configuration error stack traces: " + e.getMessage(), e);
      }
    }
    // The trailing line separator is removed so the warning does not end with an empty line.
    LOG.warn(LogTypes.CONFIGURATION_ERROR, Strings.CS.removeEnd(errMsg.toString(), System.lineSeparator()));
    return messages;
  }

  /**
   * Walks the whole cause chain and adds one indented "caused by:" line per cause. An exception
   * with two nested causes yields three lines.
   */
  private static void addConfigurationException(ConfigurationException e, StringBuilder errMsg) {
    errMsg.append(" - ").append(e.getMessage()).append(System.lineSeparator());
    Throwable t = e;
    while (t.getCause() != null) {
      t = t.getCause();
      errMsg.append("   caused by: ").append(t.getMessage()).append(System.lineSeparator());
    }
  }

}
