package com.taldezo.iam.login.rest.application.configuration;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

public final class LoginappFlowConfigValidationUtils {

  private LoginappFlowConfigValidationUtils() { }

  /**
   * Helper class for easy access of the application config plugins.
   */
  @Getter
  @AllArgsConstructor(access = AccessLevel.PRIVATE)
  public static class ApplicationConfigs {
    private Optional<PluginConfiguration> defaultApplication;

    /**
     * Lombok adds a null check to the generated constructor, so a null list from the reader fails
     * with NullPointerException instead of creating an instance.
     */
    @NonNull
    private List<PluginConfiguration> otherApplications;

    /**
     * Extracts application plugin configs from the given authentication flow settings plugin configuration.
     *
     * @param authenticationFlowsConfig
     *          the settings plugin config to extract the application plugin configs from.
     *
     * @throws PropertyTypeMismatchException
     *           if the settings plugin config and its default values are not a
     *           compatible component of a configuration tree.
     */
    public static ApplicationConfigs applicationConfigs(
        PluginConfiguration authenticationFlowsConfig,
        ConfigurationEnvironment env,
        ConfigurationContext context) throws PropertyTypeMismatchException {

      // The reader result is wrapped with ofNullable, so a missing default application becomes an
      // empty Optional rather than null.
      Optional<PluginConfiguration> defaultApplicationConfig =
          Optional.ofNullable(PluginPropertyValueReader.effectivePluginPropertyValue(
              authenticationFlowsConfig,
              "defaultApplication",
              env,
              context));
      List<PluginConfiguration> otherApplicationConfigs = PluginListPropertyValueReader.effectivePluginListPropertyValue(
          authenticationFlowsConfig,
          "applications",
          env,
          context);
      return new ApplicationConfigs(defaultApplicationConfig, otherApplicationConfigs);
    }

    /**
     * Lists all application plugin configs, default and other ones.
     */
    public List<PluginConfiguration> allApplications() {
      // Builds a new list on each call: the default application first, then the others in
      // configured order. Duplicates are kept.
      List<PluginConfiguration> allApplications = new ArrayList<>();
      defaultApplication.ifPresent(allApplications::add);
      allApplications.addAll(otherApplications);
      return allApplications;
    }
  }

  /**
   * Get the applicationId from an application plugin's applicationId field as plugin configuration.
   *
   * @param applicationIdConfig
   *          The applicationId plugin configuration to extract the applicationId from.
   *
   * @throws PropertyTypeMismatchException
   *           if the applicationId configuration is not a String property
   */
  public static String applicationIdFromApplicationIdConfig(
      PluginConfiguration applicationIdConfig,
      ConfigurationEnvironment env,
      ConfigurationContext context) throws PropertyTypeMismatchException {
      // The applicationId is nested two levels deep: the application plugin has an "applicationId"
      // plugin property, which has its own "applicationId" string property.
      return StringPropertyValueReader.effectiveStringConfigValue(applicationIdConfig, "applicationId", env, context);
  }

  /**
   * Get the applicationId from an application plugin configuration.
   *
   * @param applicationConfig
   *          the application plugin configuration to extract the applicationId from.
   *
   * @throws PropertyTypeMismatchException
   *           if the application configuration values are not compatible
   *           components of a configuration tree
   */
  public static String applicationIdFromApplicationConfig(
      PluginConfiguration applicationConfig,
      ConfigurationEnvironment env,
      ConfigurationContext context) throws PropertyTypeMismatchException {
    PluginConfiguration applicationIdConfig =
        applicationIdConfigFromApplicationConfig(applicationConfig, env, context);
    return applicationIdFromApplicationIdConfig(applicationIdConfig, env, context);
  }

  /**
   * Get the applicationId configuration field out of an application plugin configuration.
   *
   * @param applicationConfig
   *          the application plugin configuration to extract the applicationId from.
   *
   * @throws PropertyTypeMismatchException
   *           if the application configuration values are not compatible
   *           components of a configuration tree
   */
  public static PluginConfiguration applicationIdConfigFromApplicationConfig(
      PluginConfiguration applicationConfig,
      ConfigurationEnvironment env,
      ConfigurationContext context) throws PropertyTypeMismatchException {

    return PluginPropertyValueReader.effectivePluginPropertyValue(applicationConfig, "applicationId", env, context);
  }

  /**
   * Find the application config with the given applicationId from the list of application configs.
   */
  public static Optional<PluginConfiguration> applicationConfigByApplicationId(
      List<PluginConfiguration> applications,
      String applicationIdSearched,
      ConfigurationEnvironment env,
      ConfigurationContext context) {

    // When several applications share the id, the first one in list order is returned.
    return applications.stream()
        .filter(applicationConfig -> {
          try {
            String applicationId = applicationIdFromApplicationConfig(applicationConfig, env, context);
            // applicationIdSearched must not be null, since equals is called on it. The match is
            // exact and case-sensitive.
            return applicationIdSearched.equals(applicationId);
          } catch (PropertyTypeMismatchException e) {
            // An application whose id cannot be read counts as not matching, so one malformed
            // entry does not stop the search. If it was the one searched for, the result is empty.
            return false;
          }
        })
        .findFirst();
  }
}
