package com.taldezo.iam.common.application.configuration.credential;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.regex.Pattern;

/**
 * An item of the list of mappings between user IDs and password stores. It is only
 * suitable for request authentication.
 */
@Plugin(displayName = "Password Repository Mapping (Request Authentication",
        description = "Maps a user ID pattern to a password repository.")
@NoArgsConstructor
@Builder
@AllArgsConstructor
public final class RequestAuthenticationPasswordRepositoryMappingConfig {

    /**
     * The regular expression pattern to be matched against the user ID
     */
    @RegexProperty(description = "The regular expression pattern to be matched against the user ID  " +
            "(after transformation) of the authenticating user. If the user ID matches this pattern, " +
            "the configured Password Repository is used.",
            optional = false,
            exampleValues = {".*@host1.com", "[a-z]+@other.net", "(super)?admin"},
            caseSensitivity = RegexProperty.CaseSensitivitySelector.CONFIGURED_BY_PROPERTY,
            caseSensitivityProperty = CASE_SENSITIVE_PROPERTY)
    @Getter
    private Pattern pattern;

    /**
     * Case sensitivity: is pattern case-sensitive or not
     */
    @BooleanProperty(description = "If disabled, the case of characters is ignored when matching the pattern " +
            "against the user ID.",
            defaultValue = "true",
            optional = true)
    @SuppressFBWarnings("URF_UNREAD_FIELD")
    private boolean caseSensitive;
    /**
     * Must equal the name of the caseSensitive field, because the pattern's RegexProperty finds
     * its case setting by this property name. Renaming that field without changing this string
     * would break the link between the two. The field is read only through that annotation and
     * never in code, hence the FindBugs suppression on it.
     */
    private static final String CASE_SENSITIVE_PROPERTY = "caseSensitive";

    /**
     * The repository to use, if the pattern matches
     */
    @PluginProperty(description = "Defines the password repository to be used if the pattern matches the user ID.",
            optional = false)
    private PasswordRepositoryConfigForRequestAuthentication passwordRepository;
}
