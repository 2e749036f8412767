/*
 * Holds the configuration of the protected target applications together with the login-wide
 * settings that apply to all of them: lockout limits, temporary locking, remember-me, login
 * history, existing-session behavior, location interpreters and access to the authentication
 * information endpoint. The annotated fields describe each property and its group for the plugin
 * framework, and Lombok adds the getters, builder and constructors. Static methods marked as
 * configuration validators check the raw PluginConfiguration. They resolve effective values
 * through env and context rather than reading this object's fields. At runtime,
 * getApplicationConfig resolves an ApplicationId against the default, regular and one-shot
 * application lists.
 */
package com.taldezo.iam.authentication.application.configuration.targetapp;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.application.configuration.loginhistory.LoginHistoryRepositoryConfig;
import com.taldezo.iam.common.application.configuration.rememberme.RememberMeConfig;
import com.taldezo.iam.common.application.configuration.templock.TemporaryLockingConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.domain.model.flow.ApplicationId;
import com.taldezo.iam.flow.application.configuration.selection.condition.AlwaysFalseConditionConfig;
import com.taldezo.iam.login.api.application.configuration.location.interpret.LocationInterpretersConfig;
import com.taldezo.iam.login.application.configuration.existingsessionbehavior.ExistingUserSessionBehaviorConfig;
import com.taldezo.iam.login.application.configuration.existingsessionbehavior.IgnoreExistingUserSessionsConfig;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

@Plugin(
  description = "Configuration of target applications including authentication and authorization flows.",
  displayName = "Target Applications and Authentication")
