/*
 * Holds the Loginapp module configuration as annotated plugin properties that the plugin framework
 * fills in, and exposes them through typed accessors, most of which wrap an optional field in an
 * Optional. The static methods marked @ConfigurationValidator check cross-property rules. They
 * work on the raw PluginConfiguration tree and read each property by the string constant declared
 * next to its field, so a renamed field must keep its constant in step. The get method looks up
 * the active instance for a configuration context through the Configuration singleton. The two
 * lifecycle hooks switch the JWKS provider on or off for the instance's configuration context,
 * after activation and before deactivation.
 */
package com.taldezo.iam.login.app.misc.configuration;

import com.taldezo.iam.authentication.application.configuration.targetapp.TargetApplicationsConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.application.configuration.ConfigurationExtension;
import com.taldezo.iam.common.api.application.configuration.state.StateRepositoryConfig;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.application.configuration.device.DeviceUsageRepositoryConfig;
import com.taldezo.iam.common.application.configuration.gateway.AirlockMicrogatewayConfig;
import com.taldezo.iam.common.application.configuration.gateway.GatewayLoginappConfig;
import com.taldezo.iam.common.application.configuration.geolocation.GeolocationProviderConfig;
import com.taldezo.iam.common.application.configuration.health.ModuleReadinessConfig;
import com.taldezo.iam.common.application.configuration.language.LanguageSettings;
import com.taldezo.iam.common.application.configuration.logging.CorrelationIdSettingsConfig;
import com.taldezo.iam.common.application.configuration.usertrail.UserTrailLogRepositoryConfig;
import com.taldezo.iam.common.infrastructure.service.JwksProvider;
import com.taldezo.iam.core.application.configuration.store.user.UserStoreProvider;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.util.context.ContextExtractor;
import com.taldezo.iam.core.misc.util.context.NoContextExtractor;
import com.taldezo.iam.flow.shared.application.configuration.context.policy.ContextRetentionPolicy;
import com.taldezo.iam.flow.shared.application.configuration.context.policy.RequestContextRetentionPolicy;
import com.taldezo.iam.flow.shared.application.configuration.context.policy.SessionContextRetentionPolicy;
import com.taldezo.iam.flow.ui.application.configuration.ShowLogoutDisclaimerPageConfig;
import com.taldezo.iam.login.api.application.configuration.event.LoginappDomainEventSubscriberConfig;
import com.taldezo.iam.login.app.application.configuration.SecurityConfig;
import com.taldezo.iam.login.app.application.configuration.ui.LoginRestAuthUiConfigValidator;
import com.taldezo.iam.login.app.application.configuration.ui.LoginRestPublicSelfServiceUiConfigValidator;
import com.taldezo.iam.login.app.application.configuration.ui.LoginRestUserSelfRegUiConfigValidator;
import com.taldezo.iam.login.app.application.configuration.ui.ProtectedSelfServiceUiConfigValidator;
import com.taldezo.iam.login.app.misc.config.Configuration;
import com.taldezo.iam.login.app.misc.configuration.oneshot.OneShotAuthenticationConfig;
import com.taldezo.iam.login.application.configuration.event.LoginappEventSettingsConfig;
import com.taldezo.iam.login.application.configuration.gateway.LoginappGatewayConfig;
import com.taldezo.iam.login.misc.plugin.MaintenanceMessageConfig;
import com.taldezo.iam.login.rest.application.configuration.LoginappRestConfigSpec;
import com.taldezo.iam.login.rest.application.configuration.LoginappRestFailedTokenCountsValidator;
import com.taldezo.iam.login.rest.application.configuration.UserSelfInformationConfigValidatorHelper;
import com.taldezo.iam.login.rest.application.configuration.saml2.Saml2FlowIdentityPropagatorConfigValidator;
import com.taldezo.iam.login.rest.application.configuration.ui.LoginappUiConfig;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationContextField;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginPropertyLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.lifecycle.BeforePluginDeactivation;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.framework.domain.service.validation.DurationParser;
import com.taldezo.iam.plugin.framework.domain.service.validation.DurationValidator;
import com.taldezo.iam.plugin.framework.misc.AppId;
import com.taldezo.iam.publicselfservice.application.configuration.PublicSelfServiceFlowsConfig;
import com.taldezo.iam.saml2.application.configuration.SamlConfig;
import com.taldezo.iam.selfservice.application.configuration.ProtectedSelfServicesConfig;
import com.taldezo.iam.techclientreg.application.configuration.TechClientRegistrationRestConfig;
import com.taldezo.iam.userselfreg.application.configuration.FlowBasedUserSelfRegRestConfig;

import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

@Plugin(description = "Configures the Loginapp component.",
        displayName = Loginapp.LOGINAPP_DISPLAY_NAME)
@Groups(
        groupSequence = {
                Loginapp.FLOWS_GROUP,
                "Basic Settings",
                Loginapp.FEDERATION_AND_ENDPOINTS,
                "Advanced Settings"
        },
        openGroups = {
                Loginapp.FLOWS_GROUP,
                "Basic Settings",
                Loginapp.FEDERATION_AND_ENDPOINTS
        }
)
@NoArgsConstructor
public class Loginapp {

    // Public so that other code can refer to the same name that the @Plugin annotation above uses
    // as its displayName.
    public static final String LOGINAPP_DISPLAY_NAME = "Loginapp";
    // Package-private identifiers that serve both as group names in @Groups and as groupIdentifier
    // on fields, so changing one of these strings moves every property that uses the constant
    // along with it.
    static final String FLOWS_GROUP = "Flows and Services";
    static final String FEDERATION_AND_ENDPOINTS = "OpenID Connect, OAuth, SAML, One-Shot";
    // Identifier of the Loginapp configuration built from the plain string "loginapp" through
    // AppId.appId.
    public static final AppId LOGINAPP_CONFIG_IDENTIFIER = AppId.appId("loginapp");

    //****************************************************
    // Flows and Services
    //****************************************************
    @PluginProperty(
            displayName = "Applications and Authentication",
            description = "Settings for target applications with authentication and authorization flows. "
                    + "This property configures the behavior of the REST endpoints. To enable the user interface (single-page application), "
                    + "configure corresponding \"UI Settings\"",
            optional = true
    )
    @GroupProperty(groupIdentifier = FLOWS_GROUP)
    private TargetApplicationsConfig authenticationFlows;

    // Must equal the field name authenticationFlows, because validators read the property by this
    // string. It is used by validateFailedTokenCountsConfigured, validateAuthUiConfiguration and
    // the three SAML validators that take authentication flows as input.
    public final static String AUTHENTICATION_FLOWS_PROPERTY = "authenticationFlows";
    // Same text as the displayName in the annotation above, kept as a constant so that it can be
    // referenced elsewhere.
    public final static String AUTHENTICATION_FLOWS_DISPLAY_NAME = "Applications and Authentication";

