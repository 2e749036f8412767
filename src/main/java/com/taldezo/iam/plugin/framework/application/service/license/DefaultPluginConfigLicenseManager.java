/*
 * Adds plugin-level license checks to the system license manager by building a class verifier and
 * a config verifier from the currently loaded license. Class, property and tag queries are passed
 * straight to the class verifier, and config queries go to the config verifier. Both verifiers are
 * rebuilt after the superclass constructor returns and after every reload, so their answers follow
 * whatever getLicense() returns at that point. checkIfApplicationConfigIsLicensed gathers
 * violations from every context the application config uses, turns each into one message, logs the
 * joined text and then throws.
 */
package com.taldezo.iam.plugin.framework.application.service.license;

import com.taldezo.iam.license.application.service.management.DefaultSystemLicenseManager;
import com.taldezo.iam.license.domain.service.counter.InstanceCounter;
import com.taldezo.iam.license.domain.service.loader.LicenseLoader;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.framework.domain.model.verification.ConfigLicenseVerifierImpl;
import com.taldezo.iam.plugin.framework.domain.model.verification.PluginClassLicenseVerifier;
import com.taldezo.iam.plugin.framework.domain.model.verification.PluginClassLicenseVerifierImpl;
import com.taldezo.iam.plugin.framework.domain.model.verification.exception.PluginLicenseViolationException;
import com.taldezo.iam.plugin.framework.domain.model.verification.exception.PluginPropertyLicenseViolationException;
import com.taldezo.iam.plugin.framework.domain.service.introspection.PluginClassLicenseIntrospectorFactory;
import com.taldezo.iam.plugin.framework.domain.service.introspection.PluginClassLicenseIntrospectorFactoryImpl;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Implementation of the license manager for plugin-specific license checks. It adds the
 * {@link PluginClassLicenseVerifier} and {@link ConfigLicenseVerifierImpl} to the existing extensions of the {@link DefaultSystemLicenseManager}
 * and initializes these verifiers accordingly.
 */
public final class DefaultPluginConfigLicenseManager extends DefaultSystemLicenseManager implements LicenseManager {
  /**
   * Created once per manager and handed to both verifiers on every rebuild, so it outlives
   * reloads.
   */
  private final PluginClassLicenseIntrospectorFactory introspectorFactory = new PluginClassLicenseIntrospectorFactoryImpl();
  private ConfigLicenseVerifierImpl configLicenseVerifier;
  /**
   * Not final because each reload replaces it along with configLicenseVerifier.
   */
  private PluginClassLicenseVerifier pluginClassLicenseVerifier;

  public DefaultPluginConfigLicenseManager(LicenseLoader licenseLoader, InstanceCounter instanceCounter,
                                           Consumer<String> logger) {
    super(licenseLoader, instanceCounter, logger);
    // Runs only after the superclass constructor has returned, so getLicense() can be called here;
    // until this line both verifier fields are null.
    initializeVerifiersForLoadedLicense();
  }

  @Override
  public void reloadLicense() {
    // Must come first so that getLicense() returns the new license before the verifiers are
    // rebuilt; otherwise they would keep answering for the previous license.
    super.reloadLicense();
    initializeVerifiersForLoadedLicense();
  }

  private void initializeVerifiersForLoadedLicense() {
    // Built before the config verifier because that verifier takes this one as a dependency.
    this.pluginClassLicenseVerifier = new PluginClassLicenseVerifierImpl(getLicense(), introspectorFactory);
    this.configLicenseVerifier = new ConfigLicenseVerifierImpl(getLicense(), introspectorFactory, pluginClassLicenseVerifier);
  }