@Groups(groupSequence = {"Basic Settings", "One-Shot Authentication", "Advanced Settings"}, openGroups = "Basic Settings")
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TargetApplicationsConfig {

  // Declared as a compile-time constant so it can be used inside the annotation on
  // oneShotApplications below. The other groups repeat their names as literals, which must stay
  // equal to the entries in the class-level group sequence.
  static final String ONE_SHOT_GROUP = "One-Shot Authentication";

  @PluginProperty(
    displayName = "Default Application",
    description = "The default application that is selected if a user/client directly accesses an authentication flow "
      + "resource without explicitly selecting a flow by using the authorization resource.",
    optional = false)
  @GroupProperty(
    groupIdentifier = "Basic Settings")
  private TargetApplicationConfig defaultApplication;

  // Equals the field name. The uniqueness validator reads the default application's raw
  // configuration through this string, so the two must change together.
  public static final String DEFAULT_APPLICATION_PROPERTY = "defaultApplication";
  public static final String DEFAULT_APPLICATION_DISPLAY_NAME = "Default Application";

  @PluginListProperty(
    description = "List of other protected applications. The default application must not be part of this list.",
    optional = true)
  @GroupProperty(
    groupIdentifier = "Basic Settings")
  @Singular
  private List<TargetApplicationConfig> applications;

  public static final String APPLICATIONS_PROPERTY = "applications";

  @PluginListProperty(
    description = "Applications to be accessed via the one-shot access endpoint.",
    displayName = "One-Shot Applications",
    optional = true)
  @GroupProperty(
    groupIdentifier = ONE_SHOT_GROUP)
  @Singular
  private List<OneShotTargetApplicationConfig> oneShotApplications;

  public static final String ONE_SHOT_APPLICATIONS_PROPERTY = "oneShotApplications";

  @IntegerProperty(
    displayName = "Max Failed Factor Attempts",
    description = "Maximal number of allowed login attempts. The user is locked if the number of failed attempts for some credential exceeds "
      + "this limit.",
    exampleValues = {3, 5},
    defaultValue = 5,
    minValue = 1,
    optional = true)
  @GroupProperty(
    groupIdentifier = "Basic Settings")
  private int maxFailedLogins;

  @PluginProperty(
    description =
      "Locks users temporarily after unsuccessful authentication attempts. This helps to prevent password brute force attacks."
        + "<p>This configuration can be enabled or disabled in each \"Authentication Flow\" with the setting \"Enable Temporary Locking\".</p>",
    displayName = "Temporary Locking",
    optional = true)
  @GroupProperty(
    groupIdentifier = "Basic Settings")
  private TemporaryLockingConfig temporaryLockingConfig;

  // Replaces the Lombok getter for this field and returns an empty Optional when no temporary
  // locking is configured.
  public Optional<TemporaryLockingConfig> getTemporaryLockingConfig() {
    return Optional.ofNullable(temporaryLockingConfig);
  }

  @PluginProperty(
    description =
      "<p>Configuration enabling the Remember-Me feature. This feature allows a user to skip certain authentication steps "
        + "if a valid token is presented with the request.</p>",
    displayName = "Remember-Me Settings",
    optional = true)
  @GroupProperty(
    groupIdentifier = "Basic Settings")
  private RememberMeConfig rememberMeConfig;

  // Used both to read the remember-me value during validation and as the property that remember-me
  // violations are reported against.
  public static final String REMEMBER_ME_PROPERTY = "rememberMeConfig";

  /**
   * Required if at least one authentication flow has the login history processor.
   */
  @PluginProperty(
    description = "Repository to store the history of successful logins. Login history entries are only written in flows where "
      + "the corresponding flow processor is enabled.",
    optional = true)
  @GroupProperty(
    groupIdentifier = "Basic Settings")
  private LoginHistoryRepositoryConfig loginHistoryRepository;

  // Matches the loginHistoryRepository field name. The login-history validator reads the
  // repository's presence and reports its errors under this name.
  private static final String LOGIN_HISTORY_RESPOSITORY_FLOW_PROPERTY = "loginHistoryRepository";

  @PluginProperty(
    description =
      "<p>Defines what action is taken when a user already has another authenticated Airlock Gateway session\n"
        + "when logging in or logging out. For example, this can happen if the user left a previous session\n"
        + "without an explicit logout or attempts to authenticate multiple concurrent sessions\n" +
        "(with different devices or browsers).</p>\n" +
        "<p>The configured behavior may depend on the user store being able to read (and write) the session ID\n" +
        "to/from the database/directory. Verify that the corresponding column or attribute is mapped in the used\n" +
        "user store (\"Col Latest GSID\" for default database plugins; \"Last GSID Value Attribute\" in LDAP plugins).</p>",
    optional = true,
    defaultValue = IgnoreExistingUserSessionsConfig.class)
  @GroupProperty(
    groupIdentifier = "Advanced Settings")
  private ExistingUserSessionBehaviorConfig behaviorUponExistingSession;

  @BooleanProperty(
    description = "Disables the \"Behavior Upon Existing Session\" for represented sessions: no stored session IDs are updated, nor "
      + "are existing sessions terminated. This prevents any interference with regular sessions from the represented user.",
    optional = true,
    defaultValue = "true")
  @GroupProperty(
    groupIdentifier = "Advanced Settings")
  private boolean disableSessionBehaviorWhenRepresented;

  @PluginListProperty(
    description = "<p>Enables the REST endpoint used for interpreting a forward location URI prior to starting an authentication flow (REST "
      + "endpoint <code>/&lt;loginapp-uri&gt;/rest/public/authentication/location/interpret/</code>).</p>"
      + "<p>This endpoint could extract the display language or other information from the given URI so that the client can configure "
      + "itself.</p>"
      + "<p>The order of the configured plugins is relevant. The first plugin which can handle the forward location URI is used, all "
      + "remaining plugins are ignored. If no plugins are configured or no plugin can handle the provided URI, an empty interpretation "
      + "result is returned.</p>",
    optional = true)
  @GroupProperty(
    groupIdentifier = "Advanced Settings")
  private List<LocationInterpretersConfig> locationInterpreters;

  @PluginProperty(
    description =
      "<p>Condition for allowing unauthenticated access to the /public/authentication endpoint. Once a user is\n" +
        "authenticated, access to this endpoint is always allowed, regardless of this setting.</p>\n" +
        "<p>By default, access to the information endpoint is not allowed for unauthenticated users.</p>\n" +
        "<p>Security Note: If publicly available, this endpoint could be exploited for user enumeration attacks.\n" +
        "To prevent these attacks, it is recommended that access to the endpoint is restricted to authenticated users only.</p>",
    optional = true,
    defaultValue = AlwaysFalseConditionConfig.class)
  @GroupProperty(
    groupIdentifier = "Advanced Settings")
  private FlowConditionConfig authenticationInformationAccessibleCondition;

  @ConfigurationValidator
  static void validateApplicationIdsUnique(
    PluginConfiguration pc,
    ConfigurationEnvironment env,
    ConfigurationContext context,
    Environment valEnv)
    throws PropertyConfigurationException {

    // HashSet.add returns false for an ID that is already present, and that turns the second
    // occurrence into an error. For example, a default ID "portal" followed by applications "shop"
    // and "portal" fails on the third entry. Two applications that both resolve to a null ID also
    // count as duplicates. The error is always attached to the applications property, even when
    // the clash comes from a one-shot entry.
    Set<String> seenApplIds = new HashSet<>();
    for (PluginConfiguration appl : allApplicationConfigs(pc, env, context)) {
      String applId = applicationId(appl, env, context);
      if (!seenApplIds.add(applId)) {
        throw new PropertyConstraintViolationException("applications", pc, env, context, "Application ID " + LogUtil.quote(applId)
          + " is not unique");
      }
    }
  }

  // The ID is read in two levels. First the nested applicationId plugin configuration is read,
  // then the applicationId string inside it. When the nested configuration is absent, the result
  // is null, which the uniqueness check then treats like any other value.
  private static String applicationId(
    PluginConfiguration applicationConfig,
    ConfigurationEnvironment env,
    ConfigurationContext context)
    throws PropertyTypeMismatchException {

    PluginConfiguration idConfig =
      PluginPropertyValueReader.effectivePluginPropertyValue(applicationConfig, "applicationId", env, context);
    if (idConfig == null) {
      return null;
    }
    return StringPropertyValueReader.effectiveStringConfigValue(idConfig, "applicationId", env, context);
  }

  @ConfigurationValidator
  static void validateNoTransactionApprovalPluginsConfigured(
    PluginConfiguration pc,
    ConfigurationEnvironment env,
    ConfigurationContext context,
    Environment valEnv)
    throws ConfigurationException {
    // Delegates entirely. Any exception it throws propagates unchanged, unlike the two validators
    // below, which re-target their errors.
    ValidateNoTransactionApprovalPlugins.validateNoTransactionApprovalPlugins(pc, env, context, valEnv);
  }

  @ConfigurationValidator
  static void validateNoRememberMeStepsPresentIfNoRememberMeConfig(
    PluginConfiguration pc,
    ConfigurationEnvironment env,
    ConfigurationContext context,
    Environment valEnv)
    throws ConfigurationException {
    // The search for remember-me plugins runs only when no remember-me configuration is
    // effectively present. With remember-me settings present, such plugins are allowed.
    if (hasNoRememberMeSettings(pc, env, context)) {
      try {
        ValidateNoRememberMePlugins.validateNoRememberMePlugins(pc, env, context, valEnv);
      }
      catch (PropertyConfigurationException e) {
        // Rewraps the helper's error as a violation of the rememberMeConfig property while keeping
        // its description, so the problem is reported at the setting that would resolve it. Other
        // ConfigurationException types pass through as thrown.
        throw new PropertyConstraintViolationException(
          REMEMBER_ME_PROPERTY, pc, env, context, e.getDescription());
      }
    }
  }

  @ConfigurationValidator
  static void validateLoginHistoryIsPresentIfLoginHistoryProcessorIsPresent(
      PluginConfiguration pc,
      ConfigurationEnvironment env,
      ConfigurationContext context,
      Environment valEnv)
      throws ConfigurationException {
    // Mirrors the remember-me validator. Login-history processors in flows are rejected only when
    // no repository is configured.
    if (hasNoLoginHistoryRepository(pc, env, context)) {
      try {
        ValidateNoLoginHistoryPlugins.validateNoLoginHistoryPlugins(pc, env, context, valEnv);
      }
      catch (PropertyConfigurationException e) {
        throw new PropertyConstraintViolationException(
            LOGIN_HISTORY_RESPOSITORY_FLOW_PROPERTY, pc, env, context, e.getDescription());
      }
    }
  }

  private static boolean hasNoLoginHistoryRepository(
      PluginConfiguration pc,
      ConfigurationEnvironment env,
      ConfigurationContext context)
      throws PropertyTypeMismatchException {
    // Resolves the effective value for the given env and context. A null result means the property
    // is unset there.
    return PluginPropertyValueReader.effectivePluginPropertyValue(pc, LOGIN_HISTORY_RESPOSITORY_FLOW_PROPERTY, env, context) == null;
  }

  private static boolean hasNoRememberMeSettings(
    PluginConfiguration pc,
    ConfigurationEnvironment env,
    ConfigurationContext context)
    throws PropertyTypeMismatchException {
    return PluginPropertyValueReader.effectivePluginPropertyValue(pc, REMEMBER_ME_PROPERTY, env, context) == null;
  }

  private static List<PluginConfiguration> allApplicationConfigs(
    PluginConfiguration pc,
    ConfigurationEnvironment env,
    ConfigurationContext context)
    throws PropertyConfigurationException {

    // The order is default application, then regular applications, then one-shot applications. The
    // duplicate error therefore names the later occurrence of a repeated ID.
    List<PluginConfiguration> applConfigs = new ArrayList<>();
    applConfigs.add(PluginPropertyValueReader.effectivePluginPropertyValue(pc, DEFAULT_APPLICATION_PROPERTY, env, context));
    applConfigs.addAll(PluginListPropertyValueReader.effectivePluginListPropertyValue(pc, APPLICATIONS_PROPERTY, env, context));
    applConfigs.addAll(PluginListPropertyValueReader.effectivePluginListPropertyValue(pc, ONE_SHOT_APPLICATIONS_PROPERTY, env, context));
    return applConfigs;
  }

  public Optional<TargetApplicationConfigSpec> getApplicationConfig(ApplicationId applicationId) {
    // The default application is checked first, so it wins without the lists being scanned.
    if (defaultApplication.getApplicationId().equals(applicationId)) {
      return Optional.of(defaultApplication);
    }

    // Both lists are searched as one stream. findAny would pick an arbitrary match if IDs
    // repeated, but the uniqueness validator allows at most one. An unknown ID yields an empty
    // Optional.
    return Stream.concat(applications.stream(), oneShotApplications.stream())
        .filter(app -> app.getApplicationId().equals(applicationId))
        .findAny();
  }

  // Replaces the Lombok getter and returns an empty Optional when no login history repository is
  // configured.
  public Optional<LoginHistoryRepositoryConfig> getLoginHistoryRepository() {
    return Optional.ofNullable(loginHistoryRepository);
  }
}