    // Optional self-registration REST settings; validateSelfRegUiConfiguration checks them against
    // the UI settings whenever ui is configured, even when this property itself is empty.
    @PluginProperty(
            description = "Settings for user self-registration flows. This property configures the behavior of the REST endpoints. To enable the user interface (single-page application), "
                    + "configure corresponding \"UI Settings\"",
            optional = true,
            displayName = "Self-Registration"
    )
    @GroupProperty(groupIdentifier = FLOWS_GROUP)
    private FlowBasedUserSelfRegRestConfig selfRegFlows;
    // Property name read by validateSelfRegUiConfiguration; it must stay equal to the field name
    // selfRegFlows.
    public final static String SELF_REG_FLOWS_PROPERTY = "selfRegFlows";

    // Optional public self-service flow settings; the public self-service UI validator receives
    // them, possibly null, whenever ui is set.
    @PluginProperty(
            description = "Settings for flow-based public self-service flows. This property configures the behavior of the REST endpoints. To enable the user interface (single-page application), "
                    + "configure corresponding \"UI Settings\"",
            optional = true,
            displayName = "Public Self-Services"
    )
    @GroupProperty(groupIdentifier = FLOWS_GROUP)
    private PublicSelfServiceFlowsConfig publicSelfServiceFlows;
    // Property name read by validatPublicSelfServiceUiConfiguration; it must stay equal to the
    // field name publicSelfServiceFlows.
    public final static String PUBLIC_SELF_SERVICE_FLOWS_FIELD = "publicSelfServiceFlows";

    // Optional protected self-service settings. Its nested "accountLinkingLists" entry drives the
    // account-link persister check in
    // assurePersisterConfiguredIfAccountLinkingListsSelfServiceConfigured.
    @PluginProperty(
            description = "Settings for protected self-services (flows and token management that are accessible to authenticated users). This property configures the behavior of the REST endpoints. "
                    + "To enable the user interface (single-page application), configure corresponding \"UI Settings\"",
            optional = true,
            displayName = "Protected Self-Services"
    )
    @GroupProperty(groupIdentifier = FLOWS_GROUP)
    private ProtectedSelfServicesConfig protectedSelfServices;
    // Property name shared by the account-link persister check and
    // validateProtectedSelfServiceUiConfiguration; it must stay equal to the field name
    // protectedSelfServices.
    public final static String PROTECTED_SELF_SERVICES_PROPERTY = "protectedSelfServices";

    // UI settings. Whether this is set decides whether the four UI validators and
    // validateOnLogoutUiIsValidForSaml run any checks at all.
    @PluginProperty(
            description = "User interface settings.",
            displayName = "UI Settings",
            optional = true
    )
    @GroupProperty(groupIdentifier = FLOWS_GROUP)
    private LoginappUiConfig ui;
    // Property name read by every UI-related validator in this class; it must stay equal to the
    // field name ui.
    public final static String UI_PROPERTY = "ui";
    static final String UI_SETTINGS_DISPLAY_NAME = "UI Settings";
    private static final String UI_HINT = "This property configures the behavior of the REST endpoints. "
            + "To enable the user interface (single-page application), configure corresponding \"UI Settings\"";


