/*
 * Holds the settings an OAuth 2.0 SSO flow client needs beyond the inherited client settings: the
 * provider identifier, the redirect URI, optional resource requests, account-linking self-service
 * and a red flag for a missing account link. Subclasses supply the HTTP client configuration, the
 * token endpoint authentication and the pushed authorization request endpoint. When the
 * configuration is activated, the annotated hook builds an HTTP client from the subclass's
 * configuration and stores it for subclasses to read. A static validator reads the effective
 * property values and rejects combinations of account-linking options that do not fit together.
 */
package com.taldezo.iam.oauth2.application.configuration;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.domain.model.provider.ProviderId;
import com.taldezo.iam.core.domain.model.http.client.HttpClient;
import com.taldezo.iam.core.misc.util.httpclient.HttpClientConfig;
import com.taldezo.iam.flow.api.application.configuration.redflag.RedFlagConfig;
import com.taldezo.iam.oauth2.application.configuration.accountlinking.AccountLinkingSelfServiceConfig;
import com.taldezo.iam.oauth2.application.configuration.accountregistration.AccountRegistrationConfig;
import com.taldezo.iam.oauth2.application.configuration.client.OAuth2ClientResourceRequest;
import com.taldezo.iam.oauth2.application.configuration.client.OAuth2RedirectUriConfig;
import com.taldezo.iam.oauth2.application.configuration.client.OAuth2RequestBuilderConfig;
import com.taldezo.iam.oauth2.application.configuration.logging.OAuth2LoggingSettings;
import com.taldezo.iam.oauth2.domain.model.client.communication.OAuth2TokenRequestClientSecretProcessor;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.license.PluginPropertyLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Optional;

/**
 * Subclasses must implement getHttpClient, getTokenEndpointAuthentication and
 * getPushedAuthorizationRequestEndpointURL, because initialization and the callers of this class
 * depend on them.
 */
public abstract class OAuth2SsoFlowClientSettingsBase extends OAuth2ClientSettingsBase {

