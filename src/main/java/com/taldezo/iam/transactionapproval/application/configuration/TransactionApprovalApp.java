/*
 * Holds the settings of the transaction approval web application as a plugin configuration. The
 * plugin framework fills the annotated fields, or the builder constructor sets them directly. Two
 * static validators check the raw configuration before it is used: flow ids must be unique, and
 * the session durations must fit together. After activation, initialize resolves the user store
 * once and caches it, so getCachedUserStore returns null until that has run. The getters parse
 * session durations on demand, split the gateway settings by subtype into Optionals, and return
 * fixed values for the REST spec members this app does not support.
 */
package com.taldezo.iam.transactionapproval.application.configuration;

import com.taldezo.iam.common.api.application.configuration.ConfigurationExtension;
import com.taldezo.iam.common.api.application.configuration.credential.RequestAuthenticationConfig;
import com.taldezo.iam.common.api.application.configuration.credential.RequestAuthenticationConfigForTransactionApproval;
import com.taldezo.iam.common.api.application.configuration.state.StateRepositoryConfig;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.application.configuration.CorsSettings;
import com.taldezo.iam.common.application.configuration.RestConfigSpec;
import com.taldezo.iam.common.application.configuration.device.DeviceUsageRepositoryConfig;
import com.taldezo.iam.common.application.configuration.gateway.AirlockMicrogatewayConfig;
import com.taldezo.iam.common.application.configuration.health.ModuleReadinessConfig;
import com.taldezo.iam.common.application.configuration.language.LanguageSettings;
import com.taldezo.iam.common.application.configuration.logging.CorrelationIdSettingsConfig;
import com.taldezo.iam.common.application.configuration.usertrail.UserTrailLogRepositoryConfig;
import com.taldezo.iam.core.application.configuration.store.user.UserStoreProvider;
import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.core.application.configuration.waf.GatewayConfig;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.core.misc.util.context.ContextExtractor;
import com.taldezo.iam.core.misc.util.context.NoContextExtractor;
import com.taldezo.iam.flow.api.domain.model.flow.FlowId;
import com.taldezo.iam.flow.application.configuration.validation.FlowIdConfigValidator;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.framework.domain.service.validation.DurationParser;
import com.taldezo.iam.plugin.framework.domain.service.validation.DurationValidator;
import com.taldezo.iam.plugin.framework.misc.AppId;
import com.taldezo.iam.transactionapproval.application.configuration.flow.TransactionApprovalFlowConfig;
import com.google.common.collect.ImmutableList;

import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

/**
 * The group names in groupSequence and openGroups are plain strings, so they must match the
 * groupIdentifier values on the fields exactly, including API_ACCESS_CONTROL. The generated no-arg
 * constructor leaves every field at null, zero or false until values are populated.
 */
@Plugin(description = "Configures the Transaction Approval web application.",
        displayName = "Transaction Approval")
@Groups(
        groupSequence = {
                "Basic Settings",
                "API Access Control",
                "Security Settings",
                "Advanced Settings"
        },
        openGroups = {
                "Basic Settings",
                "API Access Control"
        })
@PluginLicenseRestriction(moduleAffiliation = "TransactionApproval")
@NoArgsConstructor(force = true)
public class TransactionApprovalApp implements RestConfigSpec {


  // Public identifiers for this app. The display name repeats the displayName given in @Plugin, so
  // the two should change together.
  public static final AppId TRANSACTION_APPROVAL_CONFIG_IDENTIFIER = AppId.appId("transaction-approval");
  public static final String TRANSACTION_APPROVAL_DISPLAY_NAME = "Transaction Approval";

  // Only getDefaultFlow uses this id, to pick one flow out of the configured list.
  private static final FlowId LEGACY_DEFAULT_FLOW_ID = new FlowId("legacy-default-flow");

  // Must equal the "API Access Control" literal in @Groups. Only requestAuthentication refers to
  // the group through this constant.
  static final String API_ACCESS_CONTROL = "API Access Control";


  // Required, with at least one element. validateFlowIdsUnique rejects configurations where two
  // flows share a flowId.
  @PluginListProperty(description = "The transaction approval flows.",
          minElements = 1,
          optional = false)
  @GroupProperty(groupIdentifier = "Basic Settings")
  private List<TransactionApprovalFlowConfig> flows;

  // Must equal the field name "flows", because FlowIdConfigValidator finds the property by this
  // string. Renaming the field without updating it breaks that validation.
  private static final String FLOWS_PROPERTY = "flows";

