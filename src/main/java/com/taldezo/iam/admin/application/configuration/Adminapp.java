/*
 * Defines the Adminapp module's settings as one annotated plugin class, where each field is a
 * property whose type, default, group, optionality and display name come from its annotations.
 * Instances are filled through the all-arguments constructor or the nested builder, and code
 * elsewhere reaches the active instance through get(). Three static methods marked
 * @ConfigurationValidator check the raw PluginConfiguration by property name, not through the
 * fields, so the name constants must stay equal to the field names. After activation,
 * afterConfigActivation first prunes components in recovery mode and then logs the analytics
 * setting. Most optional components are read through getters that wrap null in Optional; the rest
 * return the field as stored.
 */
package com.taldezo.iam.admin.application.configuration;

import com.taldezo.iam.admin.application.configuration.administrators.AdministratorsConfiguration;
import com.taldezo.iam.admin.application.configuration.analytics.LicenseAnalyticsConfig;
import com.taldezo.iam.admin.application.configuration.csp.AdminappContentSecurityPolicyConfig;
import com.taldezo.iam.admin.application.configuration.csp.ContentSecurityPolicyConfig;
import com.taldezo.iam.admin.application.configuration.event.AdminappEventSettingsConfig;
import com.taldezo.iam.admin.application.configuration.logviewer.LogViewer;
import com.taldezo.iam.admin.application.configuration.maintenancemessages.MaintenanceMessageConfiguration;
import com.taldezo.iam.admin.application.configuration.realm.RealmAdministrationConfig;
import com.taldezo.iam.admin.application.configuration.techclients.TechClientsConfig;
import com.taldezo.iam.admin.application.configuration.tokens.TokensConfiguration;
import com.taldezo.iam.admin.application.configuration.users.UsersConfiguration;
import com.taldezo.iam.common.api.application.configuration.ConfigurationExtension;
import com.taldezo.iam.common.api.application.configuration.state.StateRepositoryConfig;
import com.taldezo.iam.common.application.configuration.gateway.AirlockMicrogatewayConfig;
import com.taldezo.iam.common.application.configuration.logging.CorrelationIdSettingsConfig;
import com.taldezo.iam.common.application.configuration.state.IamSessionSameSitePolicy;
import com.taldezo.iam.common.application.configuration.usertrail.UserTrailLogRepositoryConfig;
import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.core.application.configuration.waf.GatewayConfig;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginPropertyLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.valuereader.IntegerPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.framework.domain.service.validation.DurationParser;
import com.taldezo.iam.plugin.framework.domain.service.validation.DurationValidator;
import com.taldezo.iam.plugin.framework.misc.AppId;
import com.taldezo.iam.plugin.framework.misc.ioc.PluginLoader;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Configuration plugin for the Adminapp module. Every group identifier used on a property must
 * appear in groupSequence, in the order the groups are to be shown. Only "Basic Settings" is
 * initially expanded.
 */
@Groups(groupSequence = {"Basic Settings", Adminapp.SSO_SETTINGS_GROUP, "Advanced Settings"},
        openGroups = {"Basic Settings"})
@Plugin(description = "Configures the Adminapp module used to administrate users, credentials, and messages.",
        displayName = Adminapp.ADMINAPP_DISPLAY_NAME)
public class Adminapp {

    // Referenced by the @Plugin annotation on the class, so changing this text changes the name
    // under which the whole plugin is displayed.
    public static final String ADMINAPP_DISPLAY_NAME = "Adminapp";
    // Shared between the group sequence and the secret's group so the two cannot drift apart.
    static final String SSO_SETTINGS_GROUP = "SSO Settings";
    // The same text feeds ADMINAPP_CONFIG_IDENTIFIER, so any change here moves both the plugin
    // identifier and the app identifier together.
    public static final String ADMINAPP_PLUGIN_IDENTIFIER = "adminapp";
    // Derived from the plugin identifier, so both always name the same app ("adminapp").
    public static final AppId ADMINAPP_CONFIG_IDENTIFIER = AppId.appId(ADMINAPP_PLUGIN_IDENTIFIER);

    // Used only by logLicenseAnalyticConfiguration in this class, which writes one info line per
    // activation.
    private static final ELogger LOG = ELoggerFactory.getLogger(Adminapp.class);
    // Serves both as the displayName of the licenseAnalytics property and as the name printed in
    // the two analytics log lines, so the logs name the property exactly as it is displayed.
    private static final String LICENSE_ANALYTICS_DISPLAY_NAME = "License and Usage Analytics";

    // Order matters: the first page in the list that the current user is authorized for is shown.
    // If none matches, the page is empty.
    @StringListProperty(description = "The admin application page to be displayed after login. "
                                      + "If more than one start page is configured, the system displays the first page for which the current user is authorized. "
                                      + "If none is found, the system displays an empty page.",
            defaultValue = {"viewLog", "listUsers", "manageTokens"},
            allowedValues = {
                    "listUsers",
                            "listMaintenanceMessages",
                            "viewLog",
                            "listAdministrators",
                            "manageTokens",
                            "license",
                    "editConfig",
                            "accessServiceContainer",
                            "viewTechnicalClients"
            },
            optional = true,
            exampleElements = {"viewLog", "listUsers"},
            displayName = "Start Pages")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private List<String> startPages;
    // Display name for the startPages property.
    public static final String START_PAGES_DISPLAY_NAME = "Start Pages";

