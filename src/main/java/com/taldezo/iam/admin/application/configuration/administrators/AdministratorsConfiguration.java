/*
 * Holds the administrator settings for the Adminapp: how administrators log in, change passwords,
 * use SSO tickets and are managed. The plugin annotations declare each property and its default,
 * and place it in the "Basic Settings" or "Advanced Settings" group, with Basic Settings open.
 * Lombok generates the builder and both constructors that fill the fields. The getters return the
 * fields as they stand, except that the password service and SSO ticket settings come back wrapped
 * in Optional.
 */
package com.taldezo.iam.admin.application.configuration.administrators;

import com.taldezo.iam.admin.application.configuration.credential.AdminSsoTicketRequestAuthenticationConfig;
import com.taldezo.iam.core.misc.authen.Authenticator;
import com.taldezo.iam.core.misc.authen.PasswordPolicy;
import com.taldezo.iam.core.misc.authen.PasswordService;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.core.misc.impl.authen.NullPasswordPolicy;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Optional;

/**
 * Configuration of administrators: authentication, authorization and management of administrators.
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(description = "Configuration of administrators, i.e. authentication, authorization and management of administrators.")
@Groups(groupSequence = {"Basic Settings",
        "Advanced Settings"},
        openGroups = {"Basic Settings"})
public class AdministratorsConfiguration {
    // Annotation attributes need compile-time constants, so these public constants can serve as
    // display names both here and in other code.
    public static final String AUTHENTICATOR_DISPLAY_NAME = "Authenticator";
    public static final String ADMINISTRATORS_MANAGEMENT_DISPLAY_NAME = "Administrators Management";

    // The string in mandatoryUnless names the ssoTicketAuthentication field below, so renaming
    // that field means updating this string too. When only SSO tickets are configured this field
    // may be null.
    @PluginProperty(displayName = AUTHENTICATOR_DISPLAY_NAME,
        mandatoryUnless = "ssoTicketAuthentication",
        description = "<p>" +
                "Defines how administrators are authenticated interactively. " +
                "If only authentication using SSO tickets is required, this property is optional.</p>" +
                "<p>Note that the Adminapp authentication UI only support username/password login. Configuring second factors or other " +
                        "authentication means will not work and users will not be able to login.</p>",
        optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private Authenticator authenticator;

    // Leaving this unset is allowed: getAdminPasswordService then returns an empty Optional, and
    // callers must handle that case.
    @PluginProperty(description = "Password service used to change passwords by administrators.", optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private PasswordService passwordService;


    // The NullPasswordPolicy default is declared only in the annotation. getAdminPasswordPolicy
    // returns the field unchanged and does not apply that default itself.
    @PluginProperty(description = "Defines a password policy that must be passed when the administrator chooses a new password.", optional = true,
            defaultValue = NullPasswordPolicy.class)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private PasswordPolicy passwordPolicy;

    // Whether this is present is what switches ticket-based SSO on, which is why its getter
    // returns an Optional.
    @PluginProperty(displayName = "SSO Ticket Authentication",
            optional = true,
            description = "<p>If specified, ticket-based single sign-on (SSO) is enabled for the Adminapp: "
                    + "Externally authenticated administrators may access the Adminapp without additional login, provided they bring "
                    + "a valid SSO ticket. "
                    + "The ticket is passed to the Adminapp as URL parameter.</p>")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private AdminSsoTicketRequestAuthenticationConfig ssoTicketAuthentication;

    // This property is optional, yet its getter returns it without an Optional wrapper, so callers
    // may receive null.
    @PluginProperty(displayName = ADMINISTRATORS_MANAGEMENT_DISPLAY_NAME,
                description = "Configures the management of administrators.",
                optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private AdministratorsManagement administratorsManagement;


    // The transformers run as a chain, so list order decides which one sees the entered name
    // first. The getter hands out this same list reference, so a caller who changes it changes
    // this configuration.
    @PluginListProperty(displayName = "Username Transformation",
        optional = true,
        description = "<p>Username transformation enables authentication with an alias name, by transforming the name entered into\n" +
                "the login form to the internal user ID.</p>\n" +
                "<p>The username transformation configured here is only applied to the interactive username/password login.</p>\n" +
                "<p>Transformers can be chained, e,g. a first transformer could normalize the entered name, and the next transformer\n" +
                "would then search for a user with a matching context-data field. A transformer can also signal that it already found\n" +
                "the final user ID and that no further transformations should be performed.</p>"
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private List<UsernameTransformer> usernameTransformers;

    public AdministratorsManagement getAdministratorsManagement() {
        return administratorsManagement;
    }

    // The getter's name differs from the field it returns. It may return null when only SSO ticket
    // authentication is configured.
    public Authenticator getAdminAuthenticator() {
        return authenticator;
    }

    // Optional.ofNullable turns an unset service into an empty Optional rather than a null.
    public Optional<PasswordService> getAdminPasswordService() {
        return Optional.ofNullable(passwordService);
    }

    public PasswordPolicy getAdminPasswordPolicy() {
        return passwordPolicy;
    }

    public Optional<AdminSsoTicketRequestAuthenticationConfig> getSsoTicketAuthentication() {
        return Optional.ofNullable(ssoTicketAuthentication);
    }

    public List<UsernameTransformer> getUsernameTransformers() {
        return usernameTransformers;
    }
}