  // Resolved into a UserStore only once, in initialize. Later reads go through cachedUserStore,
  // not this provider.
  @PluginProperty(description = "The user store containing the users that approve transactions.",
          optional = false,
          globalPluginReference = "globalUserStore")
  @GroupProperty(groupIdentifier = "Basic Settings")
  private UserStoreProvider userStore;

  // The lower bound of 1 keeps at least one attempt allowed. A builder caller that omits this
  // value gets 0, not the property default of 5.
  @IntegerProperty(description = "Maximal number of allowed transaction approval attempts." +
          " Failed transaction approval attempts are counted as failed logins for the given credential," +
          " i.e., the same counter is used." +
          " The user is locked if the number of failed attempts for some credential exceeds this limit. ",
          displayName = "Max Failed Factor Attempts",
          exampleValues = {3, 5},
          defaultValue = 5,
          minValue = 1,
          optional = true)
  @GroupProperty(groupIdentifier = "Basic Settings")
  private int maxFailedTransactionApprovals;

  // May be null. getGatewayConfig and getMicrogatewayConfig each return it only when it is their
  // subtype, so a null value or any third subtype yields empty from both.
  @PluginProperty(description = "Settings regarding an Airlock Gateway or Airlock Microgateway reverse proxy placed" +
          " in front of Airlock IAM." +
          "<p>If no settings are configured, extra information from the reverse proxy will not be available" +
          " and it may be harder to correlate log messages that are written to different log files.</p>",
          optional = true)
  @GroupProperty(groupIdentifier = "Basic Settings")
  private GatewayConfig gatewaySettings;

  // Required, because getRequestAuthenticationConfig wraps it with Optional.of, which needs a
  // non-null value.
  @PluginProperty(description = "Determines how a credential is extracted and used to authenticate single requests.",
          optional = false)
  @GroupProperty(groupIdentifier = API_ACCESS_CONTROL)
  private RequestAuthenticationConfigForTransactionApproval requestAuthentication;

  // The property default is true, but the builder constructor applies no defaults, so a builder
  // caller that omits it gets false.
  @BooleanProperty(description = "<p>If enabled, REST endpoints are protected against CSRF attacks.</p>" +
          "<p>With this protection, the REST API only accepts requests that contain the custom header " +
          "<tt>X-Same-Domain</tt> with an arbitrary non-empty value. " +
          "In cross-origin resource sharing (CORS), such requests are not considered <em>simple requests</em> " +
          "and thus must always be preceded by a preflight request, " +
          "which prevents cross-site request forgery (CSRF) attacks.</p>" +
          "<p><b>Security warning:</b> Disabling this feature may allow CSRF attacks. " +
          "Only do so if the REST client is unable to comply with the aforementioned restrictions.</p>",
          optional = true,
          displayName = "CSRF Protection",
          defaultValue = "true")
  @GroupProperty(groupIdentifier = "Security Settings")
  private boolean csrfProtection;

  // Measured in milliseconds, and 0 is the smallest accepted value. A builder caller that omits it
  // gets 0, not the property default of 2000.
  @IntegerProperty(description = "Defines how long it takes (in milliseconds) until IAM answers an" +
          " 'unsuccessful' request in the transaction approval API." +
          " Faster answers are delayed until the configured duration is reached." +
          " This helps to avoid timing attacks. Successful or slower responses are not affected by this property." +
          " Protection against timing attacks is only provided if IAM is able to process 'unsuccessful' requests" +
          " within the configured duration." +
          "<p>The endpoint that checks a password against the configured policy is excluded from response delays.</p>",
          exampleValues = {500, 1000, 2000},
          defaultValue = 2000,
          minValue = 0,
          optional = true)
  @GroupProperty(groupIdentifier = "Security Settings")
  private int fixedResponseDuration;

  // Filled with a default CorsSettings instance when not configured. A builder caller that omits
  // it gets null.
  @PluginProperty(description = "The settings to allow cross-domain REST calls.",
          optional = true,
          defaultValue = CorsSettings.class,
          displayName = "CORS Settings")
  @GroupProperty(groupIdentifier = "Security Settings")
  private CorsSettings corsSettings;

  // Required, and refers to a global plugin shared by reference rather than being defined inline.
  @PluginProperty(description = "Defines where IAM stores all state." +
          " As long as only one instance of IAM is running (no horizontal scaling), the in-memory repository" +
          " can be used.",
          optional = false,
          globalPluginReference = "globalStateRepository")
  @GroupProperty(groupIdentifier = "Advanced Settings")
  private StateRepositoryConfig stateRepository;

