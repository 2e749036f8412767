/*
 * Base settings for authenticating a request with an SSO ticket: where the ticket is taken from,
 * how it is decoded, where accepted tickets are recorded, and which ticket keys hold the username,
 * provided username and roles. It extends the common request-authentication settings and forwards
 * the four shared values to the parent constructor. Two static @ConfigurationValidator methods
 * check a raw plugin configuration rather than an instance, reading values by field name through
 * the property value readers. For that reason the field-name constants must match the field names.
 */
package com.taldezo.iam.common.application.configuration.credential;

import com.taldezo.iam.common.application.configuration.sso.SsoTicketContextDataExtractorConfig;
import com.taldezo.iam.core.application.configuration.AcceptedSsoTicketRepositoryConfig;
import com.taldezo.iam.core.application.configuration.store.user.UserStoreProvider;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.core.misc.util.ticket.TicketDecoder;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import jakarta.annotation.Nullable;

import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Optional;

@NoArgsConstructor()
public abstract class BaseSsoTicketRequestAuthenticationConfig extends BaseRequestAuthenticationConfig {

    @PluginProperty(
            description = "Determines where the SSO ticket is to be extracted from.",
            displayName = "SSO Ticket Extractor",
            optional = false
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private SsoTicketExtractorConfig ssoTicketExtractor;

    /**
     * Field name that validateTicketExtractors uses to read the raw extractor setting. It must
     * match the field above.
     */
    private static final String SSO_TICKET_EXTRACTOR = "ssoTicketExtractor";

    @PluginProperty(
            description = "<p>The ticket decoder plugin used to decode the SSO ticket.</p>"
                    + "<p><b>Security note:</b> If tickets are transported via the web browser (in the URL), they need to be protected. "
                    + "Make sure to use an appropriate ticket decoder securing the ticket (e.g. digitally signed and/or encrypted)! </p>",
            optional = false
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private TicketDecoder ticketDecoder;

    @PluginProperty(
            description = "<p>Configures the repository used to store accepted SSO tickets and reject previously accepted ones.</p>\n"
                    + "<p>The in-memory repository cannot be used if multiple instances of IAM are deployed in parallel (failover, horizontal scaling).\n"
                    + "Furthermore, the in-memory repository does not preserve previously accepted SSO tickets across IAM restarts.</p>",
            displayName = "Accepted SSO Tickets Repository",
            optional = false,
            globalPluginReference = "globalAcceptedSsoTicketSettings")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private AcceptedSsoTicketRepositoryConfig acceptedSsoTicketRepository;

    /**
     * Null when unset; getContextDataExtractors returns it unchanged.
     */
    @PluginListProperty(
            description = "List of ticket context data extractors that extract custom data from the ticket.",
            optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private List<SsoTicketContextDataExtractorConfig> contextDataExtractors;

    /**
     * The username default applies only through the annotation. getUsernameKey returns the value
     * as stored, not wrapped in an Optional like the other two keys.
     */
    @StringProperty(
            description = "The ticket key containing the username.",
            defaultValue = "username",
            optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String usernameKey;

    /**
     * Optional. validateProvidedUsernameKey fails when this key and username transformers are both
     * set.
     */
    @StringProperty(
            description = "<p>The ticket key containing the provided username, which is used for logging and possibly displayed.</p>\n"
                    + "<p>This is not combinable with Username Transformation. If the ticket does not contain a provided username,\n"
                    + "the value from \"Username Key\" is used.</p>",
            optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String providedUsernameKey;

    /**
     * Package-visible so validation code can name this field in error reports. It must match the
     * field above.
     */
    static final String PROVIDED_USERNAME_KEY_FIELD = "providedUsernameKey";

    @StringProperty(
            description = "The ticket key containing the user's roles. If not configured, no roles are extracted from the ticket.",
            exampleValues = {"roles"},
            optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String rolesKey;

    /**
     * Used by subclasses that build instances in code. The first four arguments go to the base
     * class and the rest are stored as given, with no defaults applied, so a null usernameKey
     * stays null instead of becoming username.
     */
    protected BaseSsoTicketRequestAuthenticationConfig(UserStoreProvider userStore, List<UsernameTransformer> usernameTransformers,
                                                       List<String> staticRoles, List<String> rolesBlocklist,
                                                       SsoTicketExtractorConfig ssoTicketExtractor, TicketDecoder ticketDecoder,
                                                       @Nullable AcceptedSsoTicketRepositoryConfig acceptedSsoTicketRepository,
                                                       List<SsoTicketContextDataExtractorConfig> contextDataExtractors, String usernameKey,
                                                       String providedUsernameKey, String rolesKey) {
        super(userStore, usernameTransformers, staticRoles, rolesBlocklist);
        this.acceptedSsoTicketRepository = acceptedSsoTicketRepository;
        this.ssoTicketExtractor = ssoTicketExtractor;
        this.ticketDecoder = ticketDecoder;
        this.contextDataExtractors = contextDataExtractors;
        this.usernameKey = usernameKey;
        this.providedUsernameKey = providedUsernameKey;
        this.rolesKey = rolesKey;
    }

    /**
     * Wraps the nullable key so callers can skip role extraction when it is unset.
     */
    public Optional<String> getRolesKey() {
        return Optional.ofNullable(rolesKey);
    }

    /**
     * Empty when no provided-username key is configured.
     */
    public Optional<String> getProvidedUsernameKey() {
        return Optional.ofNullable(providedUsernameKey);
    }

    public SsoTicketExtractorConfig getSsoTicketExtractor() {
        return ssoTicketExtractor;
    }

    public TicketDecoder getTicketDecoder() {
        return ticketDecoder;
    }

    public AcceptedSsoTicketRepositoryConfig getAcceptedSsoTicketRepository() {
        return acceptedSsoTicketRepository;
    }

    public List<SsoTicketContextDataExtractorConfig> getContextDataExtractors() {
        return contextDataExtractors;
    }

    public String getUsernameKey() {
        return usernameKey;
    }

    /**
     * Rejects the LoginApp UI and OIDC login hint extractors, matching them by fully qualified
     * class name. When no extractor is configured, the reader gives null and this validator
     * reports nothing.
     */
    @ConfigurationValidator
    static void validateTicketExtractors(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context,
                                         Environment valEnv) throws ConfigurationException {
        // Reads the effective extractor configuration from the raw config, environment and context
        // instead of from a field, because validation runs on configuration data before an
        // instance exists.
        PluginConfiguration ssoTicketExtractor = PluginPropertyValueReader.effectivePluginPropertyValue(config, SSO_TICKET_EXTRACTOR, env, context);
        if (ssoTicketExtractor == null) {
            return;
        }

        // LoginApp UI and OIDC login hint extractors are not supported here
        if (ssoTicketExtractor.getPluginClassName()
                .equals("com.taldezo.iam.authentication.application.configuration.sso.LoginappUiSsoTicketExtractorConfig")
                || ssoTicketExtractor.getPluginClassName()
                .equals("com.taldezo.iam.authentication.application.configuration.sso.OpenIdConnectSsoTicketLoginHintExtractorConfig")) {
            // The error is tied to the ssoTicketExtractor property, so it is reported against that
            // field.
            throw new PropertyConstraintViolationException(SSO_TICKET_EXTRACTOR, config, env, context,
                            "This SSO Ticket Extractor implementation cannot be used here.");
        }
    }


    /**
     * Rejects a configuration that sets both Provided Username Key and Username Transformers,
     * reading their effective values by field name. For example, one transformer plus a
     * providedUsernameKey of displayName fails. An empty transformer list passes with any key, and
     * any transformer list passes when the key is null.
     */
    @ConfigurationValidator
    static void validateProvidedUsernameKey(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context,
                                            Environment valEnv) throws ConfigurationException {
        // The list field lives in the base class, so its name constant comes from
        // BaseRequestAuthenticationConfig in the same package.
        List<PluginConfiguration> usernameTransformers = PluginListPropertyValueReader.effectivePluginListPropertyValue(config, USERNAME_TRANSFORMERS_FIELD, env, context);
        String providedUsernameKey = StringPropertyValueReader.effectiveStringConfigValue(config, PROVIDED_USERNAME_KEY_FIELD, env, context);
        if (!usernameTransformers.isEmpty() && providedUsernameKey != null) {
            // Both field names are passed so the error points at both properties.
            throw new PropertyConfigurationException(config, env, context, "\"Provided Username Key\" cannot be combined with \"Username Transformers\".", new String[]{PROVIDED_USERNAME_KEY_FIELD, USERNAME_TRANSFORMERS_FIELD} );
        }
    }
}