    // The annotation marks the user store as optional, while validatePersistency delegates the
    // question of when a store is required to LoginappUserStoreValidator. globalPluginReference
    // lets a globally defined store be referenced here.
    @PluginProperty(
            description = "<p>The user store for the REST API.</p><p><b>Important:</b> "
                    + "A user store is almost always required unless there are only persistency-less authentication flows configured.</p>",
            displayName = "User Store",
            optional = true,
            globalPluginReference = "globalUserStore"
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private UserStoreProvider userStore;
    // Property name read by validateFailedTokenCountsConfigured and
    // validateUserSelfInformationContextDataFieldNamesAvailable; it must stay equal to the field
    // name userStore.
    public final static String USER_STORE_FIELD = "userStore";
    public final static String USER_STORE_DISPLAY_NAME = "User Store";

    // Delegates to the Configuration singleton, so what is returned depends entirely on the
    // configuration that singleton currently holds for the given context.
    public static Loginapp get(final ConfigurationContext context) {
        return Configuration.getInstance().getLoginApp(context);
    }


    //****************************************************
    // Basic Settings
    //****************************************************

    @PluginProperty(
            description = "Loginapp security settings.",
            displayName = "Security Settings",
            defaultValue = SecurityConfig.class,
            optional = true
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private SecurityConfig securitySettings;
    // Display name of the securitySettings property above, which declares SecurityConfig as its
    // default plugin; getSecuritySettings returns that field directly rather than as an Optional.
    public final static String SECURITY_SETTINGS_DISPLAY_NAME = "Security Settings";

    // Declares LanguageSettings as its default plugin; getLanguageSettings returns the field
    // directly.
    @PluginProperty(
            description = "Configures language settings.",
            optional = true,
            defaultValue = LanguageSettings.class
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private LanguageSettings languageSettings;

    // Optional event handling settings; getEventSubscribers turns an absent value into an empty
    // collection, so callers can iterate without a null check.
    @PluginProperty(
            description = "Configures handling of events in the Loginapp.",
            optional = true
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private LoginappEventSettingsConfig eventSettings;

    // Optional maintenance message settings, exposed through getMaintenanceMessages as an
    // Optional.
    @PluginProperty(
            description = "Configures settings related to maintenance messages.",
            optional = true,
            displayName = "Maintenance Messages"
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private MaintenanceMessageConfig maintenanceMessages;
    // Configuration key of the maintenanceMessages property; it must stay equal to the field name.
    public final static String MAINTENANCE_MESSAGE_CONFIG_KEY = "maintenanceMessages";

    // Declared with the general gateway type. getGatewayConfig and getMicrogatewayConfig each
    // return it only when the configured plugin is an instance of their narrower type.
    @PluginProperty(
            description = "Settings regarding an Airlock Gateway or Airlock Microgateway reverse proxy placed in front of Airlock IAM."
                    + "<p>If no settings are configured, extra information from the reverse proxy will not be available "
                    + "and it may be harder to correlate log messages that are written to different log files.</p>"
                    + "",
            optional = true
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private GatewayLoginappConfig gatewaySettings;


    //****************************************************
    // Advanced Settings
    //****************************************************

    @StringProperty(description = "Session idle timeout for the Loginapp. When IAM is deployed behind an Airlock Gateway (WAF), timeout and "
            + "lifetime values should always be longer than those maintained by the Gateway.",
            displayName = "Session Idle Timeout",
            exampleValues = {"30m", "2h 15m"},
            optional = true,
            defaultValue = "30m")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String sessionIdleTimeout;
    // Property name and display name of sessionIdleTimeout, which is stored as text such as "2h
    // 15m" with a default of "30m". validateSessionDurations uses both constants to locate and
    // name the property in its errors.
    private final static String SESSION_TIMEOUT_PROPERTY = "sessionIdleTimeout";
    private final static String SESSION_TIMEOUT_DISPLAY_NAME = "Session Idle Timeout";

    @StringProperty(description = "Session lifetime for the Loginapp. Unlike an idle timeout, the lifetime cannot be extended by activity and "
            + "is always terminated once the lifetime has been reached. When IAM is deployed behind an Airlock Gateway (WAF), timeout and "
            + "lifetime values should always be longer than those maintained by the Gateway.",
            displayName = "Session Lifetime",
            exampleValues = {"4h 30m", "8h"},
            optional = true,
            defaultValue = "8h")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String sessionLifetime;
    // Property name and display name of sessionLifetime, stored as text with a default of "8h";
    // validateSessionDurations requires it to be at least the idle timeout when both are set.
    private final static String SESSION_LIFETIME_PROPERTY = "sessionLifetime";
    private final static String SESSION_LIFETIME_DISPLAY_NAME = "Session Lifetime";

    // SAML settings, licensed for the SamlIdp or SamlSp modules. Several validators read them,
    // together with authenticationFlows and ui, through SAML_SETTINGS_PROPERTY.
    @PluginProperty(description = "Defines SAML IdP (identity propagator) and SAML SP (service provider) settings.",
            optional = true,
            displayName = "SAML Settings")
    @GroupProperty(groupIdentifier = FEDERATION_AND_ENDPOINTS)
    @PluginPropertyLicenseRestriction(moduleAffiliation = {"SamlIdp", "SamlSp"})
    private SamlConfig samlSettings;
    // Property name read by validateSamlDefaultSpInIdentityPropagator,
    // validateSamlUserIdentifyingFlowStep, validateOnLogoutUiIsValidForSaml and
    // validateFlowSpDefaultAppHasSaml2UserIdentifiyingStep.
    public final static String SAML_SETTINGS_PROPERTY = "samlSettings";

    // OAuth 2.0 client settings. Their account link persister is what the account-linking-lists
    // self-service check requires.
    @PluginProperty(description = "Configuration for OAuth 2.0 SSO (Airlock IAM as Client).",
            optional = true,
            displayName = "OAuth 2.0/OIDC Clients")
    @GroupProperty(groupIdentifier = FEDERATION_AND_ENDPOINTS)
    @PluginPropertyLicenseRestriction(moduleAffiliation = "OAuthClient")
    private OAuth2SSOClientSettings oAuth2SSOSettings;
    // Private property name read by the account-link persister check. If this property is absent
    // while account linking lists are configured, the error is reported against this name.
    private final static String OAUTH2_SSO_SETTINGS_PROPERTY = "oAuth2SSOSettings";
    // Quoted into the account-link persister error message, so it must keep matching the
    // displayName in the annotation above.
    public static final String OAUTH_2_0_CLIENT_SETTINGS_DISPLAY_NAME = "OAuth 2.0/OIDC Clients";


    // OAuth 2.0 / OIDC authorization server settings, licensed for the OAuthServer module and
    // exposed as an Optional by getOAuth2ASSettings.
    @PluginProperty(
            description = "<p>Configuration for OAuth 2.0 / OpenID Connect SSO (Airlock IAM as Authorization Server (AS)).</p>",
            optional = true,
            displayName = "OAuth 2.0/OIDC Authorization Servers"
    )
    @GroupProperty(groupIdentifier = FEDERATION_AND_ENDPOINTS)
    @PluginPropertyLicenseRestriction(moduleAffiliation = "OAuthServer")
    private OAuth2AuthorizationServersConfig oAuth2ASSettings;
    // Display name of the authorization server settings; same text as the annotation's
    // displayName.
    public static final String OAUTH2_AS_SETTINGS_DISPLAY_NAME = "OAuth 2.0/OIDC Authorization Servers";

    // Technical client registration settings, licensed for the TechClientRegistration module; the
    // matching getter is getTechnicalClientRegistrationConfig.
    @PluginProperty(
            description = "Configures settings to the registration of technical clients.",
            optional = true,
            displayName = "Technical Client Registration"
    )
    @GroupProperty(groupIdentifier = FEDERATION_AND_ENDPOINTS)
    @PluginPropertyLicenseRestriction(moduleAffiliation = "TechClientRegistration")
    private TechClientRegistrationRestConfig techClientRegistration;

    // One-shot authentication settings; the matching getter is named getOneShotSettings rather
    // than after the field.
    @PluginProperty(
            description = "Configures the one-shot authentication using Airlock Gateway.",
            optional = true,
            displayName = "One-Shot Authentication"
    )
    @GroupProperty(groupIdentifier = FEDERATION_AND_ENDPOINTS)
    private OneShotAuthenticationConfig oneShotAuthentication;

    // Session-less REST settings. The description is HTML assembled from tab-indented lines, and
    // when this property is absent validateUserSelfInformationContextDataFieldNamesAvailable
    // returns without checking anything.
    @PluginProperty(description = "" +
            "\t<p>\n" +
            "\t\tConfigures session-less endpoints of the Loginapp REST API. These endpoints require\n" +
            "\t\tauthentication credentials attached to each request, but don't require previous authentication with a flow.\n" +
            "\t</p>\n" +
            "\t<p>\n" +
            "\t\tThese REST endpoints begin with the resource path <code>/&lt;loginapp-uri&gt;/rest/protected/my/</code>.\n" +
            "\t</p>\n" +
            "\t<p>\n" +
            "\t\tFor most of the session-less protected REST APIs, there is a corresponding flow-based API in the protected self-service REST APIs.\n" +
            "\t\tWhenever possible, prefer the flow-based variant over the session-less configured here.\n" +
            "\t</p>\n",
            optional = true,
            displayName = "Session-less REST Endpoints")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private LoginappRestConfigSpec rest;
    // Property name read by validateUserSelfInformationContextDataFieldNamesAvailable; it must
    // stay equal to the field name rest.
    public final static String REST_PROPERTY = "rest";

    // Placed in "Basic Settings" through its groupIdentifier, even though it sits among the
    // advanced fields in the source; grouping follows the annotation, not the position.
    @PluginProperty(
            description = "If configured, all IPs are geolocalized to provide additional input for the flow engine about approximate geographical location of the request origin. "
                    + "If a geolocation provider is specified, data is potentially persisted.",
            optional = true
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private GeolocationProviderConfig geolocationProvider;

    // The only property here marked optional = false. When a session context retention policy is
    // active, validateStateRepositoryOnlyForDefaultContextIfSessionContextRetentionPolicy rejects
    // any definition of it in a non-default context.
    @PluginProperty(description = "<p>Defines where IAM stores all state. As long as only one instance of IAM is running (no horizontal scaling),\n" +
            "the in-memory repository can be used.</p>\n" +
            "<p>If session context retention is used, this plugin may only be configured in the default context.</p>\n",
            optional = false,
            globalPluginReference = "globalStateRepository"
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private StateRepositoryConfig stateRepository;

    // Property name passed to isPropertyDefinedForContext and used in the state repository context
    // error; it must stay equal to the field name stateRepository.
    public final static String STATE_REPOSITORY_PROPERTY = "stateRepository";

    // supportsContexts = false, so a single extractor applies across configuration contexts; the
    // default plugin is NoContextExtractor.
    @PluginProperty(description = "<p>Specifies how a context is to be extracted from a request.</p>\n" +
            "<p>Depending on what context retention policy is configured, this value might then retained e.g. for the\n" +
            "duration of the request, or the duration of the session. Additionally, depending on what retention policy\n" +
            "is used, this extractor might be evaluated e.g. for each request, or once per session.</p>\n",
            optional = true,
            defaultValue = NoContextExtractor.class,
            supportsContexts = false
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private ContextExtractor contextExtractor;

    // Defaults to RequestContextRetentionPolicy and does not support contexts. Only a
    // SessionContextRetentionPolicy triggers the state repository context check further down.
    @PluginProperty(description = "<p>Specifies how contexts are retained.</p>\n" +
            "<p>This property defines when the context extractor is evaluated, and how long the resulting value is\n" +
            "retained. Depending on the retention policy, the context extractor may be e.g. evaluated once per request,\n" +
            "or once per session.</p>\n",
            optional = true,
            defaultValue = RequestContextRetentionPolicy.class,
            supportsContexts = false
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private ContextRetentionPolicy contextRetentionPolicy;
    // Private property name used to read the effective retention policy in the state repository
    // context validator.
    private final static String CONTEXT_RETENTION_POLICY_PROPERTY = "contextRetentionPolicy";

    // Cronto handler, licensed for the Cronto module and referable as a global plugin; exposed
    // through getCrontoAppCommunication as an Optional.
    @PluginProperty(description = "<p>Cronto Handler to handle direct communication from the Cronto apps. "
            + "This handler is used by the technical Cronto servlets that handle requests to approve push or online validation messages, "
            + "return the transaction list or handle push notificiation ID registration.</p>"
            + "<p>This Cronto Handler is only used if push or online validation are active.</p>",
            globalPluginReference = "globalCrontoSettings",
            displayName = "Cronto App Communication",
            optional = true
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    @PluginPropertyLicenseRestriction(moduleAffiliation = "Cronto")
    private CrontoHandler crontoAppCommunication;
    public final static String CRONTO_APP_COMM_DISPLAY_NAME = "Cronto App Communication";

    // Extensions looked up by type through getCustomExtension. The builder collects them one by
    // one because of @Singular on the constructor parameter.
    @PluginListProperty(description = "Custom extensions for the Loginapp. Allows connecting custom configuration plugins to the IAM Loginapp module.",
            displayName = "Custom Extensions",
            optional = true
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private List<ConfigurationExtension> customExtensions;
    // Display name of the customExtensions list property; same text as the annotation's
    // displayName.
    public final static String CUSTOM_EXTENSIONS_DISPLAY_NAME = "Custom Extensions";

    // Readiness health check settings with a default plugin and no context support;
    // getReadinessHealthCheckEndpoint returns the field directly.
    @PluginProperty(
            description = "Readiness health check endpoint for the Loginapp module.",
            optional = true,
            supportsContexts = false,
            defaultValue = ModuleReadinessConfig.class
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private ModuleReadinessConfig readinessHealthCheckEndpoint;

    // Optional repository that receives user trail entries in addition to the log file, referable
    // as a global plugin.
    @PluginProperty(
            description = "<p>Configures the database settings to use when persisting user trail log entries.</p>" +
                    "\n<p>If this value is defined, then all user trail log messages generated by the Loginapp\n" +
                    "module will additionally be forwarded to the database configured within the referenced\n" +
                    "repository plugin.</p>\n" +
                    "<p>All forwarded log entries are stored inside the table \"USER_TRAIL_LOG\". Note that\n" +
                    "setting this value does not disable writing log messages to the Loginapp log file.</p>",
            globalPluginReference = "globalUserTrailLogRepository",
            optional = true
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private UserTrailLogRepositoryConfig logUserTrailToDatabase;

    // Optional correlation ID settings, referable as a global plugin; exposed through
    // getCorrelationIdSettingsConfig.
    @PluginProperty(
            displayName = "Correlation ID Settings",
            description = "<p>Defines settings for correlation ID transfer and logging inside the Loginapp module.</p>"
                    + "\n<p>If undefined, no correlation ID will be logged for this module.</p>",
            globalPluginReference = "globalCorrelationIdSettings",
            optional = true
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private CorrelationIdSettingsConfig correlationIdSettings;

    // Optional device usage repository, referable as a global plugin; exposed through
    // getDeviceUsageRepositoryConfig.
    @PluginProperty(description = "Configures the database settings to use when persisting device usage data. This repository is used by the Device Usage Processor. "
                                  + "If not configured, the device usages are not stored and thus no conditions and events based on previous/first device usage can be used.",
            globalPluginReference = "globalDeviceUsageRepository",
            optional = true
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private DeviceUsageRepositoryConfig deviceUsageRepositoryConfig;

    // Whether this is set is all that activateJwksIfPresent looks at when it enables or disables
    // the JWKS endpoint for this instance's configuration context.
    @PluginProperty(description = "<p>Enables a JWKS endpoint for all keys used in Loginapp, if configured.</p>\n"
            + "<p>The JWKS endpoint URL is <code>/&lt;loginapp-uri&gt;/rest/public/jwks/</code><p>\n",
            displayName = "JWKS Settings",
            optional = true
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private JwksLoginappConfig jwksSettings;


    ////////////////////////
    ///// Convenience /////
    ///////////////////////

    @ConfigurationContextField
    private ConfigurationContext configurationContext = ConfigurationContext.defaultContext();

    // Lombok generates a builder from this constructor. Because of @Singular, customExtensions is
    // gathered from repeated single-item calls and ends up as an empty list rather than null when
    // none are added. configurationContext is not a parameter, so builder-made instances keep the
    // default context. With the no-args constructor, every field starts as null except
    // configurationContext.
    @Builder
    public Loginapp(TargetApplicationsConfig authenticationFlows, FlowBasedUserSelfRegRestConfig selfRegFlows,
            PublicSelfServiceFlowsConfig publicSelfServiceFlows, ProtectedSelfServicesConfig protectedSelfServices,
            LoginappUiConfig ui, UserStoreProvider userStore, SecurityConfig securitySettings,
            LanguageSettings languageSettings, LoginappEventSettingsConfig eventSettings,
            MaintenanceMessageConfig maintenanceMessages, GatewayLoginappConfig gatewaySettings,
            String sessionIdleTimeout, String sessionLifetime, SamlConfig samlSettings,
            OAuth2SSOClientSettings oAuth2SSOSettings, OAuth2AuthorizationServersConfig oAuth2ASSettings,
            TechClientRegistrationRestConfig techClientRegistration, OneShotAuthenticationConfig oneShotAuthentication,
            LoginappRestConfigSpec rest, GeolocationProviderConfig geolocationProvider,
            StateRepositoryConfig stateRepository, ContextExtractor contextExtractor,
            ContextRetentionPolicy contextRetentionPolicy, CrontoHandler crontoAppCommunication,
            @Singular List<ConfigurationExtension> customExtensions, ModuleReadinessConfig readinessHealthCheckEndpoint,
            UserTrailLogRepositoryConfig logUserTrailToDatabase, CorrelationIdSettingsConfig correlationIdSettings,
            DeviceUsageRepositoryConfig deviceUsageRepositoryConfig, JwksLoginappConfig jwksSettings) {
        this.authenticationFlows = authenticationFlows;
        this.selfRegFlows = selfRegFlows;
        this.publicSelfServiceFlows = publicSelfServiceFlows;
        this.protectedSelfServices = protectedSelfServices;
        this.ui = ui;
        this.userStore = userStore;
        this.securitySettings = securitySettings;
        this.languageSettings = languageSettings;
        this.eventSettings = eventSettings;
        this.maintenanceMessages = maintenanceMessages;
        this.gatewaySettings = gatewaySettings;
        this.sessionIdleTimeout = sessionIdleTimeout;
        this.sessionLifetime = sessionLifetime;
        this.samlSettings = samlSettings;
        this.oAuth2SSOSettings = oAuth2SSOSettings;
        this.oAuth2ASSettings = oAuth2ASSettings;
        this.techClientRegistration = techClientRegistration;
        this.oneShotAuthentication = oneShotAuthentication;
        this.rest = rest;
        this.geolocationProvider = geolocationProvider;
        this.stateRepository = stateRepository;
        this.contextExtractor = contextExtractor;
        this.contextRetentionPolicy = contextRetentionPolicy;
        this.crontoAppCommunication = crontoAppCommunication;
        // getCustomExtension calls stream() on this list, so any instance on which it is called
        // needs a non-null list here.
        this.customExtensions = customExtensions;
        this.readinessHealthCheckEndpoint = readinessHealthCheckEndpoint;
        this.logUserTrailToDatabase = logUserTrailToDatabase;
        this.correlationIdSettings = correlationIdSettings;
        this.deviceUsageRepositoryConfig = deviceUsageRepositoryConfig;
        this.jwksSettings = jwksSettings;
    }

    // Returns an empty list when no event settings are configured, so callers never have to handle
    // null.
    public Collection<LoginappDomainEventSubscriberConfig> getEventSubscribers() {
        return eventSettings != null ? eventSettings.getEventSubscribers() : Collections.emptyList();
    }

    // Same field as getEventSubscribers uses, but wrapped as an Optional so that callers can tell
    // when event settings are absent.
    public Optional<LoginappEventSettingsConfig> getEventSettings() {
        return Optional.ofNullable(eventSettings);
    }

    // Parses the stored text, for example the default "30m", with a new DurationParser on every
    // call; the parsed value is not cached.
    public Duration getSessionIdleTimeout() {
        return new DurationParser(sessionIdleTimeout).getDuration();
    }

    // Parses sessionLifetime (default "8h") on each call in the same way as getSessionIdleTimeout.
    public Duration getSessionLifetime() {
        return new DurationParser(sessionLifetime).getDuration();
    }

    // Like the other Optional getters, this wraps a nullable field with Optional.ofNullable, so an
    // unset property comes back as Optional.empty().
    public Optional<SamlConfig> getSamlSettings() {
        return Optional.ofNullable(samlSettings);
    }

    // Exposes the OAuth client settings whose account link persister is checked by
    // assurePersisterConfiguredIfAccountLinkingListsSelfServiceConfigured.
    public Optional<OAuth2SSOClientSettings> getOAuth2SSOSettings() {
        return Optional.ofNullable(oAuth2SSOSettings);
    }

    public Optional<OAuth2AuthorizationServersConfig> getOAuth2ASSettings() {
        return Optional.ofNullable(oAuth2ASSettings);
    }

    // Returns the oneShotAuthentication field under a different accessor name.
    public Optional<OneShotAuthenticationConfig> getOneShotSettings() {
        return Optional.ofNullable(oneShotAuthentication);
    }

    // Returns the session-less REST settings stored in the field rest.
    public Optional<LoginappRestConfigSpec> getRestConfig() {
        return Optional.ofNullable(rest);
    }

    // Returns the first extension, in list order, whose runtime class is requiredType or a subtype
    // of it, cast to that type. An interface works as requiredType too. If two extensions
    // implement the requested interface, only the earlier one is returned, and with no match the
    // result is empty.
    public <T> Optional<T> getCustomExtension(final Class<T> requiredType) {
        return customExtensions.stream()
                .filter(ext -> requiredType.isAssignableFrom(ext.getClass()))
                .map(requiredType::cast)
                .findFirst();
    }

    // Empty when no authentication flows are configured; the REST behaviour for target
    // applications depends on this value.
    public Optional<TargetApplicationsConfig> getAuthenticationFlows() {
        return Optional.ofNullable(authenticationFlows);
    }

    // Returns the selfRegFlows field; the accessor name differs from the field name.
    public Optional<FlowBasedUserSelfRegRestConfig> getSelfRegistrationFlows() {
        return Optional.ofNullable(selfRegFlows);
    }

    // Wraps protectedSelfServices as an Optional.
    public Optional<ProtectedSelfServicesConfig> getProtectedSelfServices() {
        return Optional.ofNullable(protectedSelfServices);
    }

    // Wraps publicSelfServiceFlows as an Optional.
    public Optional<PublicSelfServiceFlowsConfig> getPublicSelfServiceFlows() {
        return Optional.ofNullable(publicSelfServiceFlows);
    }

    // Wraps the UI settings as an Optional.
    public Optional<LoginappUiConfig> getUi() {
        return Optional.ofNullable(ui);
    }

    // Resolves the configured provider to its UserStore. By Optional.map semantics, the result is
    // empty both when no provider is set and when the provider returns null.
    public Optional<UserStore> getUserStore() {
        return Optional.ofNullable(userStore)
                .map(UserStoreProvider::getUserStore);
    }

    // Wraps the maintenance message settings as an Optional.
    public Optional<MaintenanceMessageConfig> getMaintenanceMessages() {
        return Optional.ofNullable(maintenanceMessages);
    }

    // Returns techClientRegistration under a longer accessor name.
    public Optional<TechClientRegistrationRestConfig> getTechnicalClientRegistrationConfig() {
        return Optional.ofNullable(techClientRegistration);
    }

    // Narrows gatewaySettings to LoginappGatewayConfig. A value of any other subtype gives empty
    // here, and a value matching neither this nor AirlockMicrogatewayConfig gives empty from both
    // accessors.
    public Optional<LoginappGatewayConfig> getGatewayConfig() {
        return Optional.ofNullable(gatewaySettings)
                .filter(LoginappGatewayConfig.class::isInstance)
                .map(LoginappGatewayConfig.class::cast);
    }

    // Counterpart of getGatewayConfig that narrows the same field to AirlockMicrogatewayConfig
    // instead.
    public Optional<AirlockMicrogatewayConfig> getMicrogatewayConfig() {
        return Optional.ofNullable(gatewaySettings)
                .filter(AirlockMicrogatewayConfig.class::isInstance)
                .map(AirlockMicrogatewayConfig.class::cast);
    }

    // Wraps the correlation ID settings as an Optional.
    public Optional<CorrelationIdSettingsConfig> getCorrelationIdSettingsConfig() {
        return Optional.ofNullable(correlationIdSettings);
    }

    // Wraps the Cronto handler as an Optional.
    public Optional<CrontoHandler> getCrontoAppCommunication() {
        return Optional.ofNullable(crontoAppCommunication);
    }

    // Wraps the geolocation provider settings as an Optional.
    public Optional<GeolocationProviderConfig> getGeolocationProvider() {
        return Optional.ofNullable(geolocationProvider);
    }

    // Returns the logUserTrailToDatabase field as an Optional under a repository-oriented name.
    public Optional<UserTrailLogRepositoryConfig> getUserTrailLogRepositoryConfig() {
        return Optional.ofNullable(logUserTrailToDatabase);
    }

    // Wraps the device usage repository settings as an Optional.
    public Optional<DeviceUsageRepositoryConfig> getDeviceUsageRepositoryConfig() {
        return Optional.ofNullable(deviceUsageRepositoryConfig);
    }

    // Reads the same field that the JWKS lifecycle hooks test for presence.
    public Optional<JwksLoginappConfig> getJwksSettings() {
        return Optional.ofNullable(jwksSettings);
    }

    //////////////////////////////
    ///// CUSTOM VALIDATIONS /////
    //////////////////////////////

    @ConfigurationValidator
    public static void checkConfigDependencies(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {
        // The only rule checked by checkConfigDependencies; the rule itself lives in a
        // package-private static method.
        assurePersisterConfiguredIfAccountLinkingListsSelfServiceConfigured(config, env, context);
    }

    // Requires an account link persister whenever the protected self-service "accountLinkingLists"
    // is configured. If the OAuth client settings already have a persister, or there are no
    // protected self-services, or no account linking lists, nothing is reported. Otherwise the
    // error names either the missing OAuth client settings or their missing persister.
    static void assurePersisterConfiguredIfAccountLinkingListsSelfServiceConfigured(PluginConfiguration loginAppConfig, ConfigurationEnvironment env,
            ConfigurationContext context) throws ConfigurationException {
        // Effective values come from the raw configuration for the given environment and context,
        // and they are null when a property is not set.
        PluginConfiguration oauthSsoSettings = PluginPropertyValueReader.effectivePluginPropertyValue(loginAppConfig, OAUTH2_SSO_SETTINGS_PROPERTY, env, context);
        PluginConfiguration protectedSelfServices = PluginPropertyValueReader.effectivePluginPropertyValue(loginAppConfig,
                PROTECTED_SELF_SERVICES_PROPERTY, env, context);

        // A configured persister satisfies the rule whatever the self-services contain, so the
        // method returns without reading them.
        if (oauthSsoSettings != null && OAuth2SSOClientSettings.isAccountLinkPersisterConfigured(oauthSsoSettings, env, context)) {
            return;
        } else if (protectedSelfServices == null) {
            return;
        }

        // The nested property is read by its literal name "accountLinkingLists" inside the
        // protected self-services configuration.
        PluginConfiguration accountLinkingListsSelfServiceSettings = PluginPropertyValueReader.effectivePluginPropertyValue(protectedSelfServices, "accountLinkingLists",
                env, context);
        // No account linking lists means no persister is needed, even if OAuth client settings
        // without a persister exist.
        if (accountLinkingListsSelfServiceSettings == null) {
            return;
        } else if (oauthSsoSettings == null) {
            throw new PropertyConstraintViolationException(OAUTH2_SSO_SETTINGS_PROPERTY, loginAppConfig, env, context,
                    LogUtil.quote(OAUTH_2_0_CLIENT_SETTINGS_DISPLAY_NAME) +
                            " with an Account Link Persister is required when self-service " + LogUtil.quote("Account Linking Lists") + " is configured.");
        } else {
            // Case with OAuth client settings present but no persister: the violation points at
            // their "accountLinkPersister" property instead of at the Loginapp.
            throw new PropertyConstraintViolationException("accountLinkPersister", oauthSsoSettings, env, context,
                    "Account Link Persister is required when self-service " + LogUtil.quote("Account Linking Lists") + " is configured.");
        }
    }

    // Runs the failed-token-count check only when both a user store and authentication flows are
    // configured; if either one is missing, the validator is never built.
    @ConfigurationValidator
    static void validateFailedTokenCountsConfigured(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context,
            Environment valEnv) throws ConfigurationException {
        final PluginConfiguration storeConfig = PluginPropertyValueReader.effectivePluginPropertyValue(config, USER_STORE_FIELD, env, context);
        PluginConfiguration authFlowsConfig = PluginPropertyValueReader.effectivePluginPropertyValue(config, AUTHENTICATION_FLOWS_PROPERTY, env, context);
        if (authFlowsConfig != null && storeConfig != null) {
            var authUiValidator = new LoginappRestFailedTokenCountsValidator(storeConfig, env, context);
            authUiValidator.validateFailedTokenCountsConfigured();
        }
    }

    // Does nothing unless UI settings exist. The authentication flows value is passed as read,
    // possibly null, so the validator receives both the missing and the present cases.
    @ConfigurationValidator
    static void validateAuthUiConfiguration(final PluginConfiguration config, final ConfigurationEnvironment env, final ConfigurationContext context,
            final Environment validationEnvironment)
            throws ConfigurationException {
        final PluginConfiguration uiConfig = PluginPropertyValueReader.effectivePluginPropertyValue(config, UI_PROPERTY, env, context);
        if (uiConfig != null) {
            final PluginConfiguration authFlowsConfig = PluginPropertyValueReader.effectivePluginPropertyValue(config, AUTHENTICATION_FLOWS_PROPERTY, env, context);
            var authUiValidator = new LoginRestAuthUiConfigValidator(authFlowsConfig, uiConfig, config, env, context);
            authUiValidator.validateAuthUiConfig();
        }
    }

    // Runs only when UI settings exist, and passes the self-registration flows even when they are
    // null, together with the whole Loginapp configuration.
    @ConfigurationValidator
    static void validateSelfRegUiConfiguration(final PluginConfiguration config, final ConfigurationEnvironment env, final ConfigurationContext context,
            final Environment validationEnvironment)
            throws ConfigurationException {
        final PluginConfiguration uiConfig = PluginPropertyValueReader.effectivePluginPropertyValue(config, UI_PROPERTY, env, context);
        if (uiConfig != null) {
            final PluginConfiguration selfRegConfig = PluginPropertyValueReader.effectivePluginPropertyValue(config, SELF_REG_FLOWS_PROPERTY, env, context);
            var selfRegUiValidator = new LoginRestUserSelfRegUiConfigValidator(selfRegConfig, uiConfig, config, env, context);
            selfRegUiValidator.validateSelfRegUiConfig();
        }
    }

    // Same pattern as the other UI checks, applied to protected self-services: UI settings must be
    // present, and the services configuration may be null.
    @ConfigurationValidator
    static void validateProtectedSelfServiceUiConfiguration(
            final PluginConfiguration config, final ConfigurationEnvironment env,
            final ConfigurationContext context, final Environment validationEnvironment) throws ConfigurationException {
        final PluginConfiguration uiConfig = PluginPropertyValueReader.effectivePluginPropertyValue(config, UI_PROPERTY, env, context);
        if (uiConfig != null) {
            final PluginConfiguration protectedSelfServicesConfig = PluginPropertyValueReader.effectivePluginPropertyValue(config, PROTECTED_SELF_SERVICES_PROPERTY, env, context);
            final ProtectedSelfServiceUiConfigValidator validator = new ProtectedSelfServiceUiConfigValidator(
                    protectedSelfServicesConfig,
                    uiConfig,
                    config,
                    env,
                    context);
            validator.validate();
        }
    }

    // Same pattern for public self-service flows; the validator gets the flows (possibly null),
    // the UI configuration and the Loginapp configuration.
    @ConfigurationValidator
    static void validatPublicSelfServiceUiConfiguration(
            final PluginConfiguration config,
            final ConfigurationEnvironment env,
            final ConfigurationContext context,
            final Environment validationEnvironment)
            throws ConfigurationException {
        final PluginConfiguration uiConfig = PluginPropertyValueReader.effectivePluginPropertyValue(config, UI_PROPERTY, env, context);
        if (uiConfig != null) {
            final PluginConfiguration publicSelfServiceFlowsConfig =
                    PluginPropertyValueReader.effectivePluginPropertyValue(config, PUBLIC_SELF_SERVICE_FLOWS_FIELD, env, context);
            final LoginRestPublicSelfServiceUiConfigValidator validator =
                    new LoginRestPublicSelfServiceUiConfigValidator(publicSelfServiceFlowsConfig, uiConfig, config, env, context);
            validator.validate();
        }
    }

    // Runs on every validation, with no precondition here; when a user store is required is
    // decided entirely by LoginappUserStoreValidator.
    @ConfigurationValidator
    static void validatePersistency(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Environment validationEnvironment)
            throws ConfigurationException {
        final LoginappUserStoreValidator validator = new LoginappUserStoreValidator(config, env, context);
        validator.validateUserStoreRequired();
    }

    // Ensures that every context data name used by the user self-information settings in the REST
    // configuration is also configured in the user store. For example, names {email, mobile}
    // against store names {email} fail with "mobile" as the offending name.
    @ConfigurationValidator
    static void validateUserSelfInformationContextDataFieldNamesAvailable(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context,
            Environment validationEnvironment) throws ConfigurationException {

        // The REST configuration is the only source of self-information names, so when it is
        // absent the method returns early.
        final PluginConfiguration restConfig = PluginPropertyValueReader.effectivePluginPropertyValue(config, REST_PROPERTY, env, context);
        if (restConfig == null) {
            // everything is empty anyway
            return;
        }

        // storeConfig may be null; the helper then decides whether store names are available.
        final PluginConfiguration storeConfig = PluginPropertyValueReader.effectivePluginPropertyValue(config, USER_STORE_FIELD, env, context);
        var userSelfInformationContextDataNames = UserSelfInformationConfigValidatorHelper.getContextDataNamesFromUserSelfInformationConfig(restConfig, env, context);
        // The result is an Optional. When it is empty, the condition below is false and the check
        // passes without comparing anything.
        var userStoreContextDataNames = UserSelfInformationConfigValidatorHelper.getContextDataNamesFromUserStoreConfig(storeConfig, env, context);

        // containsAll is true when the self-information names are a subset of the store names, and
        // only a non-subset leads to the error.
        if (userStoreContextDataNames.isPresent() && !userStoreContextDataNames.get().containsAll(userSelfInformationContextDataNames)) {
            // Removes the known names from the self-information collection in place, leaving only
            // the offending ones. This requires the helper to return a modifiable collection.
            userSelfInformationContextDataNames.removeAll(userStoreContextDataNames.get());
            final String offendingNames = String.join(", ", userSelfInformationContextDataNames);
            // The error is attached to "userSelfServiceSettings" inside the REST configuration and
            // lists the offending names joined by ", ".
            throw new PropertyConstraintViolationException(
                    "userSelfServiceSettings",
                    restConfig,
                    env,
                    context,
                    String.format("The User Self-Service Settings refer to items not configured as (additional) context data items in the user store. Name(s): '%s'", offendingNames)
            );
        }
    }

    // Wraps both inputs as Optionals and leaves it to Saml2FlowIdentityPropagatorConfigValidator
    // to decide what an absent value means; this method itself never returns early.
    @ConfigurationValidator
    static void validateSamlDefaultSpInIdentityPropagator(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context,
            Environment validationEnvironment) throws ConfigurationException {
        final Optional<PluginConfiguration> authenticationFlows = Optional
                .ofNullable(PluginPropertyValueReader.effectivePluginPropertyValue(config, AUTHENTICATION_FLOWS_PROPERTY, env, context));
        final Optional<PluginConfiguration> samlConfig = Optional.ofNullable(PluginPropertyValueReader.effectivePluginPropertyValue(config, SAML_SETTINGS_PROPERTY, env, context));
        Saml2FlowIdentityPropagatorConfigValidator.builder()
                .authenticationFlows(authenticationFlows)
                .samlConfig(samlConfig)
                .environment(env)
                .context(context)
                .build().validate();
    }

    // Same input preparation as the identity propagator check, passed to
    // Saml2UserIdentifyingFlowStepConfigValidator.
    @ConfigurationValidator
    static void validateSamlUserIdentifyingFlowStep(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context,
            Environment validationEnvironment) throws ConfigurationException {
        final Optional<PluginConfiguration> authenticationFlows = Optional
                .ofNullable(PluginPropertyValueReader.effectivePluginPropertyValue(config, AUTHENTICATION_FLOWS_PROPERTY, env, context));
        final Optional<PluginConfiguration> samlConfig = Optional
                .ofNullable(PluginPropertyValueReader.effectivePluginPropertyValue(config, SAML_SETTINGS_PROPERTY, env, context));
        Saml2UserIdentifyingFlowStepConfigValidator.builder()
                .authenticationFlows(authenticationFlows)
                .samlConfig(samlConfig)
                .environment(env)
                .context(context)
                .build()
                .validate();
    }

    // Rejects a "Show Logout Disclaimer Page" onLogout setting in the authentication UI when any
    // SAML flow is configured, whether it is an IdP flow or one or more SP flows.
    @ConfigurationValidator
    static void validateOnLogoutUiIsValidForSaml(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context,
            Environment validationEnvironment) throws ConfigurationException {

        final PluginConfiguration loginRestUiConfig = PluginPropertyValueReader.effectivePluginPropertyValue(config, UI_PROPERTY, env, context);
        final PluginConfiguration samlConfig = PluginPropertyValueReader.effectivePluginPropertyValue(config, SAML_SETTINGS_PROPERTY, env, context);

        // Both SAML settings and UI settings must exist before the nested lookups below are
        // attempted.
        if (samlConfig == null || loginRestUiConfig == null) return;

        final PluginConfiguration samlIdpFlowConfig = PluginPropertyValueReader.effectivePluginPropertyValue(samlConfig, "samlFlowIdpSettings", env, context);
        final List<PluginConfiguration> samlSpFlowConfig = PluginListPropertyValueReader.effectivePluginListPropertyValue(samlConfig, "samlFlowSpSettings", env, context);
        final PluginConfiguration authenticationUiConfig = PluginPropertyValueReader.effectivePluginPropertyValue(loginRestUiConfig, "authenticationUi", env, context);
        // Nothing to check without an authentication UI, or when there is neither an IdP flow nor
        // any SP flow; a single SP entry alone is enough to continue.
        if (authenticationUiConfig == null || (samlIdpFlowConfig == null && samlSpFlowConfig.isEmpty())) return;

        PluginConfiguration onLogoutConfig = PluginPropertyValueReader.effectivePluginPropertyValue(authenticationUiConfig, "onLogout", env, context);
        // Only the concrete plugin class matters here; an unset onLogout or any other class
        // passes.
        if (onLogoutConfig != null && onLogoutConfig.isOfPluginClass(ShowLogoutDisclaimerPageConfig.class)) {
            // Reported as a type mismatch on the authentication UI's "onLogout" property, not as a
            // constraint violation.
            throw new PropertyTypeMismatchException(
                    "onLogout",
                    authenticationUiConfig,
                    env,
                    context,
                    "On Logout Settings must not be of type: \"Show Logout Disclaimer Page Config\" if a SAML Flow is present"
            );
        }
    }

    // Prepares the authentication flows and SAML settings as Optionals and lets
    // Saml2SpDefaultAppValidator apply its rules.
    @ConfigurationValidator
    static void validateFlowSpDefaultAppHasSaml2UserIdentifiyingStep(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context,
            Environment validationEnvironment) throws ConfigurationException {

        final Optional<PluginConfiguration> authenticationFlowsConfig =
                Optional.ofNullable(PluginPropertyValueReader.effectivePluginPropertyValue(config, AUTHENTICATION_FLOWS_PROPERTY, env, context));
        final Optional<PluginConfiguration> saml2Config = Optional.ofNullable(PluginPropertyValueReader.effectivePluginPropertyValue(config, SAML_SETTINGS_PROPERTY, env, context));

        Saml2SpDefaultAppValidator.builder()
                .authenticationFlowsConfig(authenticationFlowsConfig)
                .saml2Config(saml2Config)
                .environment(env)
                .context(context)
                .build()
                .validate();
    }

    // Checks three rules on the raw duration strings. The lifetime must be at least the idle
    // timeout when both are set, and each value, if set, must be at least 10 seconds. For example,
    // an idle timeout of "2h" with a lifetime of "1h" fails the first rule, and an idle timeout of
    // "5s" fails the minimum.
    @ConfigurationValidator
    public static void validateSessionDurations(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Environment valEnv)
            throws ConfigurationException {
        // The first field name passed is the one that must be larger or equal: lifetime first,
        // idle timeout second.
        DurationValidator.validateDurationField1IsLargerOrEqualField2IfBothSet(config,
                SESSION_LIFETIME_PROPERTY, SESSION_LIFETIME_DISPLAY_NAME,
                SESSION_TIMEOUT_PROPERTY, SESSION_TIMEOUT_DISPLAY_NAME,
                env, context);
        // The 10-second minimum is applied separately to each property, so a set value below it
        // fails even when the other value is unset.
        DurationValidator.validateDurationMinValueIfSet(config, SESSION_TIMEOUT_PROPERTY, Duration.ofSeconds(10), env, context);
        DurationValidator.validateDurationMinValueIfSet(config, SESSION_LIFETIME_PROPERTY, Duration.ofSeconds(10), env, context);
    }

    // With a session context retention policy, the state repository may be defined only in the
    // default configuration context. Other policies skip the check entirely.
    @ConfigurationValidator
    public static void validateStateRepositoryOnlyForDefaultContextIfSessionContextRetentionPolicy(PluginConfiguration loginappConfiguration,
            ConfigurationEnvironment env, ConfigurationContext loginappConfigurationContext, Environment validationEnvironment) throws ConfigurationException {

        final PluginConfiguration contextRetentionPolicy = PluginPropertyValueReader.effectivePluginPropertyValue(loginappConfiguration, CONTEXT_RETENTION_POLICY_PROPERTY, env,
                loginappConfigurationContext);
        // Decided by the plugin class of the effective retention policy; any class other than
        // SessionContextRetentionPolicy ends the check here.
        if (!contextRetentionPolicy.isOfPluginClass(SessionContextRetentionPolicy.class)) {
            // all is fine
            return;
        }

        // Walks every configuration context in use, and stops at the first non-default context
        // that defines stateRepository itself. The default context is allowed to define it.
        for (final ConfigurationContext context : loginappConfiguration.getUsedConfigurationContexts(env)) {
            if (!context.isDefaultContext() && loginappConfiguration.isPropertyDefinedForContext(STATE_REPOSITORY_PROPERTY, env, context)) {
                // The violation names stateRepository and the offending context, and the message
                // quotes that context's identifier.
                throw new PropertyConstraintViolationException(STATE_REPOSITORY_PROPERTY,
                        contextRetentionPolicy,
                        env,
                        context,
                        "Session context retention is being used but the state repository is configured for the following non-default configuration context: " +
                                LogUtil.quote(context.getIdentifier())
                );
            }
        }
    }

    // Unlike the Optional accessors, this one and the following getters return the field as
    // stored. securitySettings, languageSettings, contextExtractor, contextRetentionPolicy and
    // readinessHealthCheckEndpoint declare default plugins in their annotations.
    public SecurityConfig getSecuritySettings() {
        return securitySettings;
    }

    public LanguageSettings getLanguageSettings() {
        return languageSettings;
    }

    public ContextExtractor getContextExtractor() {
        return contextExtractor;
    }

    public ContextRetentionPolicy getContextRetentionPolicy() {
        return contextRetentionPolicy;
    }

    // Returns the stored list reference itself rather than a copy.
    public List<ConfigurationExtension> getCustomExtensions() {
        return customExtensions;
    }

    public ModuleReadinessConfig getReadinessHealthCheckEndpoint() {
        return readinessHealthCheckEndpoint;
    }

    // Returns the state repository, the property declared as optional = false.
    public StateRepositoryConfig getStateRepository() {
        return stateRepository;
    }

    // Runs after configuration activation and passes whether jwksSettings is present. An
    // activation without JWKS settings therefore actively sets the provider to disabled for this
    // context, rather than leaving an earlier state in place. configurationContext is set through
    // @ConfigurationContextField and otherwise keeps the default context.
    @AfterConfigActivation
    void activateJwksIfPresent() {
        JwksProvider.setEnabled(configurationContext, jwksSettings != null);
    }

    // Runs before the plugin is deactivated, and disables JWKS for the same configuration context
    // that activateJwksIfPresent used.
    @BeforePluginDeactivation
    void deactivateJwks() {
        JwksProvider.setEnabled(configurationContext, false);
    }

}