  @PluginProperty(description = "Configures language settings.",
          defaultValue = LanguageSettings.class,
          optional = true)
  @GroupProperty(groupIdentifier = "Advanced Settings")
  private LanguageSettings languageSettings;

  // Kept as the raw string, for example "2h 15m". It is parsed only in getSessionIdleTimeout and
  // checked by validateSessionDurations.
  @StringProperty(description = "Session idle timeout for the Transaction Approval App." +
          " When IAM is deployed behind an Airlock Gateway (WAF), timeout and lifetime values should" +
          " always be longer than those maintained by the Gateway.",
          displayName = "Session Idle Timeout",
          exampleValues = {"30m", "2h 15m"},
          optional = true,
          defaultValue = "30m")
  @GroupProperty(groupIdentifier = "Advanced Settings")
  private String sessionIdleTimeout;

  // These name and display-name pairs let validateSessionDurations address the two duration fields
  // by property name. Each name must match its field name.
  private static final String SESSION_TIMEOUT_PROPERTY = "sessionIdleTimeout";
  private static final String SESSION_TIMEOUT_DISPLAY_NAME = "Session Idle Timeout";

  // validateSessionDurations requires this value to be at least the idle timeout, and both values
  // to be at least 10 seconds.
  @StringProperty(description = "Session lifetime for the Transaction Approval App." +
          " Unlike an idle timeout, the lifetime cannot be extended by activity and" +
          " is always terminated once the lifetime has been reached." +
          " When IAM is deployed behind an Airlock Gateway (WAF), timeout and lifetime values should" +
          " always be longer than those maintained by the Gateway.",
          displayName = "Session Lifetime",
          exampleValues = {"4h 30m", "8h"},
          optional = true,
          defaultValue = "8h")
  @GroupProperty(groupIdentifier = "Advanced Settings")
  private String sessionLifetime;

  private static final String SESSION_LIFETIME_PROPERTY = "sessionLifetime";
  private static final String SESSION_LIFETIME_DISPLAY_NAME = "Session Lifetime";


  // Defaults to NoContextExtractor when not configured. supportsContexts is false, so this
  // property itself is not varied by context.
  @PluginProperty(description = "Specifies how a context is to be extracted from a request.",
          optional = true,
          defaultValue = NoContextExtractor.class,
          supportsContexts = false)
  @GroupProperty(groupIdentifier = "Advanced Settings")
  private ContextExtractor contextExtractor;

  // Has no default value. Through the builder it stays null when not passed, unlike flows, whose
  // @Singular builder always yields a list.
  @PluginListProperty(description = "Custom extensions for the REST API.",
          optional = true,
          displayName = "Custom Extensions")
  @GroupProperty(groupIdentifier = "Advanced Settings")
  private List<ConfigurationExtension> customExtensions;


  // Defaults to a ModuleReadinessConfig instance. getReadinessHealthCheckEndpoint returns it
  // unwrapped.
  @PluginProperty(description = "Readiness health check endpoint for the Transaction Approval module.",
          optional = true,
          supportsContexts = false,
          defaultValue = ModuleReadinessConfig.class)
  @GroupProperty(groupIdentifier = "Advanced Settings")
  private ModuleReadinessConfig readinessHealthCheckEndpoint;

  // When absent, getUserTrailLogRepositoryConfig returns an empty Optional.
  @PluginProperty(description = "<p>Configures the database settings to use when persisting user trail log entries.</p>\n" +
          "<p>If this value is defined, then all user trail log messages generated by the\n" +
          "Transaction Approval App module will additionally be forwarded to the database\n" +
          "configured within the referenced repository plugin.</p>\n" +
          "<p>All forwarded log entries are stored inside the table \"USER_TRAIL_LOG\". Note that\n" +
          "setting this value does not disable writing log messages to the Transaction\n" +
          "Approval App log file.</p>",
          globalPluginReference = "globalUserTrailLogRepository",
          optional = true)
  @GroupProperty(groupIdentifier = "Advanced Settings")
  private UserTrailLogRepositoryConfig logUserTrailToDatabase;

  // When absent, getCorrelationIdSettingsConfig returns an empty Optional.
  @PluginProperty(displayName = "Correlation ID Settings",
          description = "<p>Defines settings for correlation ID transfer and logging inside the Transaction Approval module.</p>\n" +
                  "<p>If undefined, no correlation ID will be logged for this module.</p>",
          globalPluginReference = "globalCorrelationIdSettings",
          optional = true)
  @GroupProperty(groupIdentifier = "Advanced Settings")
  private CorrelationIdSettingsConfig correlationIdSettings;

