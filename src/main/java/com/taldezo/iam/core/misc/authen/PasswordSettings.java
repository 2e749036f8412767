/*
 * Holds password-handling settings as a configuration plugin: a required password service, an
 * optional password policy, an optional random-password generator, and boolean flags that govern
 * what administrators may do with user passwords. The Plugin and Groups annotations arrange the
 * properties into named groups, with the main settings and the Adminapp management group shown
 * open. Lombok generates the getters, a builder, an all-arguments constructor and a no-arguments
 * constructor, so instances can be filled by the configuration framework or built directly in
 * code.
 */
package com.taldezo.iam.core.misc.authen;

import com.taldezo.iam.core.misc.impl.authen.ExtendedStringGenerator;
import com.taldezo.iam.core.misc.impl.authen.NullPasswordPolicy;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Plugin storing settings related to handling passwords.
 */
@Plugin(description = "Settings related to handling passwords. Used by various "
        + "components in Airlock IAM (Adminapp, RADIUS server etc.), but currently not in any Loginapp flows.")
@Groups(groupSequence = { //
        PasswordSettings.MAIN_SETTINGS, //
        PasswordSettings.MANAGEMENT_IN_ADMINAPP,
        "Advanced Settings", //
}, openGroups = { //
        PasswordSettings.MAIN_SETTINGS, //
        PasswordSettings.MANAGEMENT_IN_ADMINAPP,
})
@Getter @Builder
@AllArgsConstructor
@NoArgsConstructor
public final class PasswordSettings {

    // These package-private names are referenced both by the Groups annotation and by each
    // GroupProperty, so a property's group identifier must match one of these strings exactly to
    // land in that group.
    static final String MAIN_SETTINGS = "Main Settings";
    static final String MANAGEMENT_IN_ADMINAPP = "Password Management in Adminapp";

    // Marked as not optional, so a configuration must supply a password service.
    @GroupProperty(groupIdentifier = MAIN_SETTINGS)
    @PluginProperty(description = """
            <p>Defines the password service plugin to be used for changing, resetting and checking user passwords.</p>
            <p>This password service is used for the following:
            <ul>
            \t<li>in the Adminapp for managing the user passwords</li>
            \t<li>in the "Password Authenticator" (typically in the RADIUS server)</li>
            \t<li>in the <tt>/&lt;loginapp-uri&gt;/rest/protected/my/password/change</tt> protected Loginapp REST endpoint</li>
            </ul></p>""", optional = false)
    private PasswordService passwordService;

    // Optional; when nothing is configured, the annotation names NullPasswordPolicy as the default
    // plugin class.
    @GroupProperty(groupIdentifier = MAIN_SETTINGS)
    @PluginProperty(description = """
            <p>Defines a password policy that must be passed when a new password is chosen (by the user or the administrator).</p>
            <p>This password policy is used for the following:
            <ul>
            \t<li>in the Adminapp for managing the user passwords</li>
            \t<li>in the <tt>/&lt;loginapp-uri&gt;/rest/public/password/policy/check</tt> public Loginapp REST endpoint</li>
            \t<li>in the RADIUS server</li>
            </ul></p>""", optional = true, defaultValue = NullPasswordPolicy.class)
    private PasswordPolicy passwordPolicy;

    // Optional; the annotation names ExtendedStringGenerator as the default generator class.
    @GroupProperty(groupIdentifier = MANAGEMENT_IN_ADMINAPP)
    @PluginProperty(description = "Defines the generator plugin that produces random passwords. It is used for example "
            + "to generate new passwords printed on letters or displayed in the Adminapp.", optional = true,
        displayName = "Password Generator", defaultValue = ExtendedStringGenerator.class)
    private SecretStringGenerator passwordGenerator;

    // Boolean defaults are given to the annotation as strings, here "false".
    @GroupProperty(groupIdentifier = MANAGEMENT_IN_ADMINAPP)
    @BooleanProperty(description = "Set this flag to true to allow password-authentication"
            + " (i.e. only username and password, no additional credential) as active authentication method.", optional = true, defaultValue = "false")
    private boolean mayBeSelectedAsAuthMethod;

    // Defaults to false, so administrators cannot generate (and therefore see) passwords unless
    // this is switched on.
    @GroupProperty(groupIdentifier = MANAGEMENT_IN_ADMINAPP)
    @BooleanProperty(description = "<p>If enabled, the administrator may generate (and therefore see) new random passwords for the users.</p>"
            + "<p>Note that this settings can be overruled in the Password Credential Controller's settings "
            + "(for backwards compatibility reasons).</p>", optional = true, defaultValue = "false")
    private boolean adminMayGeneratePassword;

    // Defaults to false; when enabled, passwords chosen by administrators are still checked
    // against the configured policy.
    @GroupProperty(groupIdentifier = MANAGEMENT_IN_ADMINAPP)
    @BooleanProperty(description = "If enabled, the administrator may set (i.e. choose) new passwords for the users. The "
            + "configured policy is applied.", optional = true, defaultValue = "false")
    private boolean adminMaySetPassword;

    // The only flag whose declared default is "true"; that default lives in the annotation rather
    // than in a field initializer, so an instance built through the Lombok builder or the
    // no-arguments constructor without setting it holds false.
    @GroupProperty(groupIdentifier = MANAGEMENT_IN_ADMINAPP)
    @BooleanProperty(description = "Normally, new passwords - set by the administrator or generated by the Adminapp - must be "
            + "changed during the first login process. Disable this property in order to avoid the forced password change.",
            optional = true, defaultValue = "true")
    private boolean newPasswordsMustBeChanged;

    // Defaults to false, so a locked user stays locked when a password is generated, set or
    // ordered unless this is enabled.
    @GroupProperty(groupIdentifier = MANAGEMENT_IN_ADMINAPP)
    @BooleanProperty(description = "If this flag is enabled, the (potentially locked) user is unlocked if a password is "
            + "generated, set, or ordered.", optional = true, defaultValue = "false")
    private boolean newPasswordUnlocksUser;

}