    // Optional, so getUsersConfiguration wraps it in an Optional. validateMaxUsersToList does not
    // read this field; it reads the nested maxUsersToList value from the raw configuration under
    // USERS_PROPERTY. In recovery mode this is one of the four plugin trees that get unloaded and
    // nulled.
    @PluginProperty(description = "Defines settings related to users. "
                                  + "This includes <ul>"
                                  + " <li>Authentication of users</li>"
                                  + " <li>Management of user credentials and tokens</li>"
                                  + " <li>Management of users</li>"
                                  + "</ul>"
                                  + "If not provided, the users management is disabled.",
            displayName = USERS_DISPLAY_NAME,
            optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private UsersConfiguration users;
    // Used as a property key in validateMaxUsersToList, so it must equal the field name "users".
    public static final String USERS_PROPERTY = "users";
    // Referenced by the displayName of the users property above.
    public static final String USERS_DISPLAY_NAME = "Users";

    // Required and returned by getAccessControl without an Optional. Recovery mode does not remove
    // it; instead afterConfigActivation passes the current recovery flag to it on every
    // activation, so it is dereferenced there without a null check.
    @PluginProperty(description = "Defines access control in the Adminapp and to the Adminapp REST API.",
            displayName = ACCESS_CONTROL_DISPLAY_NAME,
            optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private AdminappAccessControllerConfig accessControl;
    public static final String ACCESS_CONTROL_DISPLAY_NAME = "Access Control";

    // Optional, and no displayName is set here. Recovery mode unloads and nulls this field, after
    // which getMaintenanceMessageConfiguration returns null rather than an empty Optional, so
    // callers must null-check.
    @PluginProperty(description = "Configures the maintenance message facility of the Adminapp.",
            optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private MaintenanceMessageConfiguration maintenanceMessages;

    // Required and left untouched by recovery mode, so the administrators settings stay available
    // while users, tokens and the log viewer are dropped. The getter returns it directly.
    @PluginProperty(description = "Defines settings related to administrators. "
                                  + "This includes <ul>"
                                  + " <li>Authentication of administrators</li>"
                                  + " <li>Authorization of administrators</li>"
                                  + " <li>Management of administrators (optional)</li>"
                                  + "</ul>",
            displayName = ADMINISTRATORS_DISPLAY_NAME,
            optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private AdministratorsConfiguration administrators;
    public static final String ADMINISTRATORS_DISPLAY_NAME = "Administrators";

    // Optional; getTokensConfiguration wraps it. Recovery mode unloads the tree and sets this to
    // null, so the getter turns empty from then on.
    @PluginProperty(description = "Defines settings related to tokens. "
                                  + "This includes <ul>"
                                  + " <li>Management of tokens</li>"
                                  + "</ul>",
            optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private TokensConfiguration tokens;
    // Must equal the field name "tokens" wherever it is used as a property key.
    public static final String TOKENS_PROPERTY = "tokens";

    // Gated by the license restriction for the "TechClients" module affiliation. Recovery mode
    // leaves this field as configured; getTechnicalClients wraps it in an Optional.
    @PluginProperty(description = "Defines settings related to technical clients.",
            optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    @PluginPropertyLicenseRestriction(moduleAffiliation = "TechClients")
    private TechClientsConfig technicalClients;

    // The default denies REST access. When rest is anything other than an AdminappRestConfig, the
    // users list size is limited to 5000.
    @PluginProperty(description = "Enables REST services for the Adminapp.",
            displayName = REST_API_CONFIGURATION_DISPLAY_NAME,
            optional = true,
            defaultValue = DenyingAdminappRestConfig.class)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private AdminappRestConfigSpec rest;
    // Referenced by the displayName of the rest property; the maxUsersToList error message names
    // the same section as text.
    public static final String REST_API_CONFIGURATION_DISPLAY_NAME = "REST API Configuration";
    // Used as a property key in effectiveMaxPageSize, so it must equal the field name "rest".
    public static final String REST_PROPERTY = "rest";

    // Holds either gateway variant; the two typed getters below pick it apart.
    @PluginProperty(description = "Settings regarding an Airlock Gateway or Airlock Microgateway reverse proxy placed in front of Airlock IAM."
                                  + "<p>If no settings are configured, extra information from the reverse proxy will not be available and it may be "
                                  + "harder to correlate log messages that are written to different log files.</p>",
            optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private GatewayConfig gatewaySettings;

    // Read only through getEventSettings. Recovery mode does not clear it.
    @PluginProperty(description =  "Configures handling of events in the Adminapp.",
            optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private AdminappEventSettingsConfig eventSettings;
    public static final String EVENT_SETTINGS_DISPLAY_NAME = "Event Settings";

    // Marked sensitive. Leaving it unset hides the Service Container link, and recovery mode
    // clears it.
    @StringProperty(description = "The service container secret is used to access the service container from the Adminapp. "
                                  + "The shared secret will be used to encrypt the SSO ticket, sent from the Adminapp to the service container "
                                  + "in order to authenticate the admin. "
                                  + "The shared secret must be identical to the property <b>Service Container Shared Secret</b> within Service Container (Advanced Settings). "
                                  + "When not configured, no Service Container link will be displayed in Adminapp.",
            optional = true,
            displayName = SERVICE_CONTAINER_SHARED_SECRET_DISPLAY_NAME,
            isSensitive = true)
    @GroupProperty(groupIdentifier = SSO_SETTINGS_GROUP)
    private String serviceContainerSharedSecret;
    public static final String SERVICE_CONTAINER_SHARED_SECRET_DISPLAY_NAME = "Service Container Shared Secret";

    // Placed in the Advanced Settings group. Recovery mode unloads and nulls it, so getLogViewer
    // may return null even when a log viewer was configured.
    @PluginProperty(description = "Configuration of the Log Viewer.",
            optional = true,
            displayName = LOG_VIEWER_DISPLAY_NAME)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private LogViewer logViewer;
    public static final String LOG_VIEWER_DISPLAY_NAME = "Log Viewer";

    /**
     * Enables realm administration.
     * <p>This feature limits the rights of administrators to a single realm. All users that a realm administrator creates are
     * assigned to his realm and he can only administer users of his own realm.
     * <p>The assignment of a realm to an administrator requires super administrator authorization.
     */
    @PluginProperty(description = "<p>Enables realm administration. This feature limits the rights of administrators to a single realm. "
                                  + "All users that a realm administrator creates are assigned to his realm and he can only administer users of his own realm.</p>"
                                  + "The assignment of a realm to an administrator requires super administrator authorization.",
            optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    @PluginPropertyLicenseRestriction(moduleAffiliation = "RealmAdministration")
    private RealmAdministrationConfig realmAdministration;

    // Stored as text such as "2h 15m" and parsed only when getSessionIdleTimeout is called.
    // validateSessionDurations checks this value against the lifetime and a floor of 10 seconds
    // before activation.
    @StringProperty(description = "Session idle timeout for the Adminapp (including Config Editor).\n"
                                  + "When IAM is deployed behind an Airlock Gateway (WAF), timeout and lifetime values should always\n"
                                  + "be longer than those maintained by the Gateway.",
            exampleValues = {"30m", "2h 15m"},
            optional = true,
            defaultValue = "30m",
            displayName = SESSION_TIMEOUT_DISPLAY_NAME)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String sessionIdleTimeout;
    // Must equal the field name; the session duration validator reads the property by this key.
    private static final String SESSION_TIMEOUT_PROPERTY = "sessionIdleTimeout";
    public static final String SESSION_TIMEOUT_DISPLAY_NAME = "Session Idle Timeout";

    // Its description comes from SESSION_LIFETIME_PLUGIN_DOC. Like the idle timeout it stays a
    // String until getSessionLifetime parses it.
    @StringProperty(description = SESSION_LIFETIME_PLUGIN_DOC,
            displayName = SESSION_LIFETIME_DISPLAY_NAME,
            optional = true,
            exampleValues = {"4h 30m", "8h"},
            defaultValue = "8h")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String sessionLifetime;
    // Must equal the field name; the session duration validator reads the property by this key.
    private static final String SESSION_LIFETIME_PROPERTY = "sessionLifetime";
    // Handed to DurationValidator next to the property key, so validation messages can name the
    // field as it is displayed.
    private static final String SESSION_LIFETIME_DISPLAY_NAME = "Session Lifetime";
    // Public so the same text can be reused outside this class.
    public static final String SESSION_LIFETIME_PLUGIN_DOC = "Session lifetime for the Adminapp (but not for the Config Editor).\n"
                + "Unlike an idle timeout, the lifetime cannot be extended by activity and is always terminated once the lifetime has been reached.\n"
                + "When IAM is deployed behind an Airlock Gateway (WAF), timeout and lifetime values should always\n"
                + "be longer than those maintained by the Gateway.";

    // The default is given as the text "LAX" and getSameSitePolicy returns the field as stored; on
    // an instance made by the builder without this value it is null.
    @EnumProperty(
            displayName = "Session Cookie SameSite Policy",
            description =
                    "<p>Specifies the 'SameSite' cookie attribute of the IAM session cookie 'iam-session-id'. The 'Secure' attribute is automatically set "
                    + "based on whether the request was performed using http or https (see exception for 'None' below).</p>"
                    + "<ul>"
                    + "<li>Strict: The cookie is not sent in cross-origin requests.</li>"
                    + "<li>Lax: The cookie is sent in some cross-origin requests, such as GET requests.</li>"
                    + "<li>None: The cookie is sent in cross-origin requests. In this case, the 'Secure' Cookie-Attribute "
                    + "is always set, regardless of whether the request was performed using http or https."
                    + "Use this setting when using SAML2 in combination with cross-domain POST Bindings.</li>"
                    + "<li>No SameSite Attribute: No attribute is set. Browsers apply their default behaviour, usually 'Lax'.</li>"
                    + "</ul>",
            defaultValue = "LAX",
            optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private IamSessionSameSitePolicy sameSitePolicy;

    // The default is the AdminappLanguageSettings class itself, so the annotation default supplies
    // an instance of the same type as the field. getLanguageSettings returns it directly.
    @PluginProperty(
            description = "Configures language settings." +
                          "<br/>If not set, the default language is German and the allowed languages are German, English and French.",
            displayName = LANGUAGE_SETTINGS_DISPLAY_NAME,
            optional = true,
            defaultValue = AdminappLanguageSettings.class)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private AdminappLanguageSettings languageSettings;
    public static final String LANGUAGE_SETTINGS_DISPLAY_NAME = "Language Settings";

    // Required, and bound to the global plugin reference "globalStateRepository";
    // getStateRepository returns it without an Optional.
    @PluginProperty(
            description = "Defines where IAM stores all state. As long as only one instance of IAM is running (no horizontal scaling), "
                          + "the in-memory repository can be used.",
            optional = false,
            globalPluginReference = "globalStateRepository")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private StateRepositoryConfig stateRepository;

    // Optional; getCustomLoginUrl wraps it. validateAdminapp runs
    // AdminappConfigValidator.checkCustomLoginUrl on the raw configuration, and
    // CUSTOM_LOGIN_URL_FIELD names this property for that purpose.
    @StringProperty(
            description = "<p>The page displayed instead of the default login page. This can be used if authentication is done by an external service.</p>\n"
                          + "<p>This value must not be URL encoded. Only URLs starting with \"https://\" or \"http://\" are\n"
                          + "treated as absolute URLs, otherwise the redirect is relative. Furthermore, if the URL starts with\n"
                          + "\"app/\" or \"/app/\" the redirect is performed within the Adminapp UI (context path not needed).</p>\n"
                          + "<p>This property can be overridden by the <tt>loginUrl</tt> URL parameter (see Allowed Login URL Pattern).</p>",
            optional = true,
            exampleValues = {
                    "https://another.server.com/login",
                    "app/login",
                    "/mycustomresource/login",
            },
            displayName = CUSTOM_LOGIN_URL_DISPLAY_NAME)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String customLoginUrl;
    // Must equal the field name "customLoginUrl" to address that property by name.
    static final String CUSTOM_LOGIN_URL_FIELD = "customLoginUrl";
    public static final String CUSTOM_LOGIN_URL_DISPLAY_NAME = "Custom Login URL";


    // Has the default "app/login", and getAfterLogoutUrl returns it as a plain String, unlike
    // customLoginUrl; an instance built without it holds null.
    @StringProperty(
            description = "<p>The forward page displayed after the logout if no location parameter is set.</p>\n"
                          + "<p>This value must not be URL encoded. Only URLs starting with \"https://\" or \"http://\" are\n"
                          + "treated as absolute URLs, otherwise the redirect is relative. Furthermore, if the URL starts with\n"
                          + "\"app/\" or \"/app/\" the redirect is performed within the Adminapp UI (context path not needed).</p>\n"
                          + "<p>This property can be overridden by the <tt>afterLogout</tt> URL parameter (see Allowed After Logout URL Pattern).</p>",
            optional = true,
            defaultValue = "app/login",
            exampleValues = {
                    "https://another.server.com/logout-disclaimer",
                    "app/login",
                    "/mycustomresource/logout-disclaimer",
            },
            displayName = AFTER_LOGOUT_URL_DISPLAY_NAME)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String afterLogoutUrl;
    public static final String AFTER_LOGOUT_URL_DISPLAY_NAME = "After Logout URL";

    // If unset, no loginUrl parameter is accepted. A matching parameter takes precedence over
    // customLoginUrl.
    @RegexProperty(
            description =
                    "<p>A regular expression describing the Login URLs that are allowed to be sent to IAM in the\n"
                    + "<tt>loginUrl</tt> URL parameter.</p>\n"
                    + "<p>A matching URL will be used to redirect users who have not yet authenticated or whose session has expired.\n"
                            + "If no pattern is configured, no URL will match. Matching URLs will have precedence over the URL configured in\n"
                            + "Custom Login URL.</p>\n",
            optional = true,
            exampleValues = {
                    "https?://login\\.portal\\.example/",
                    "https://[a-z0-9]+\\.portal\\.example/login",
                    "https://login\\.portal\\.example/\\?username=.*",
            },
            displayName = "Allowed Login URL Pattern")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private Pattern allowedLoginUrlPattern;

    // If unset, no afterLogout parameter is accepted. A matching parameter takes precedence over
    // afterLogoutUrl.
    @RegexProperty(
            description =
                    "<p>A regular expression describing the Logout URLs that are allowed to be sent to IAM in the\n"
                    + "<tt>afterLogoutUrl</tt> URL parameter.</p>\n"
                    + "<p>A matching URL will be used to redirect the user after a successful logout in IAM.\n"
                    + "If no pattern is configured, no URL will match. Matching URLs will have precedence over the URL configured in\n"
                    + "After Logout URL.</p>\n",
            optional = true,
            exampleValues = {
                    "https?://logout\\.portal\\.example/",
                    "https://[a-z0-9]+\\.portal\\.example/logout",
                    "https://logout\\.portal\\.example/\\?username=.*",
            },
            displayName = "Allowed After Logout URL Pattern")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private Pattern allowedAfterLogoutUrlPattern;

    // Restricted to the eight listed colors with "blue" as default. Whether a skin URL parameter
    // can replace it depends on skinFromParamAllowed.
    @StringProperty(displayName = SKIN_COLOR_DISPLAY_NAME,
            optional = true,
            defaultValue = "blue",
            description = "The skin of the Adminapp. This configuration may be overridden by the <tt>skin</tt> URL parameter, if "
                          + "the property \"Allow Skin URI Parameter\" is enabled.",
            allowedValues = {
                    "blue",
                    "green",
                    "red",
                    "orange",
                    "violet",
                    "purple",
                    "grey",
                    "black"
            })
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String skin;
    // Used both as this property's displayName and inside the instanceTag description, so renaming
    // it changes both texts.
    public static final String SKIN_COLOR_DISPLAY_NAME = "Skin Color";

    // A primitive boolean, so it cannot be null; the builder and the no-argument constructor leave
    // it false, matching the annotation default.
    @BooleanProperty(description = "Enables overriding the Adminapp skin with the <tt>skin</tt> URL parameter.",
            optional = true,
            defaultValue = "false",
            displayName = "Allow Skin URL Parameter")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean skinFromParamAllowed;

    // Optional; getInstanceTag returns empty when unset. Its description mentions the skin
    // property by the shared display name constant.
    @StringProperty(displayName = CUSTOM_INSTANCE_TAG_DISPLAY_NAME,
            optional = true,
            description = "Labels the instance with a custom tag that is displayed in the Adminapp. "
                          + "This can be used in combination with the '" + SKIN_COLOR_DISPLAY_NAME + "' property to visually identify an instance.")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String instanceTag;
    public static final String CUSTOM_INSTANCE_TAG_DISPLAY_NAME =  "Custom Instance Tag";

    // The field has the general ContentSecurityPolicyConfig type while the default is
    // AdminappContentSecurityPolicyConfig, so another subtype may be configured in its place.
    // getContentSecurityPolicy returns it as stored.
    @PluginProperty(description = "Content Security Policy (CSP) for the Adminapp.\n"
                                  + "<p>Neither the Config Editor nor the Service Container are covered by this CSP.</p>",
            displayName = "Content Security Policy (CSP)",
            defaultValue = AdminappContentSecurityPolicyConfig.class,
            optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private ContentSecurityPolicyConfig contentSecurityPolicy;

    // Required. logLicenseAnalyticConfiguration dereferences it without a null check.
    @PluginProperty(description = "<p>Airlock IAM always collects and transmits license analytics data, as per our terms and conditions.</p>\n"
                                  + "<p>In this property, you may enable additional usage data collection to help improve Airlock IAM.</p>",
            displayName = LICENSE_ANALYTICS_DISPLAY_NAME,
            optional = false)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private LicenseAnalyticsConfig licenseAnalytics;

    // Bound to the global reference "globalUserTrailLogRepository". Only exposed through
    // getUserTrailLogRepositoryConfig, which returns empty when unset.
    @PluginProperty(description = "<p>Configures the database settings to use when persisting user trail log entries.</p>\n"
                                  + "<p>If this value is defined, then all user trail log messages generated by the Adminapp module\n"
                                  + "will additionally be forwarded to the database configured within the referenced repository plugin.</p>\n"
                                  + "<p>All forwarded log entries are stored inside the table \"USER_TRAIL_LOG\". Note that setting this\n"
                                  + "value does not disable writing log messages to the Adminapp log file.</p>",
            globalPluginReference = "globalUserTrailLogRepository",
            optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private UserTrailLogRepositoryConfig logUserTrailToDatabase;

    // Bound to the global reference "globalCorrelationIdSettings"; getCorrelationIdSettingsConfig
    // returns empty when it is not set.
    @PluginProperty(displayName = "Correlation ID Settings",
            description = "<p>Defines settings for correlation ID transfer and logging inside the Adminapp module.</p>\n"
                          + "<p>If undefined, no correlation ID will be logged for this module.</p>",
            globalPluginReference = "globalCorrelationIdSettings",
            optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private CorrelationIdSettingsConfig correlationIdSettings;

    // Optional list returned by getCustomExtensions as the same reference, so it may be null when
    // not configured on a built instance.
    @PluginListProperty(description = "Custom extensions for the Adminapp.",
            optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private List<ConfigurationExtension> customExtensions;

    // Empty when event settings are not configured.
    public Optional<AdminappEventSettingsConfig> getEventSettings() {
        // Optional.ofNullable turns a null field into Optional.empty(), so callers need no null
        // check.
        return Optional.ofNullable(eventSettings);
    }

    // Returns the field as stored. The DenyingAdminappRestConfig default applies through the
    // annotation only, so an instance built without rest yields empty here.
    public Optional<AdminappRestConfigSpec> getRestConfig() {
        return Optional.ofNullable(rest);
    }

    // May return null: the property is optional and is cleared in recovery mode.
    public MaintenanceMessageConfiguration getMaintenanceMessageConfiguration() {
        return maintenanceMessages;
    }

    // Required property returned directly, with no Optional and no recovery-mode change.
    public AdministratorsConfiguration getAdministratorsConfiguration() {
        return administrators;
    }

    // Empty when users are not configured or after recovery mode has dropped them, which disables
    // users management.
    public Optional<UsersConfiguration> getUsersConfiguration() {
        return Optional.ofNullable(users);
    }

    // Empty when tokens are not configured or after recovery mode has dropped them.
    public Optional<TokensConfiguration> getTokensConfiguration() {
        return Optional.ofNullable(tokens);
    }

    // Parsed from the configured string on every call, not cached. With the annotation default the
    // string is "30m".
    public Duration getSessionIdleTimeout() {
        // A new DurationParser is created on each call, so the result follows the current field
        // value; "30m" yields a Duration of 30 minutes.
        return new DurationParser(sessionIdleTimeout).getDuration();
    }

    // Parsed from the configured string on every call, not cached. With the annotation default the
    // string is "8h".
    public Duration getSessionLifetime() {
        // Same pattern as the idle timeout; "8h" yields a Duration of 8 hours, which
        // validateSessionDurations requires to be at least the idle timeout.
        return new DurationParser(sessionLifetime).getDuration();
    }


    // Reads the Adminapp of the currently held configuration, so callers see the new instance
    // after a configuration change.
    public static Adminapp get() {
        return Configuration.getInstance().getAdminapp();
    }

    // Returns empty when gatewaySettings is unset or is not an AirlockGatewayConfig, for example
    // when a microgateway is configured.
    public Optional<AirlockGatewayConfig> getGatewayConfig() {
        // The isInstance filter runs before the cast, so the cast cannot throw; a value of any
        // other GatewayConfig subtype simply gives empty.
        return Optional.ofNullable(gatewaySettings)
                       .filter(AirlockGatewayConfig.class::isInstance)
                       .map(AirlockGatewayConfig.class::cast);
    }

    // Returns empty when gatewaySettings is unset or is not an AirlockMicrogatewayConfig.
    public Optional<AirlockMicrogatewayConfig> getMicrogatewayConfig() {
        // Mirror of getGatewayConfig for the other gateway type. Since both read the same field,
        // callers check both getters to learn which kind, if any, is configured.
        return Optional.ofNullable(gatewaySettings)
                       .filter(AirlockMicrogatewayConfig.class::isInstance)
                       .map(AirlockMicrogatewayConfig.class::cast);
    }

    // Empty when no correlation ID settings are configured for this module.
    public Optional<CorrelationIdSettingsConfig> getCorrelationIdSettingsConfig() {
        return Optional.ofNullable(correlationIdSettings);
    }

    // Empty when realm administration is not configured; recovery mode leaves this field as
    // configured.
    public Optional<RealmAdministrationConfig> getRealmAdministration() {
        return Optional.ofNullable(realmAdministration);
    }

    // Empty when user trail entries are not to be forwarded to a database.
    public Optional<UserTrailLogRepositoryConfig> getUserTrailLogRepositoryConfig() {
        return Optional.ofNullable(logUserTrailToDatabase);
    }

    // Returns the stored list itself, in configured order, since the first authorized entry
    // decides the start page; null is possible on a built instance.
    public List<String> getStartPages() {
        return startPages;
    }

    // Returned directly because the property is required; afterConfigActivation has already passed
    // the recovery flag to it.
    public AdminappAccessControllerConfig getAccessControl() {
        return accessControl;
    }

    // Null when not configured or after recovery mode has dropped it.
    @Nullable
    public LogViewer getLogViewer() {
        return logViewer;
    }

    // Returned as stored; may be null on an instance built without a value, because only the
    // annotation carries the "LAX" default.
    public IamSessionSameSitePolicy getSameSitePolicy() {
        return sameSitePolicy;
    }

    // Returned as stored, without an Optional.
    public AdminappLanguageSettings getLanguageSettings() {
        return languageSettings;
    }

    // Null when not configured or in recovery mode. Callers treat null as "no Service Container
    // link".
    @Nullable
    public String getServiceContainerSharedSecret() {
        return serviceContainerSharedSecret;
    }

    // Required; returned without an Optional.
    public StateRepositoryConfig getStateRepository() {
        return stateRepository;
    }

    // Returns the plain String, possibly the default "app/login", with no Optional wrapper.
    public String getAfterLogoutUrl() {
        return afterLogoutUrl;
    }

    // One of the allowed color names, "blue" by default; no URL-parameter override is applied
    // here.
    public String getSkin() {
        return skin;
    }

    // Read by whoever decides whether a skin URL parameter may replace getSkin.
    public boolean isSkinFromParamAllowed() {
        return skinFromParamAllowed;
    }

    // Returns the configured policy, or the default AdminappContentSecurityPolicyConfig instance
    // when that default has been applied.
    public ContentSecurityPolicyConfig getContentSecurityPolicy() {
        return contentSecurityPolicy;
    }

    // Wrapped in Optional although the property is required.
    public Optional<LicenseAnalyticsConfig> getLicenseAnalytics() {
        return Optional.ofNullable(licenseAnalytics);
    }

    // Returns the list reference as stored; no copy is made.
    public List<ConfigurationExtension> getCustomExtensions() {
        return customExtensions;
    }

    // Recovery mode is exactly the unlicensed state of the whole configuration. It is read on each
    // call, not stored in this object.
    public boolean isInRecoveryMode() {
        return Configuration.isUnlicensed();
    }

    // Runs once the configuration is active. Recovery-mode pruning must come first so that
    // components it drops are already gone when anything later in this hook runs.
    @AfterConfigActivation
    void afterConfigActivation() {
        disableAllComponentsIfInRecoveryMode();
        // Runs after pruning and only reads licenseAnalytics, which recovery mode does not touch.
        logLicenseAnalyticConfiguration();
    }

    // In recovery mode (unlicensed), this drops users, log viewer, maintenance messages and
    // tokens, and clears the service container secret. Each plugin tree is unloaded before its
    // field is nulled, because the unload needs the reference. Afterwards the Optional getters
    // return empty and the nullable getters return null. Other optional components are left as
    // configured.
    private void disableAllComponentsIfInRecoveryMode() {
        // The recovery flag is read here and again for accessControl below; both reads go to
        // Configuration.isUnlicensed(), so they agree within one activation.
        if (isInRecoveryMode()) {
            // Users come first; the four unload-and-null pairs are independent of each other, but
            // each pair must keep its unload before its assignment.
            PluginLoader.unloadPluginTree(users);
            users = null;
            PluginLoader.unloadPluginTree(logViewer);
            logViewer = null;
            PluginLoader.unloadPluginTree(maintenanceMessages);
            maintenanceMessages = null;
            // Tokens are the last plugin tree removed; after this, getTokensConfiguration returns
            // empty.
            PluginLoader.unloadPluginTree(tokens);
            tokens = null;
            // A null secret is the same state as "not configured", so no Service Container link is
            // shown in recovery mode.
            serviceContainerSharedSecret = null;
        }
        // Called on every activation, not only in recovery mode, so access control is also told
        // when recovery mode is off. This dereferences accessControl directly and relies on that
        // property being required.
        accessControl.setRecoveryMode(isInRecoveryMode());
    }

    // The license check comes first: when the license does not permit analytics, the usage flag is
    // never consulted. licenseAnalytics is a required property and is dereferenced without a null
    // check.
    private void logLicenseAnalyticConfiguration() {
        // Example: a license that does not permit analytics logs only the first message, even when
        // usage analytics is enabled in the configuration.
        if (!licenseAnalytics.isAnalyticsPermitted()) {
            LOG.info("Analytics is disabled because the active license does not permit it.");
        } else if (licenseAnalytics.isEnableUsageAnalytics()) {
            // Reached only when analytics is permitted and usage analytics is enabled; the
            // property's display name is inserted into the message.
            LOG.info(String.format("Plugin '%s' is configured to transmit License and Usage Analytics.", LICENSE_ANALYTICS_DISPLAY_NAME));
        } else {
            // Reached when analytics is permitted but usage analytics is off, so only license
            // analytics is reported.
            LOG.info(String.format("Plugin '%s' is configured to only transmit License Analytics. No Usage Analytics are sent.", LICENSE_ANALYTICS_DISPLAY_NAME));
        }
    }

    // Each check throws on its first violation, so the second check only runs when the first
    // passes.
    @ConfigurationValidator
    static void validateAdminapp(
            PluginConfiguration config,
            ConfigurationEnvironment env,
            ConfigurationContext context,
            Environment validationEnvironment) throws PropertyConfigurationException {
        // Both checks receive the same raw configuration, environment and context; the
        // validationEnvironment parameter is not passed on.
        AdminappConfigValidator.checkIfVascoOtpTokenManagerRequired(config, env, context);
        // Runs only when the previous check returned normally, so a configuration with both
        // problems reports just the first.
        AdminappConfigValidator.checkCustomLoginUrl(config, env, context);
    }

    // Rules for the two session strings, checked only when the values are set. The lifetime must
    // be at least the idle timeout, and each must be at least 10 seconds. For example, lifetime
    // "8h" with timeout "30m" passes. Lifetime "20m" with timeout "30m" fails, and timeout "5s"
    // fails the minimum.
    @ConfigurationValidator
    public static void validateSessionDurations(
            PluginConfiguration config,
            ConfigurationEnvironment env,
            ConfigurationContext context,
            Environment valEnv) throws ConfigurationException {
        // Properties are addressed by the name constants, so those constants must stay equal to
        // the field names "sessionLifetime" and "sessionIdleTimeout".
        DurationValidator.validateDurationField1IsLargerOrEqualField2IfBothSet(config,
                SESSION_LIFETIME_PROPERTY, SESSION_LIFETIME_DISPLAY_NAME,
                SESSION_TIMEOUT_PROPERTY, SESSION_TIMEOUT_DISPLAY_NAME,
                env, context
        );
        DurationValidator.validateDurationMinValueIfSet(
                config, SESSION_TIMEOUT_PROPERTY, Duration.ofSeconds(10), env, context);
        DurationValidator.validateDurationMinValueIfSet(
                config, SESSION_LIFETIME_PROPERTY, Duration.ofSeconds(10), env, context);
    }

    public Optional<TechClientsConfig> getTechnicalClients() {
        return Optional.ofNullable(technicalClients);
    }

    public Optional<String> getCustomLoginUrl() {
        return Optional.ofNullable(customLoginUrl);
    }

    // Empty means no loginUrl parameter matches.
    public Optional<Pattern> getAllowedLoginUrlPattern() {
        return Optional.ofNullable(allowedLoginUrlPattern);
    }

    // Empty means no afterLogout parameter matches.
    public Optional<Pattern> getAllowedAfterLogoutUrlPattern() {
        return Optional.ofNullable(allowedAfterLogoutUrlPattern);
    }

    public Optional<String> getInstanceTag() {
        return Optional.ofNullable(instanceTag);
    }

    // Keeps the users list size within the REST page size limit. If the users property resolves to
    // nothing, there is nothing to check.
    @ConfigurationValidator
    public static void validateMaxUsersToList(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Environment valEnv)
            throws ConfigurationException {
        // Reads the users property from the raw configuration being validated, not from the field,
        // because validation runs before an instance is filled. USERS_PROPERTY must therefore
        // equal the field name.
        PluginConfiguration usersConfig = PluginPropertyValueReader.effectivePluginPropertyValue(config, USERS_PROPERTY, env, context);
        if (usersConfig == null) {
            return;
        }
        // The literal must match the property name in the users configuration. It is also passed
        // to the exception so the error is attached to that property.
        Integer maxUsersToList =
                IntegerPropertyValueReader.effectiveIntegerConfigValue(usersConfig, "maxUsersToList", env, context);
        // Fails with NullPointerException instead of a configuration error if the property ever
        // loses its default value.
        Preconditions.checkNotNull(maxUsersToList, "expected to not be null since it has a default value");
        // Computed only after maxUsersToList is known to be non-null, and only when a users
        // configuration exists.
        int maxPageSize = effectiveMaxPageSize(config, env, context);
        // Equal values are allowed. For example, 6000 against a limit of 5000 is rejected, while
        // 5000 is accepted.
        if (maxUsersToList > maxPageSize) {
            // The exception is tied to the users configuration and the "maxUsersToList" property,
            // and its message reports the limit that was applied.
            throw new PropertyConfigurationException(usersConfig, env, context,
                    String.format(
                            "Max Users To List must not be greater than the general page size limit of REST resources "
                            + "(currently %d, see 'Max Page Size' in the 'REST API Configuration')",
                            maxPageSize),
                    "maxUsersToList"
            );
        }
    }

    // Returns the effective page size of the REST configuration when the rest property resolves to
    // an AdminappRestConfig plugin. Otherwise, including when rest resolves to nothing, it falls
    // back to 5000, so any maxUsersToList above 5000 is then rejected.
    private static int effectiveMaxPageSize(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context) throws ConfigurationException {
        // Looks up the rest property in the raw configuration by REST_PROPERTY, independent of the
        // field.
        PluginConfiguration restApiConfig = PluginPropertyValueReader.effectivePluginPropertyValue(config, REST_PROPERTY, env, context);
        // Only the AdminappRestConfig plugin class carries a maxPageSize here; any other plugin
        // class, including the denying default, takes the fallback.
        if (restApiConfig != null && restApiConfig.isOfPluginClass(AdminappRestConfig.class)) {
            // checkNotNull returns its argument, which is then unboxed to int; a null would throw
            // NullPointerException before unboxing.
            return Preconditions.checkNotNull(
                    IntegerPropertyValueReader.effectiveIntegerConfigValue(restApiConfig, "maxPageSize", env, context),
                    "expected to not be null since it has a default value"
            );
        } else {
            // This fallback must match the limit that applies when no AdminappRestConfig is
            // active, because the error message reports it as the current limit.
            return AdminappRestConfigSpec.MAX_PAGE_SIZE_DEFAULT_VALUE;
        }
    }

    // The builder applies none of the annotation defaults. Unset fields stay null, and
    // skinFromParamAllowed stays false.
    @SuppressFBWarnings(justification = "generated code")
    public static AdminappBuilder builder() {
        // Each call returns a fresh builder with every field unset.
        return new AdminappBuilder();
    }

    // Leaves every field at its Java default. Values come only from later assignment.
    @SuppressFBWarnings(justification = "generated code")
    public Adminapp() {
    }

    // Arguments are positional, and several neighbors share a type (the two session strings, the
    // two URL strings, the two patterns). A swap there compiles silently. A new property needs a
    // field here, a parameter, a builder field and setter, and a slot in build().
    @SuppressFBWarnings(justification = "generated code")
    public Adminapp(List<String> startPages, UsersConfiguration users, AdminappAccessControllerConfig accessControl, MaintenanceMessageConfiguration maintenanceMessages, AdministratorsConfiguration administrators, TokensConfiguration tokens, TechClientsConfig technicalClients, AdminappRestConfigSpec rest, GatewayConfig gatewaySettings, AdminappEventSettingsConfig eventSettings, String serviceContainerSharedSecret, LogViewer logViewer, RealmAdministrationConfig realmAdministration, String sessionIdleTimeout, String sessionLifetime, IamSessionSameSitePolicy sameSitePolicy, AdminappLanguageSettings languageSettings, StateRepositoryConfig stateRepository, String customLoginUrl, String afterLogoutUrl, Pattern allowedLoginUrlPattern, Pattern allowedAfterLogoutUrlPattern, String skin, boolean skinFromParamAllowed, String instanceTag, ContentSecurityPolicyConfig contentSecurityPolicy, LicenseAnalyticsConfig licenseAnalytics, UserTrailLogRepositoryConfig logUserTrailToDatabase, CorrelationIdSettingsConfig correlationIdSettings, List<ConfigurationExtension> customExtensions) {
        // Assigns each parameter to the field of the same name with no checks or copies, so lists,
        // patterns and plugin objects are shared with the caller.
        this.startPages = startPages;
        this.users = users;
        this.accessControl = accessControl;
        this.maintenanceMessages = maintenanceMessages;
        this.administrators = administrators;
        this.tokens = tokens;
        this.technicalClients = technicalClients;
        this.rest = rest;
        this.gatewaySettings = gatewaySettings;
        this.eventSettings = eventSettings;
        this.serviceContainerSharedSecret = serviceContainerSharedSecret;
        this.logViewer = logViewer;
        this.realmAdministration = realmAdministration;
        this.sessionIdleTimeout = sessionIdleTimeout;
        this.sessionLifetime = sessionLifetime;
        this.sameSitePolicy = sameSitePolicy;
        this.languageSettings = languageSettings;
        this.stateRepository = stateRepository;
        this.customLoginUrl = customLoginUrl;
        this.afterLogoutUrl = afterLogoutUrl;
        this.allowedLoginUrlPattern = allowedLoginUrlPattern;
        this.allowedAfterLogoutUrlPattern = allowedAfterLogoutUrlPattern;
        this.skin = skin;
        // The only primitive parameter, so this constructor cannot leave the flag unset; false is
        // its default.
        this.skinFromParamAllowed = skinFromParamAllowed;
        this.instanceTag = instanceTag;
        this.contentSecurityPolicy = contentSecurityPolicy;
        this.licenseAnalytics = licenseAnalytics;
        this.logUserTrailToDatabase = logUserTrailToDatabase;
        this.correlationIdSettings = correlationIdSettings;
        this.customExtensions = customExtensions;
    }

    // Mutable builder holding one field per Adminapp property. Each setter overwrites any earlier
    // value and returns this same builder, so calls can be chained in any order and repeated.
    @SuppressFBWarnings(justification = "generated code")
    public static class AdminappBuilder {
        /**
         * Builder fields start at null, except the boolean skinFromParamAllowed, which starts
         * false.
         */
        @SuppressFBWarnings(justification = "generated code")
        private List<String> startPages;
        @SuppressFBWarnings(justification = "generated code")
        private UsersConfiguration users;
        @SuppressFBWarnings(justification = "generated code")
        private AdminappAccessControllerConfig accessControl;
        @SuppressFBWarnings(justification = "generated code")
        private MaintenanceMessageConfiguration maintenanceMessages;
        @SuppressFBWarnings(justification = "generated code")
        private AdministratorsConfiguration administrators;
        @SuppressFBWarnings(justification = "generated code")
        private TokensConfiguration tokens;
        @SuppressFBWarnings(justification = "generated code")
        private TechClientsConfig technicalClients;
        @SuppressFBWarnings(justification = "generated code")
        private AdminappRestConfigSpec rest;
        @SuppressFBWarnings(justification = "generated code")
        private GatewayConfig gatewaySettings;
        @SuppressFBWarnings(justification = "generated code")
        private AdminappEventSettingsConfig eventSettings;
        @SuppressFBWarnings(justification = "generated code")
        private String serviceContainerSharedSecret;
        @SuppressFBWarnings(justification = "generated code")
        private LogViewer logViewer;
        @SuppressFBWarnings(justification = "generated code")
        private RealmAdministrationConfig realmAdministration;
        @SuppressFBWarnings(justification = "generated code")
        private String sessionIdleTimeout;
        @SuppressFBWarnings(justification = "generated code")
        private String sessionLifetime;
        @SuppressFBWarnings(justification = "generated code")
        private IamSessionSameSitePolicy sameSitePolicy;
        @SuppressFBWarnings(justification = "generated code")
        private AdminappLanguageSettings languageSettings;
        @SuppressFBWarnings(justification = "generated code")
        private StateRepositoryConfig stateRepository;
        @SuppressFBWarnings(justification = "generated code")
        private String customLoginUrl;
        @SuppressFBWarnings(justification = "generated code")
        private String afterLogoutUrl;
        @SuppressFBWarnings(justification = "generated code")
        private Pattern allowedLoginUrlPattern;
        @SuppressFBWarnings(justification = "generated code")
        private Pattern allowedAfterLogoutUrlPattern;
        @SuppressFBWarnings(justification = "generated code")
        private String skin;
        /**
         * Primitive, so a builder that never calls skinFromParamAllowed passes false to the
         * constructor.
         */
        @SuppressFBWarnings(justification = "generated code")
        private boolean skinFromParamAllowed;
        @SuppressFBWarnings(justification = "generated code")
        private String instanceTag;
        @SuppressFBWarnings(justification = "generated code")
        private ContentSecurityPolicyConfig contentSecurityPolicy;
        @SuppressFBWarnings(justification = "generated code")
        private LicenseAnalyticsConfig licenseAnalytics;
        @SuppressFBWarnings(justification = "generated code")
        private UserTrailLogRepositoryConfig logUserTrailToDatabase;
        @SuppressFBWarnings(justification = "generated code")
        private CorrelationIdSettingsConfig correlationIdSettings;
        @SuppressFBWarnings(justification = "generated code")
        private List<ConfigurationExtension> customExtensions;

        /**
         * Not public, so code outside this package obtains a builder through Adminapp.builder().
         */
        @SuppressFBWarnings(justification = "generated code")
        AdminappBuilder() {
        }

        /**
         * Stores the list reference itself, so later changes to that list by the caller show up in
         * instances built afterwards.
         */
        @SuppressFBWarnings(justification = "generated code")
        public AdminappBuilder startPages(List<String> startPages) {
            this.startPages = startPages;
            return this;
        }

        /**
         * Passing null, or never calling this, leaves users unset and makes getUsersConfiguration
         * empty on the built instance.
         */
        @SuppressFBWarnings(justification = "generated code")
        public AdminappBuilder users(UsersConfiguration users) {
            this.users = users;
            return this;
        }

        /**
         * Nothing here enforces that this required property is set; build() passes null through if
         * it was not.
         */
        @SuppressFBWarnings(justification = "generated code")
        public AdminappBuilder accessControl(AdminappAccessControllerConfig accessControl) {
            this.accessControl = accessControl;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public AdminappBuilder maintenanceMessages(MaintenanceMessageConfiguration maintenanceMessages) {
            this.maintenanceMessages = maintenanceMessages;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public AdminappBuilder administrators(AdministratorsConfiguration administrators) {
            this.administrators = administrators;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public AdminappBuilder tokens(TokensConfiguration tokens) {
            this.tokens = tokens;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public AdminappBuilder technicalClients(TechClientsConfig technicalClients) {
            this.technicalClients = technicalClients;
            return this;
        }

        /**
         * Without this call the built instance has no rest value, since the denying default exists
         * only in the annotation.
         */
        @SuppressFBWarnings(justification = "generated code")
        public AdminappBuilder rest(AdminappRestConfigSpec rest) {
            this.rest = rest;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public AdminappBuilder gatewaySettings(GatewayConfig gatewaySettings) {
            this.gatewaySettings = gatewaySettings;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public AdminappBuilder eventSettings(AdminappEventSettingsConfig eventSettings) {
            this.eventSettings = eventSettings;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public AdminappBuilder serviceContainerSharedSecret(String serviceContainerSharedSecret) {
            this.serviceContainerSharedSecret = serviceContainerSharedSecret;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public AdminappBuilder logViewer(LogViewer logViewer) {
            this.logViewer = logViewer;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public AdminappBuilder realmAdministration(RealmAdministrationConfig realmAdministration) {
            this.realmAdministration = realmAdministration;
            return this;
        }

        /**
         * The text is stored unparsed; a malformed value only shows up when getSessionIdleTimeout
         * parses it.
         */
        @SuppressFBWarnings(justification = "generated code")
        public AdminappBuilder sessionIdleTimeout(String sessionIdleTimeout) {
            this.sessionIdleTimeout = sessionIdleTimeout;
            return this;
        }

        /**
         * Stored unparsed, like the idle timeout; the builder does not compare it with the idle
         * timeout.
         */
        @SuppressFBWarnings(justification = "generated code")
        public AdminappBuilder sessionLifetime(String sessionLifetime) {
            this.sessionLifetime = sessionLifetime;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public AdminappBuilder sameSitePolicy(IamSessionSameSitePolicy sameSitePolicy) {
            this.sameSitePolicy = sameSitePolicy;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public AdminappBuilder languageSettings(AdminappLanguageSettings languageSettings) {
            this.languageSettings = languageSettings;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public AdminappBuilder stateRepository(StateRepositoryConfig stateRepository) {
            this.stateRepository = stateRepository;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public AdminappBuilder customLoginUrl(String customLoginUrl) {
            this.customLoginUrl = customLoginUrl;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public AdminappBuilder afterLogoutUrl(String afterLogoutUrl) {
            this.afterLogoutUrl = afterLogoutUrl;
            return this;
        }

        /**
         * Takes an already compiled Pattern, so the regex was compiled by the caller before it
         * reaches here.
         */
        @SuppressFBWarnings(justification = "generated code")
        public AdminappBuilder allowedLoginUrlPattern(Pattern allowedLoginUrlPattern) {
            this.allowedLoginUrlPattern = allowedLoginUrlPattern;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public AdminappBuilder allowedAfterLogoutUrlPattern(Pattern allowedAfterLogoutUrlPattern) {
            this.allowedAfterLogoutUrlPattern = allowedAfterLogoutUrlPattern;
            return this;
        }

        /**
         * Accepts any text; the allowed color list lives only in the property annotation.
         */
        @SuppressFBWarnings(justification = "generated code")
        public AdminappBuilder skin(String skin) {
            this.skin = skin;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public AdminappBuilder skinFromParamAllowed(boolean skinFromParamAllowed) {
            this.skinFromParamAllowed = skinFromParamAllowed;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public AdminappBuilder instanceTag(String instanceTag) {
            this.instanceTag = instanceTag;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public AdminappBuilder contentSecurityPolicy(ContentSecurityPolicyConfig contentSecurityPolicy) {
            this.contentSecurityPolicy = contentSecurityPolicy;
            return this;
        }

        /**
         * Nothing here requires this value, although logLicenseAnalyticConfiguration dereferences
         * it after activation.
         */
        @SuppressFBWarnings(justification = "generated code")
        public AdminappBuilder licenseAnalytics(LicenseAnalyticsConfig licenseAnalytics) {
            this.licenseAnalytics = licenseAnalytics;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public AdminappBuilder logUserTrailToDatabase(UserTrailLogRepositoryConfig logUserTrailToDatabase) {
            this.logUserTrailToDatabase = logUserTrailToDatabase;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public AdminappBuilder correlationIdSettings(CorrelationIdSettingsConfig correlationIdSettings) {
            this.correlationIdSettings = correlationIdSettings;
            return this;
        }

        /**
         * Stores the list reference as given, without copying.
         */
        @SuppressFBWarnings(justification = "generated code")
        public AdminappBuilder customExtensions(List<ConfigurationExtension> customExtensions) {
            this.customExtensions = customExtensions;
            return this;
        }

        /**
         * Passes the builder fields in the constructor's parameter order. Keep both lists aligned
         * when adding or moving a property.
         */
        @SuppressFBWarnings(justification = "generated code")
        public Adminapp build() {
            // Each call creates a new Adminapp from the current builder fields, so building twice
            // gives two instances that share the same object-valued fields.
            return new Adminapp(startPages, users, accessControl, maintenanceMessages, administrators, tokens, technicalClients, rest, gatewaySettings, eventSettings, serviceContainerSharedSecret, logViewer, realmAdministration, sessionIdleTimeout, sessionLifetime, sameSitePolicy, languageSettings, stateRepository, customLoginUrl, afterLogoutUrl, allowedLoginUrlPattern, allowedAfterLogoutUrlPattern, skin, skinFromParamAllowed, instanceTag, contentSecurityPolicy, licenseAnalytics, logUserTrailToDatabase, correlationIdSettings, customExtensions);
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        public String toString() {
            // Lists every builder field in constructor order; unset fields print as "null" through
            // string concatenation.
            return "Adminapp.AdminappBuilder(startPages=" + startPages + ", users=" + users + ", accessControl=" + accessControl + ", maintenanceMessages=" + maintenanceMessages + ", administrators=" + administrators + ", tokens=" + tokens + ", technicalClients=" + technicalClients + ", rest=" + rest + ", gatewaySettings=" + gatewaySettings + ", eventSettings=" + eventSettings + ", serviceContainerSharedSecret=" + serviceContainerSharedSecret + ", logViewer=" + logViewer + ", realmAdministration=" + realmAdministration + ", sessionIdleTimeout=" + sessionIdleTimeout + ", sessionLifetime=" + sessionLifetime + ", sameSitePolicy=" + sameSitePolicy + ", languageSettings=" + languageSettings + ", stateRepository=" + stateRepository + ", customLoginUrl=" + customLoginUrl + ", afterLogoutUrl=" + afterLogoutUrl + ", allowedLoginUrlPattern=" + allowedLoginUrlPattern + ", allowedAfterLogoutUrlPattern=" + allowedAfterLogoutUrlPattern + ", skin=" + skin + ", skinFromParamAllowed=" + skinFromParamAllowed + ", instanceTag=" + instanceTag + ", contentSecurityPolicy=" + contentSecurityPolicy + ", licenseAnalytics=" + licenseAnalytics + ", logUserTrailToDatabase=" + logUserTrailToDatabase + ", correlationIdSettings=" + correlationIdSettings + ", customExtensions=" + customExtensions + ")";
        }
    }
}
