/*
 * Holds one rule for the user-based password service selector: which user value to test, the
 * pattern to test it with, and the password service to use when it matches. For each mapping the
 * selector first calls isCheckUsername on getUserDataToCheck; if true it matches the pattern
 * against the user name, otherwise it loads the user through getUserPersister and matches the
 * named context data entry, using an empty string when that entry is missing. The static validator
 * ties the two optional properties together, so a mapping that reads context data cannot be
 * configured without a persister.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.core.misc.authen.PasswordService;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.taldezo.iam.plugin.framework.misc.exception.MandatoryPropertyMissingException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.regex.Pattern;

/**
 * Mapping for a user to its password service. Unless the user data to check is @username, the user is looked up
 * in the userPersister and the context data under the user data to check field is compared against the pattern.
 * The configured password service is used for this user if the pattern matches.
 */
@Plugin( displayName = "User to Password Service Mapping",
        description = "Maps a user pattern to a password service plugin.")
@SuppressFBWarnings( "UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR" )
@Builder @AllArgsConstructor @NoArgsConstructor
public final class UserBasedPasswordServiceSelectorMapping {

    @StringProperty(
            description = "<p>Defines which context data field of the user should match the configured pattern.<br/>"
            + "If this property is set to <b>" + "@username" + "</b> which is also the default, the pattern"
                    + " will not be matched against a context data field but against the username.</p>",
            optional = true,
            defaultValue = "@username")
    private String userDataToCheck;

    @PluginProperty( description = "<p>The user persister to look up the context data field of the user.<br/>"
            + "The user persister is only needed if the User Data To Check above has not been set to:<br/>"
            + "@username" + "</p>",
        optional = true)
    private UserPersister userPersister;

    @RegexProperty( description = "<p>Defines a regular expression pattern matched against the provided username or context data entry "
            + "(depending on the configuration in User Data To Check above).<br/>" +
            "If the selected resource matches the pattern, the password service defined in property " +
            "\"passwordService\" is used.</p>",
            optional = false,
            exampleValues = { ".*@host1.com", "[a-z]+@other.net", "(super)?admin" },
            caseSensitivity = RegexProperty.CaseSensitivitySelector.CONFIGURED_BY_PROPERTY,
            caseSensitivityProperty = "caseSensitive")
    private Pattern pattern;

    /**
     * Never read in this class; the RegexProperty above names it in caseSensitivityProperty as the
     * source of the pattern's case setting, so renaming it means changing that string too.
     */
    @BooleanProperty( description = "If unchecked, the case of characters is ignored when matching "+
            "the pattern against the resource.", optional = true, defaultValue = "true" )
    @SuppressFBWarnings( "URF_UNREAD_FIELD" )
    private boolean caseSensitive;

    @PluginProperty( description = "Defines the password service plugin used when the provided resource " +
            "matches the pattern.", optional = false)
    private PasswordService passwordService;


    /**
     * Without this check, a mapping that reads context data but has no persister would reach
     * getUserPersister().getPersistentUserByName in the selector with a null persister at runtime.
     */
    @ConfigurationValidator
    public static void checkUserPersisterConfiguredIfNotMatchinhAgainstUsername(
            final PluginConfiguration config,
            final ConfigurationEnvironment env,
            final ConfigurationContext context,
            final Environment validationEnvironment) throws ConfigurationException {
        // The string keys here and at the persister lookup must equal the field names, or the
        // check reads the wrong property.
        final String fieldToCheck = StringPropertyValueReader.effectiveStringConfigValue(config, "userDataToCheck", env, context);
        // Username matching needs no lookup, so no persister is required and the configuration is
        // accepted as is.
        if (isCheckUsername(fieldToCheck)) {
            // username will be used, which will be always available
            return;
        }
        final PluginConfiguration persister = PluginPropertyValueReader.effectivePluginPropertyValue(config, "userPersister", env, context);
        if (persister == null) {
            throw new MandatoryPropertyMissingException("userPersister", config, env, context);
        }
    }


    /**
     * @param userDataToCheck - the configured user data to check against
     * @return - true if the username shall be used for pattern matching, false otherwise
     */
    static boolean isCheckUsername(final String userDataToCheck) {
        // Putting the constant first means null input returns false instead of throwing.
        return "@username".equals(userDataToCheck);
    }

    public String getUserDataToCheck() {
        return userDataToCheck;
    }

    public UserPersister getUserPersister() {
        return userPersister;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public PasswordService getPasswordService() {
        return passwordService;
    }
}