  @Override
  public void checkIfApplicationConfigIsLicensed(PluginConfiguration applicationConfiguration,
                                                 ConfigurationEnvironment env) throws InitializeException {
    // Every context returned by getUsedConfigurationContexts is checked recursively, and each
    // violation becomes one formatted line.
    List<String> violationMessages = getConfigLicenseViolationsRecursive(applicationConfiguration, env,
                                                                         applicationConfiguration.getUsedConfigurationContexts(env))
                                                                                                 .stream()
                                                                                                 .map(this::createLogMessageForLicenseViolation)
                                                                                                 .toList();
    if (!violationMessages.isEmpty()) {
      // For two messages m1 and m2 the text is the header with count 2, a line separator, m1, then
      // a line separator plus "  - " and m2. The separator goes only between messages, and each
      // message already starts with " - " and ends with '\n'.
      String message = "License check failed for the given configuration. " + violationMessages.size()
          + " license violations found:" + System.lineSeparator()
          + String.join(System.lineSeparator() + "  - ", violationMessages);
      // Logged before throwing, so the details reach the log however the caller handles the
      // exception.
      log(message);
      throw new InitializeException(message);
    }
  }

  @Override
  public List<ConfigurationException> getConfigLicenseViolations(PluginConfiguration pluginConfig,
                                                                 ConfigurationEnvironment env,
                                                                 ConfigurationContext configContext) {
    // Checks only the single given context; the recursive variant below also covers sub-plugins
    // and referenced plugins.
    return configLicenseVerifier.getPluginConfigLicenseViolations(pluginConfig, env, configContext);
  }

  @Override
  public List<ConfigurationException> getConfigLicenseViolationsRecursive(PluginConfiguration pluginConfig,
                                                                          ConfigurationEnvironment env,
                                                                          Collection<ConfigurationContext> configContexts) {
    // Results are concatenated in the order the contexts are iterated. An empty collection yields
    // an empty list, and Stream.toList returns an unmodifiable list.
    return configContexts.stream()
                         .flatMap(ctx -> configLicenseVerifier.getPluginConfigLicenseViolationsRecursive(pluginConfig, env, ctx)
                                                              .stream())
                         .toList();
  }

  @Override
  public boolean isPluginClassLicensed(String pluginClassName) {
    // Answers for the license that was current at the last construction or reload.
    return pluginClassLicenseVerifier.isPluginClassCoveredByLicense(pluginClassName);
  }

  @Override
  public boolean isPropertyLicensed(String pluginClassName, String propertyName) {
    return pluginClassLicenseVerifier.isPropertyLicensed(pluginClassName, propertyName);
  }

  @Override
  public Set<String> getRequiredTagsForPluginClass(String pluginClassName) {
    return pluginClassLicenseVerifier.getRequiredTagsForPluginClass(pluginClassName);
  }

  @Override
  public Set<String> getRequiredTagsForProperty(String pluginClassName, String propertyName) {
    return pluginClassLicenseVerifier.getRequiredTagsForProperty(pluginClassName, propertyName);
  }

  /**
   * Picks the wording from the exception's concrete type. The two known violation types name the
   * plugin or property and list the required modules joined with ", ", and any other type falls
   * back to the exception's own message.
   */
  private String createLogMessageForLicenseViolation(ConfigurationException e) {
    // 44 is only the initial capacity; the builder grows as text is appended.
    StringBuilder errMsg = new StringBuilder(44);
    errMsg.append(" - ");

    if (e instanceof PluginLicenseViolationException pluginLicenseViolation) {
      errMsg.append("Configuration of unlicensed plugin: \"")
            .append(pluginLicenseViolation.getUnlicensedPluginName())
            .append(
                    "\" detected. One of the following modules has to be licensed to use this plugin: ")
            .append(String.join(", ", pluginLicenseViolation.getRequiredLicenseModules()))
            .append('\n');
    } else if (e instanceof PluginPropertyLicenseViolationException propertyLicenseViolation) {
      errMsg.append("Configuration of unlicensed plugin property: \"")
            .append(propertyLicenseViolation.getUnlicensedPropertyName())
            .append("\" detected. One of the following modules has to be licensed to configure this property: ")
            .append(String.join(", ", propertyLicenseViolation.getRequiredLicenseModules()))
            .append('\n');
    } else {
      errMsg.append("Unexpected license violation exception: ").append(e.getMessage()).append("\n");
    }

    return errMsg.toString();
  }
}