  // When absent, getDeviceUsageRepositoryConfig returns an empty Optional.
  @PluginProperty(description = "Configures the database settings to use when persisting device usage data." +
          " This repository is used by the Device Usage Processor." +
          " If not configured, the device usages are not stored and thus no conditions and events based on" +
          " previous/first device usage can be used.",
          globalPluginReference = "globalDeviceUsageRepository",
          optional = true)
  @GroupProperty(groupIdentifier = "Advanced Settings")
  private DeviceUsageRepositoryConfig deviceUsageRepositoryConfig;

  // Not a configuration property. It is set only by initialize and stays null before that runs.
  private UserStore cachedUserStore;

  // Assigns every argument as given, with no defaults or checks. @Singular lets builder callers
  // add flows one at a time or as a collection, and produces a list even when no flow is added.
  @Builder
  public TransactionApprovalApp(@Singular List<TransactionApprovalFlowConfig> flows,
                                UserStoreProvider userStore,
                                int maxFailedTransactionApprovals,
                                GatewayConfig gatewaySettings,
                                RequestAuthenticationConfigForTransactionApproval requestAuthentication,
                                boolean csrfProtection,
                                int fixedResponseDuration,
                                CorsSettings corsSettings,
                                StateRepositoryConfig stateRepository,
                                LanguageSettings languageSettings,
                                String sessionIdleTimeout,
                                String sessionLifetime,
                                ContextExtractor contextExtractor,
                                List<ConfigurationExtension> customExtensions,
                                ModuleReadinessConfig readinessHealthCheckEndpoint,
                                UserTrailLogRepositoryConfig logUserTrailToDatabase,
                                CorrelationIdSettingsConfig correlationIdSettings,
                                DeviceUsageRepositoryConfig deviceUsageRepositoryConfig) {
    this.flows = flows;
    this.userStore = userStore;
    this.maxFailedTransactionApprovals = maxFailedTransactionApprovals;
    this.gatewaySettings = gatewaySettings;
    this.requestAuthentication = requestAuthentication;
    this.csrfProtection = csrfProtection;
    this.fixedResponseDuration = fixedResponseDuration;
    this.corsSettings = corsSettings;
    this.stateRepository = stateRepository;
    this.languageSettings = languageSettings;
    this.sessionIdleTimeout = sessionIdleTimeout;
    this.sessionLifetime = sessionLifetime;
    this.contextExtractor = contextExtractor;
    this.customExtensions = customExtensions;
    this.readinessHealthCheckEndpoint = readinessHealthCheckEndpoint;
    this.logUserTrailToDatabase = logUserTrailToDatabase;
    this.correlationIdSettings = correlationIdSettings;
    this.deviceUsageRepositoryConfig = deviceUsageRepositoryConfig;
  }

  // Runs after the configuration is activated. It calls getUserStore once, so every later
  // getCachedUserStore call returns that same instance.
  @AfterConfigActivation
  void initialize() {
    cachedUserStore = userStore.getUserStore();
  }

  // Parses the stored string again on every call, with the default being "30m". Nothing is cached,
  // so a malformed value shows up at each call rather than once.
  public Duration getSessionIdleTimeout() {
    return new DurationParser(sessionIdleTimeout).getDuration();
  }

  public Duration getSessionLifetime() {
    return new DurationParser(sessionLifetime).getDuration();
  }

  // Always an empty immutable list, so no username transformation is configured for this app.
  @Override
  public List<UsernameTransformer> getUsernameTransformers() {
    return ImmutableList.of();
  }

  // A null setting, or a microgateway setting, fails the isInstance filter and yields empty. Only
  // the full gateway subtype is cast and returned.
  public Optional<AirlockGatewayConfig> getGatewayConfig() {
    return Optional.ofNullable(gatewaySettings)
            .filter(AirlockGatewayConfig.class::isInstance)
            .map(AirlockGatewayConfig.class::cast);
  }

  // Mirrors getGatewayConfig for the microgateway subtype, so at most one of the two getters is
  // non-empty.
  public Optional<AirlockMicrogatewayConfig> getMicrogatewayConfig() {
    return Optional.ofNullable(gatewaySettings)
            .filter(AirlockMicrogatewayConfig.class::isInstance)
            .map(AirlockMicrogatewayConfig.class::cast);
  }