    /**
     * This property is mandatory because getProviderId dereferences it without a null check, so an
     * unset value fails there.
     */
    @PluginProperty(displayName = PROVIDER_IDENTIFIER_DISPLAY_NAME,
            description = "An identifier to identify the OAuth 2.0 Authorization Server or OpenID Provider.",
            optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private OAuth2ProviderIdentifierConfig providerId;
    /**
     * The value must match the field name above, because property readers look properties up by
     * field name.
     */
    public static final String PROVIDER_ID_PROPERTY_NAME = "providerId";
    public static final String PROVIDER_IDENTIFIER_DISPLAY_NAME = "Provider Identifier";

    @PluginProperty(displayName = "Client Redirect URI",
            description = """
                    <p>Defines the redirect URI (<tt>redirect_uri</tt>) parameter value to be included in OAuth 2.0 requests.
                    The authorization response will then be sent to this URI by the authorization server (AS) or OpenID Provider (OP).</p>
                    <p>For redirects to the default IAM Loginapp UI use the "OAuth 2.0 Default UI Client Redirect URI".</p>
                    """,
            optional = false)
    @GroupProperty(groupIdentifier = "Authorization Request")
    private OAuth2RedirectUriConfig clientRedirectURI;

    /**
     * This property is optional, and getResourceRequests returns it unwrapped, so callers may
     * receive null when nothing is configured.
     */
    @PluginListProperty(description = "<p>Resource requests that will be executed to determine the identity of the user on the provider.</p>"
        + "An OAuth 2.0 credential containing data of these resources is instantiated. This credential can then be used by plugins such as OAuth 2.0 Credential Roles Provider "
        + "and OAuth 2.0 Credential Context Data Map to provide the data from the Authorization Server to the ID Propagation. This enables "
        + "the ability to propagate the data to the backends.",
        displayName = RESOURCE_REQUESTS_DISPLAY_NAME,
        optional = true)
    @GroupProperty(groupIdentifier = "Resource Mappings")
    private List<OAuth2ClientResourceRequest> resourceRequests;
    /**
     * Holds the field name of resourceRequests, for use in property lookups and in error messages
     * that point at that property.
     */
    public static final String RESOURCE_REQUESTS_FIELD = "resourceRequests";
    public static final String RESOURCE_REQUESTS_DISPLAY_NAME = "Resource Requests";

    @PluginProperty(description = """
            <p>If enabled, this provider is available in the account linking self-service.</p>\
            Users can link their IAM account with this provider to have an alternative authentication method.\
            <p>The account link management is available for authenticated users under the Loginapp URL: &lt;loginapp-uri&gt;/ui/app/protected/account-links</p>""",
            displayName = ACCOUNT_LINKING_SELF_SERVICE_DISPLAY_NAME,
            optional = true)
    @GroupProperty(groupIdentifier = "Account Linking and Registration")
    @PluginPropertyLicenseRestriction(
            moduleAffiliation = {"OAuthAccountLinking", "OAuthSocialRegistration"})
    private AccountLinkingSelfServiceConfig accountLinkingSelfService;
    /**
     * This constant is package-private and is the key that validateAccountLinkingSelfServiceConfig
     * uses to read the effective value.
     */
    static final String ACCOUNT_LINKING_SELF_SERVICE_FIELD = "accountLinkingSelfService";
    public static final String ACCOUNT_LINKING_SELF_SERVICE_DISPLAY_NAME = "Account Linking Self-Service";

    /**
     * This property is optional, and the getter wraps it in an Optional. The validator forbids it
     * when automated account registration is configured and requires account linking to be enabled
     * when it is set.
     */
    @PluginProperty(description = """
            <p>If configured, the flow will raise the configured red flag and continue in case no user \
            could be identified using an account link.</p>\
            This red flag can then be used by a following subflow to:\
            <ol><li>be triggered (by using Account Linking Required Red Flag Condition \
            as condition for the subflow)</li>\
            <li>identify the local user with authentication steps</li>\
            <li>link the identified user to the provider account and take down the red flag (by using Missing Account Link Step as step in the subflow)</li></ol>\s""",
            displayName = MISSING_ACCOUNT_LINK_RED_FLAG_DISPLAY_NAME,
            optional = true)
    @GroupProperty(groupIdentifier = "Account Linking and Registration")
    @PluginPropertyLicenseRestriction(
            moduleAffiliation = {"OAuthAccountLinking", "OAuthSocialRegistration"})
    private RedFlagConfig missingAccountLinkRedFlag;
    /**
     * The same constant serves as the lookup key and as one of the field names attached to a
     * validation error.
     */
    public static final String MISSING_ACCOUNT_LINK_RED_FLAG_FIELD = "missingAccountLinkRedFlag";
    public static final String MISSING_ACCOUNT_LINK_RED_FLAG_DISPLAY_NAME = "Missing Account Link Red Flag";

    /**
     * Stays null until initializeHttpClient runs, so getHttpClientInstance returns null before
     * activation.
     */
    private HttpClient httpClientInstance;

    /**
     * Used for building the settings in code. The first seven arguments go unchanged to the
     * superclass, and the last five fill this class's properties.
     */
    protected OAuth2SsoFlowClientSettingsBase(
            String clientId,
            String clientSecret,
            OAuth2RequestBuilderConfig accessTokenRequestMethod,
            OAuth2LoggingSettings loggingSettings,
            boolean enableAccountLinking,
            String autoLinkExistingUsersContextDataField,
            AccountRegistrationConfig accountRegistrationConfig,
            OAuth2ProviderIdentifierConfig providerId,
            OAuth2RedirectUriConfig clientRedirectURI,
            List<OAuth2ClientResourceRequest> resourceRequests,
            AccountLinkingSelfServiceConfig accountLinkingSelfService,
            RedFlagConfig missingAccountLinkRedFlag) {
        super(clientId, clientSecret, accessTokenRequestMethod, loggingSettings, enableAccountLinking, autoLinkExistingUsersContextDataField, accountRegistrationConfig);
        this.providerId = providerId;
        this.clientRedirectURI = clientRedirectURI;
        this.resourceRequests = resourceRequests;
        this.accountLinkingSelfService = accountLinkingSelfService;
        this.missingAccountLinkRedFlag = missingAccountLinkRedFlag;
    }

    /**
     * Leaves every property null so that the plugin framework can fill the annotated fields
     * afterwards.
     */
    public OAuth2SsoFlowClientSettingsBase() {
    }

    public abstract HttpClientConfig getHttpClient();

    public abstract OAuth2TokenRequestClientSecretProcessor getTokenEndpointAuthentication();

    /**
     * Runs after activation, when the properties are populated. getHttpClient() is read only here
     * and not in the constructor, because a subclass's configuration may still be unset at
     * construction time.
     */
    @AfterConfigActivation
    void initializePlugin() {
        initializeHttpClient();
    }

    /**
     * Being final, this method can be called again by subclasses but not overridden. Each call
     * replaces the stored instance with a newly created client.
     */
    protected final void initializeHttpClient() {
        try {
            httpClientInstance = getHttpClient().createHttpClientForDomainClasses();
        } catch (GeneralSecurityException | IOException e) {
            // Turns the checked security and I/O exceptions into a FailureException, so a bad HTTP
            // client configuration makes activation fail instead of leaving the instance null.
            throw new FailureException("Could not initialize http client", e);
        }
    }

    /**
     * The checks run in the order written, and the first one that throws stops the rest. For
     * example, a registration conflict is reported before any self-service or red-flag problem.
     */
    @ConfigurationValidator
    static void validateAccountLinkingDependencies(
            PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {
        validateAccountLinkingRegistrationConfig(config, env, context);
        validateAccountLinkingSelfServiceConfig(config, env, context);
        validateLinkExistingSelfServiceConfig(config, env, context);
        validateUnlinkAccountConfig(config, env, context);
    }

    /**
     * Checks the missing-account-link red flag. If it is set together with
     * accountRegistrationConfig, the call throws and names both fields. If it is set alone,
     * account linking must still be enabled.
     */
    private static void validateUnlinkAccountConfig(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context)
            throws PropertyConfigurationException {
        PluginConfiguration missingAccountLinkRedFlag =
                PluginPropertyValueReader.effectivePluginPropertyValue(config, MISSING_ACCOUNT_LINK_RED_FLAG_FIELD, env, context);
        // A null effective value means the red flag is not configured, so nothing else is checked.
        if (missingAccountLinkRedFlag != null) {
            Object accountRegistrationConfig =
                    PluginPropertyValueReader.effectivePluginPropertyValue(config, "accountRegistrationConfig", env, context);
            if (accountRegistrationConfig != null) {
                throw new PropertyConfigurationException(config, env, context,
                        "'" + MISSING_ACCOUNT_LINK_RED_FLAG_DISPLAY_NAME
                                + "' cannot be enabled if 'Automated Account Registration' is configured.",
                        new String[] {MISSING_ACCOUNT_LINK_RED_FLAG_FIELD,
                                "accountRegistrationConfig"});
            }
            // Reached only when the red flag is set and no registration is configured. The enabled
            // check is delegated, passing this field's name and display name for error reporting.
            assureAccountLinkingEnabled(MISSING_ACCOUNT_LINK_RED_FLAG_FIELD,
                    MISSING_ACCOUNT_LINK_RED_FLAG_DISPLAY_NAME, config, env, context);
        }
    }

    /**
     * The self-service option only requires account linking to be enabled. Unlike the red flag, it
     * does not conflict with automated account registration.
     */
    private static void validateAccountLinkingSelfServiceConfig(
            PluginConfiguration config,
            ConfigurationEnvironment env, ConfigurationContext context) throws PropertyConfigurationException {
        PluginConfiguration acccountLinkingSelfService = PluginPropertyValueReader.effectivePluginPropertyValue(config, ACCOUNT_LINKING_SELF_SERVICE_FIELD, env, context);
        if (acccountLinkingSelfService != null) {
            assureAccountLinkingEnabled(ACCOUNT_LINKING_SELF_SERVICE_FIELD,
                    ACCOUNT_LINKING_SELF_SERVICE_DISPLAY_NAME, config, env, context);

        }
    }

    @Override
    public ProviderId getProviderId() {
        // Unwraps the configured identifier object. This throws a NullPointerException if
        // providerId was never set.
        return providerId.providerId();
    }

    public Optional<AccountLinkingSelfServiceConfig> getAccountLinkingSelfService() {
        // ofNullable maps an unconfigured property to an empty Optional instead of returning null.
        return Optional.ofNullable(accountLinkingSelfService);
    }

    public Optional<RedFlagConfig> getMissingAccountLinkRedFlag() {
        return Optional.ofNullable(missingAccountLinkRedFlag);
    }

    public abstract Optional<URI> getPushedAuthorizationRequestEndpointURL();

    public List<OAuth2ClientResourceRequest> getResourceRequests() {
        // Returns the stored list itself, which may be null if the optional property was left
        // unset.
        return resourceRequests;
    }

    public OAuth2RedirectUriConfig getClientRedirectURI() {
        return clientRedirectURI;
    }

    /**
     * Gives subclasses the client created during activation. The result is null if
     * initializeHttpClient has not yet run.
     */
    protected HttpClient getHttpClientInstance() {
        return httpClientInstance;
    }

}
