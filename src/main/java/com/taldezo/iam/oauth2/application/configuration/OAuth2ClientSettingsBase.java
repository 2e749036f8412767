/*
 * Holds an OAuth 2.0 client's settings as annotated plugin properties and turns them into domain
 * values: client ID and secret, access-token request method, logging settings, and the
 * account-linking and registration options. Optional properties are returned as Optional or
 * replaced by fallbacks. A missing logging block means integration logging is off and tokens use
 * the hiding representation, and loggerFor builds its logger on that result. The static validators
 * work on a raw PluginConfiguration: each checks whether a property that depends on account
 * linking is set, and if so calls assureAccountLinkingEnabled, which throws when the flag is
 * false. Subclasses supply the PKCE method and the provider ID.
 */
package com.taldezo.iam.oauth2.application.configuration;

import com.taldezo.iam.common.domain.model.provider.ProviderId;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.log.IntegrationLogger;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.application.configuration.accountregistration.AccountRegistrationConfig;
import com.taldezo.iam.oauth2.application.configuration.client.OAuth2PostRequestBuilderConfig;
import com.taldezo.iam.oauth2.application.configuration.client.OAuth2RequestBuilderConfig;
import com.taldezo.iam.oauth2.application.configuration.logging.OAuth2LoggingSettings;
import com.taldezo.iam.oauth2.domain.model.PkceCodeVerifierMethodClientConfig;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientSideCredentials;
import com.taldezo.iam.oauth2.domain.model.logging.HidingTokenRepresentation;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2TokenRepresentation;
import com.taldezo.iam.plugin.api.annotation.license.PluginPropertyLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for OAuth 2.0 client-side properties.
 */
@AllArgsConstructor
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = false)
public abstract class OAuth2ClientSettingsBase {

    public static final String AUTHORIZATION_REQUEST = "Authorization Request";
    public static final String ACCESS_TOKEN_REQUEST = "Access Token Request";
    public static final String AUTHENTICATION_AND_AUTHORIZATION = "Authentication and Authorization";
    public static final String RESOURCE_MAPPINGS = "Resource Mappings";
    public static final String INTEGRATION = "Integration";
    public static final String ACCOUNT_LINKING_AND_REGISTRATION = "Account Linking and Registration";

