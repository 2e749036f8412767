/*
 * Configures one entry for the selector: a regular expression for the username and the
 * authenticator used when it matches. The selector reads only the pattern and authenticator
 * through the two getters, taking the first matching entry in list order. The no-argument
 * constructor serves plugin configuration, and the all-argument constructor backs the builder.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.core.misc.authen.Authenticator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Plugin(
        description = "Maps a user name pattern to an authenticator plugin.",
        displayName = "User to Authenticator Mapping")
public final class UserBasedAuthenticatorSelectorMapping {

    /**
     * The whole username must match, since the selector calls matches(). For example,
     * "(super)?admin" accepts "admin" and "superadmin" but not "administrator". The annotation
     * names the caseSensitive property as the switch for case sensitivity of this pattern.
     */
    @RegexProperty(
            description =
                    "<p>Defines a regular expression pattern matched against "
                            + "the username provided in the first step of the authentication.<br/>If the username "
                            + "matches the pattern, the authenticator defined in property \"authenticator\" is "
                            + "used for the authentication process.</p>"
                            + "<p>The username is extracted from the credential object passed to this plugin"
                            + " when the authenticate-method is called for the first time in the authentication "
                            + "session.</p>",
            optional = false,
            exampleValues = { ".*@host1.com", "[a-z]@other.net", "(super)?admin" },
            caseSensitivity = RegexProperty.CaseSensitivitySelector.CONFIGURED_BY_PROPERTY,
            caseSensitivityProperty = "caseSensitive")
    private Pattern pattern;

    /**
     * Referenced by name from the pattern's annotation. When unchecked, matching ignores letter
     * case; the configured default is true.
     */
    @BooleanProperty(
            description = "If unchecked, the case of characters is ignored when matching the pattern against the username.",
            optional = true,
            defaultValue = "true"
            )
    @SuppressFBWarnings(value = "URF_UNREAD_FIELD")
    private boolean caseSensitive;

    /**
     * Used for the rest of the login once this entry wins selection, and also as the password
     * service for matching user IDs if it implements that interface.
     */
    @PluginProperty(description = "Defines the authenticator plugin used when the username provided in the first "
            + "step of the authentication matches the pattern.", optional = false)
    private Authenticator authenticator;

    public Pattern getPattern() {
        return pattern;
    }

    public Authenticator getAuthenticator() {
        return authenticator;
    }
}