  public Optional<CorrelationIdSettingsConfig> getCorrelationIdSettingsConfig() {
    return Optional.ofNullable(correlationIdSettings);
  }

  // Always empty, because this app has no configurable base URI.
  public Optional<String> getBaseUri() {
    return Optional.empty();
  }

  // Always false, because link rewriting is not offered as a setting here.
  public boolean isLinkResponseRewritingEnabled() {
    return false;
  }

  public boolean isCsrfProtected() {
    return csrfProtection;
  }

  // Widens the transaction-approval-specific type to RequestAuthenticationConfig. It is always
  // present for a valid configuration.
  public Optional<RequestAuthenticationConfig> getRequestAuthenticationConfig() {
    return Optional.of(requestAuthentication);
  }

  public Optional<UserTrailLogRepositoryConfig> getUserTrailLogRepositoryConfig() {
    return Optional.ofNullable(logUserTrailToDatabase);
  }

  public Optional<DeviceUsageRepositoryConfig> getDeviceUsageRepositoryConfig() {
    return Optional.ofNullable(deviceUsageRepositoryConfig);
  }

  /**
   * Returns the flow configured with the legacy default flow id, if any.
   */
  public Optional<TransactionApprovalFlowConfig> getDefaultFlow() {
    // Compares each flow's id with the legacy id and returns the first match. For flows with ids
    // "a" and "legacy-default-flow", it returns the second flow, and with no match it returns
    // empty. validateFlowIdsUnique keeps more than one match from passing validation.
    return flows.stream()
            .filter(flow -> flow.getFlowId().equals(LEGACY_DEFAULT_FLOW_ID))
            .findFirst();
  }

  // Hands the raw configuration to FlowIdConfigValidator, naming the list property "flows" and the
  // "flowId" property inside each flow. valEnv is not used.
  @ConfigurationValidator
  static void validateFlowIdsUnique(PluginConfiguration pc,
                                    ConfigurationEnvironment env,
                                    ConfigurationContext context,
                                    Environment valEnv) throws PropertyConfigurationException {
    new FlowIdConfigValidator(pc, env, context, FLOWS_PROPERTY, "flowId")
            .validateFlowIdsUniqueForFlows();
  }

  // First checks the lifetime against the idle timeout, then each of the two durations against a
  // 10-second floor. For example, an idle timeout of "30m" with a lifetime of "20m" fails the
  // first check, while "5s" fails the minimum check.
  @ConfigurationValidator
  public static void validateSessionDurations(PluginConfiguration config,
                                              ConfigurationEnvironment env,
                                              ConfigurationContext context,
                                              Environment valEnv) throws ConfigurationException {
    // Compares the two durations by their property names, so the lifetime is passed as field 1 and
    // the idle timeout as field 2.
    DurationValidator.validateDurationField1IsLargerOrEqualField2IfBothSet(config,
            SESSION_LIFETIME_PROPERTY, SESSION_LIFETIME_DISPLAY_NAME,
            SESSION_TIMEOUT_PROPERTY, SESSION_TIMEOUT_DISPLAY_NAME, env, context);
    DurationValidator.validateDurationMinValueIfSet(config,
            SESSION_TIMEOUT_PROPERTY, Duration.ofSeconds(10L), env, context);
    DurationValidator.validateDurationMinValueIfSet(config,
            SESSION_LIFETIME_PROPERTY, Duration.ofSeconds(10L), env, context);
  }

  // Returns the stored list itself, not a copy.
  public List<TransactionApprovalFlowConfig> getFlows() {
    return flows;
  }

  public int getMaxFailedTransactionApprovals() {
    return maxFailedTransactionApprovals;
  }

  // Returns milliseconds as an int, not a Duration, unlike the session getters.
  public int getFixedResponseDuration() {
    return fixedResponseDuration;
  }

  public CorsSettings getCorsSettings() {
    return corsSettings;
  }

  public StateRepositoryConfig getStateRepository() {
    return stateRepository;
  }

  public LanguageSettings getLanguageSettings() {
    return languageSettings;
  }

  public ContextExtractor getContextExtractor() {
    return contextExtractor;
  }

  public List<ConfigurationExtension> getCustomExtensions() {
    return customExtensions;
  }

  public ModuleReadinessConfig getReadinessHealthCheckEndpoint() {
    return readinessHealthCheckEndpoint;
  }

  // Returns null until initialize has run after activation.
  public UserStore getCachedUserStore() {
    return cachedUserStore;
  }
}