    /**
     * Required property; the regex allows only letters, digits and '-_.', so "example-app" passes
     * while "my app" fails because of the space.
     */
    @StringProperty(displayName = "Client ID",
            exampleValues = {"example-app", "crypticyButUniqueAppId01953utjhu91823rih"},
            description = "Client ID identifying Airlock IAM at the authorization / token and resource endpoint of the OAuth 2.0 provider." +
                    "<br/>Only alphanumeric characters and '-_.' are allowed.",
            optional = false, validationRegex = "[a-zA-Z0-9-_.]+"
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    @Getter
    private String clientId;

    /**
     * Has no getter and is exposed only through getClientCredentials, where Optional.of throws
     * NullPointerException if the value is still null (for example after the no-args constructor).
     */
    @StringProperty(isSensitive = true,
            description = "Client secret used to verify the client.",
            optional = false
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String clientSecret;

    /**
     * When the property is not configured, the POST request builder config named in defaultValue
     * is used for token requests.
     */
    @PluginProperty(defaultValue = OAuth2PostRequestBuilderConfig.class,
            description = "HTTP method to use for Access Token requests.",
            optional = true
    )
    @GroupProperty(groupIdentifier = ACCESS_TOKEN_REQUEST)
    @Getter
    private OAuth2RequestBuilderConfig accessTokenRequestMethod;

    /**
     * May stay null because it is optional; isIntegrationLogEnabled and tokenRepresentation fall
     * back to defaults in that case.
     */
    @PluginProperty(optional = true,
            description = "Custom OAuth 2.0 client logging behaviour for integration or error diagnostics."
    )
    @GroupProperty(groupIdentifier = INTEGRATION)
    @Getter
    private OAuth2LoggingSettings loggingSettings;

    /**
     * Defaults to false; setting either auto-link or automated registration requires this flag,
     * which the static validators check.
     */
    @BooleanProperty(defaultValue = "false",
            displayName = ENABLE_ACCOUNT_LINKING_DISPLAY_NAME,
            description = "If enabled, this provider will solely function as an alternative authentication method for the accounts of the Loginapp's user store. " +
                    "Meaning that users having an IAM account and an account link to a provider account can authenticate using this provider. Account links can be created by " +
                    "<ul> " +
                    "<li>Users using the self-service</li> " +
                    "<li>The automated registration</li> " +
                    "<li>Auto-link feature</li>" +
                    "</ul>",
            optional = true)
    @GroupProperty(groupIdentifier = ACCOUNT_LINKING_AND_REGISTRATION)
    @PluginPropertyLicenseRestriction(moduleAffiliation = {"OAuthAccountLinking", "OAuthSocialRegistration"})
    @Getter
    private boolean enableAccountLinking;
    /**
     * Matches the field's name and is the key the validators use to read the value from a raw
     * PluginConfiguration, so keep the two in step.
     */
    public static final String ENABLE_ACCOUNT_LINKING_FIELD = "enableAccountLinking";
    /**
     * Used both as the annotation's display name and in the validation error text, so the editor
     * label and the message stay the same.
     */
    public static final String ENABLE_ACCOUNT_LINKING_DISPLAY_NAME = "Enable Account Linking";

    /**
     * Null when not configured; the getter wraps it in Optional, and
     * validateLinkExistingSelfServiceConfig treats a blank value as unset.
     */
    @StringProperty(
            displayName = "Auto-link IAM Account Based on Context Data Field",
            suggestedValues = {"email", "mtan_number"},
            description = "If the provider's account has the same unique value for the given context data field as an existing account " +
                    "of the Loginapp's user persister, it will be linked with the provider's account. " +
                    "If left empty none of the existing accounts will be linked. " +
                    "<p>To be able to match the context data value, it is required to add an " +
                    "'OAuth 2.0 Remote Context Data Resource' with a 'Local Context Data Key' equal to this value to the resource mappings " +
                    "<b>and</b> have a context data column entry equal to this value in the Loginapp's user persister.</p>" +
                    "<p>If this feature is used in combination with 'Automated Account Registration', no accounts will be registered that " +
                    "have been auto-linked.</p>" +
                    "<p><b>Security Warning:</b> For security reasons this should always be a context data field that " +
                    "is globally unique (e.g. email or phone number) and was previously verified by the IAM registration process (channel verification) <b>and</b> the provider's registration process. " +
                    "If this is not guaranteed, an attacker may be able to use this feature to log into a victim's IAM account.</p>",
            optional = true)
    @GroupProperty(groupIdentifier = ACCOUNT_LINKING_AND_REGISTRATION)
    @PluginPropertyLicenseRestriction(moduleAffiliation = {"OAuthAccountLinking", "OAuthSocialRegistration"})
    private String autoLinkExistingUsersContextDataField;

    /**
     * Key used to read the raw value during validation; it matches the field name.
     */
    public static final String AUTO_LINK_EXISTING_USERS_CONTEXT_DATA_FIELD = "autoLinkExistingUsersContextDataField";
    /**
     * Repeats the text that the annotation above gives as a literal, so a change must be made in
     * both places to keep the error message and the label alike.
     */
    private static final String AUTO_LINK_EXISTING_USERS_CONTEXT_DATA_FIELD_DISPLAY_NAME = "Auto-link IAM Account Based on Context Data Field";


    /**
     * Unlike the two linking properties, this one is restricted only to the
     * OAuthSocialRegistration module.
     */
    @PluginProperty(
            description = "Enables automated IAM account registration with data from this provider." +
                    "<p>The user must always confirm the account registration.</p>" +
                    "<p>If this feature is used in combination with 'Auto-link IAM Account Based on Context Data Field', " +
                    "no accounts will be registered that have been auto-linked.</p>" +
                    "<p><b>Security Warning:</b> For automated account registration, the provider's data is used without additional validation. In particular: " +
                    "<ul>" +
                    " <li>Identity verification for mTAN numbers and/or email addresses is currently not supported.</li>" +
                    " <li>Data validation (e.g. using regular expressions) is currently not supported.</li>" +
                    " <li>The provider's data that is used to create the account is not displayed to the user and the user is not asked to confirm the data, e.g. using transaction approval.</li>" +
                    "</ul>" +
                    "Therefore, if this feature is used, the provider must guarantee that the provided data is valid (e.g. identity-verified and validated). " +
                    "IAM must trust the provider to do appropriate validation.</p>",
            displayName = AUTOMATED_ACCOUNT_REGISTRATION_DISPLAY_NAME,
            optional = true)
    @GroupProperty(groupIdentifier = ACCOUNT_LINKING_AND_REGISTRATION)
    @PluginPropertyLicenseRestriction(moduleAffiliation = "OAuthSocialRegistration")
    private AccountRegistrationConfig accountRegistrationConfig;
    /**
     * Key the registration validator uses to look up the nested plugin configuration.
     */
    public static final String AUTOMATED_ACCOUNT_REGISTRATION_FIELD = "accountRegistrationConfig";
    public static final String AUTOMATED_ACCOUNT_REGISTRATION_DISPLAY_NAME = "Automated Account Registration";

    /**
     * Creates a new credentials object on each call, pairing the typed client ID with the secret,
     * which is always present in the Optional.
     */
    public OAuth2ClientSideCredentials getClientCredentials() {
        return new OAuth2ClientSideCredentials(OAuth2ClientId.oAuth2ClientId(clientId), Optional.of(clientSecret));
    }

    /**
     * Empty when the property was left unset, which callers can read as "do not auto-link".
     */
    public Optional<String> getAutoLinkExistingUsersContextDataField() {
        return Optional.ofNullable(autoLinkExistingUsersContextDataField);
    }

    /**
     * Empty when automated registration is not configured.
     */
    public Optional<AccountRegistrationConfig> getAccountRegistrationConfig() {
        return Optional.ofNullable(accountRegistrationConfig);
    }

    /**
     * Without logging settings the result is false; otherwise it is the settings' isLogOnInfo
     * value.
     */
    public boolean isIntegrationLogEnabled() {
        return Optional.ofNullable(getLoggingSettings()).map(OAuth2LoggingSettings::isLogOnInfo).orElse(false);
    }

    /**
     * Without logging settings a new HidingTokenRepresentation is returned on each call; otherwise
     * the settings decide how tokens are rendered.
     */
    public OAuth2TokenRepresentation tokenRepresentation() {
        return Optional.ofNullable(getLoggingSettings()).map(OAuth2LoggingSettings::tokenRepresentation).orElse(new HidingTokenRepresentation());
    }

    /**
     * Returns an {@link ELogger} for the given class, depending on whether integration logging is enabled.
     *
     * @param clazz class to log for
     * @return suitable log
     */
    protected ELogger loggerFor(Class<?> clazz) {
        // The flag is read at call time, so the logger reflects the logging settings as they are
        // when loggerFor is invoked.
        return IntegrationLogger.getLogger(clazz, isIntegrationLogEnabled());
    }

    /**
     * Assures that account linking is enabled if 'autoLinkExistingUsersContextDataField' is set.
     */
    protected static void validateLinkExistingSelfServiceConfig(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context) throws PropertyConfigurationException {
        // Reads the effective value for the given environment and context; null or whitespace-only
        // means auto-link is off and no check is done, while a value such as "email" triggers it.
        String linkExistingUser = StringPropertyValueReader.effectiveStringConfigValue(config, AUTO_LINK_EXISTING_USERS_CONTEXT_DATA_FIELD, env, context);
        if (StringUtils.isNotBlank(linkExistingUser)) {
            assureAccountLinkingEnabled(AUTO_LINK_EXISTING_USERS_CONTEXT_DATA_FIELD, AUTO_LINK_EXISTING_USERS_CONTEXT_DATA_FIELD_DISPLAY_NAME, config, env, context);
        }
    }

    /**
     * Assures that account linking is enabled if automated account registration is configured.
     */
    protected static void validateAccountLinkingRegistrationConfig(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context) throws PropertyConfigurationException {

        // A non-null nested configuration means automated registration is configured, whatever its
        // contents.
        PluginConfiguration accountRegistration = PluginPropertyValueReader.effectivePluginPropertyValue(config, AUTOMATED_ACCOUNT_REGISTRATION_FIELD, env, context);
        if (accountRegistration != null) {
            assureAccountLinkingEnabled(AUTOMATED_ACCOUNT_REGISTRATION_FIELD, AUTOMATED_ACCOUNT_REGISTRATION_DISPLAY_NAME, config, env, context);
        }
    }

    protected static void assureAccountLinkingEnabled(String dependentPropertyField, String dependentPropertyDisplayName, PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context) throws PropertyConfigurationException {
        // Reads the linking flag against the same configuration, environment and context as the
        // dependent property, so both are judged on one resolved view.
        Boolean accountLinkingEnabled = BooleanPropertyValueReader.effectiveBooleanPropertyValue(config, ENABLE_ACCOUNT_LINKING_FIELD, env, context);
        if (!accountLinkingEnabled) {
            // Names both fields so both can be marked; for registration the message reads "If
            // 'Automated Account Registration' is configured, it is required to enable 'Enable
            // Account Linking'."
            throw new PropertyConfigurationException(config, env, context,
                    "If '" + dependentPropertyDisplayName + "' is configured, it is required to enable '" + ENABLE_ACCOUNT_LINKING_DISPLAY_NAME + "'.",
                    new String[]{ENABLE_ACCOUNT_LINKING_FIELD, dependentPropertyField});
        }
    }

    /**
     * Each subclass supplies its PKCE code verifier method setting.
     */
    public abstract PkceCodeVerifierMethodClientConfig pkceChallengeMethod();

    /**
     * Each subclass supplies the provider ID that identifies these settings.
     */
    public abstract ProviderId getProviderId();
}
