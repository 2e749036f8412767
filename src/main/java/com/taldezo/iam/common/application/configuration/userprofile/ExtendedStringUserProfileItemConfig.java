/*
 * Configures a string profile item that adds an optional display transformation and an optional
 * read-only pattern to the inherited string-item settings. The builder constructor hands the
 * inherited settings to the superclass and keeps the three extra values. A static validator
 * rejects a configuration that sets only one of the display pattern and the display replacement.
 * getProfileItemLogic copies the inherited settings and the three extra values into a newly built
 * ExtendedStringProfileItemLogic. The patterns are passed on as compiled Pattern objects, and this
 * class never applies them itself.
 */
package com.taldezo.iam.common.application.configuration.userprofile;

import com.taldezo.iam.common.application.configuration.user.UserProfileValueProviderConfig;
import com.taldezo.iam.common.domain.model.user.profileitems.ExtendedStringProfileItemLogic;
import com.taldezo.iam.core.misc.persistency.UserIterator;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.regex.Pattern;

@Plugin(description = "Extension to the string user profile item. Using regular expressions, "
        + "the display value can be inferred from the actual value and if the field is modifiable can also be determined using a regular expression.")
@NoArgsConstructor
@AllArgsConstructor
public class ExtendedStringUserProfileItemConfig extends StringUserProfileItemConfig {

    /**
     * Optional, and null when not configured. The validator below ties it to displayReplacement,
     * so a configuration must set both of them or neither.
     */
    @RegexProperty(description = "<p>This regular expression is used to extract values which can be used in "
            + "\"Display Output\" to determine the display value.</p>"
            + " <p>The two fields are applied to the value to be displayed as follows: <code>value.replaceAll(displayPattern, displayReplacement)</code>.</p>"
            + "For example, a displayPattern of \".*CN=([^,]*).*\" and displayReplacement of \"Name: $1\" would transform the "
            + "value \"C=CH, L=Zurich, CN=Example Company Ltd\" to \"Name: Example Company Ltd\".</p>",
            optional = true,
            exampleValues = ".*CN=([^,]*).*", matchAgainstWholeInput = false)
    private Pattern displayPattern;

    @StringProperty(description = "The output string produced using the \"Display Pattern\". See that description for detailed information "
            + "about the display string transformation.",
            optional = true)
    private String displayReplacement;

    /**
     * No validator links this pattern to the display fields, so it may be configured alone or left
     * null independently of them.
     */
    @RegexProperty(description = "This regular expression is used to determine if the value is modifiable for the user or read-only. "
            + "If this pattern is defined, the \"Modifiable\" flag is overwritten and determined based on the value to be displayed: "
            + "if the pattern matches the entered value, then it is not editable by the user. "
            + "If the pattern is not defined, then the \"Modifiable\" flag is used.",
            optional = true,
            exampleValues = "[^@]*@company.example")
    private Pattern readOnlyPattern;

    /**
     * Lombok exposes this builder under the method name extendedStringUserProfileItemConfigBuilder
     * instead of the default builder(). Builder fields that are not set stay null or false.
     */
    @Builder(builderMethodName = "extendedStringUserProfileItemConfigBuilder")
    public ExtendedStringUserProfileItemConfig(String stringResourceKey, String propertyName, boolean optional,
            boolean modifiable, boolean validateOnlyChangedValues, boolean sortable, Pattern validationPattern,
            UserIterator checkUniqueness, boolean checkUniquenessAgainstUsername,
            UserProfileValueProviderConfig prefill, Pattern displayPattern, String displayReplacement,
            Pattern readOnlyPattern) {
        // The first ten parameters go to the superclass constructor in the same order they are
        // declared here.
        super(stringResourceKey, propertyName, optional, modifiable, validateOnlyChangedValues, sortable,
                validationPattern, checkUniqueness, checkUniquenessAgainstUsername, prefill);
        this.displayPattern = displayPattern;
        this.displayReplacement = displayReplacement;
        this.readOnlyPattern = readOnlyPattern;
    }

    /**
     * Display pattern and display replacement must either both be configured or both be left empty.
     */
    @ConfigurationValidator
    @SuppressWarnings("unused")
    public static void ensureBothDisplayTransformersConfigured(PluginConfiguration pc,
            ConfigurationEnvironment env,
            ConfigurationContext context,
            Environment validationEnvironment)
            throws PropertyConstraintViolationException, PropertyTypeMismatchException {

        // Both values are read as raw configuration strings for the given env and context, before
        // any conversion to Pattern. The check below treats only null as "not configured", so an
        // empty string counts as set.
        String pat = pc.getSimplePropertyConfigurationValue("displayPattern", env, context);
        String out = pc.getSimplePropertyConfigurationValue("displayReplacement", env, context);

        // The XOR is true exactly when one value is null and the other is not. For example, a
        // pattern ".*CN=([^,]*).*" with no replacement gives false ^ true = true and is rejected.
        // Both null or both set gives false and passes.
        if (pat == null ^ out == null) {
            // The violation is always reported against displayPattern, even when it is the
            // replacement that is present and the pattern that is missing.
            throw new PropertyConstraintViolationException( //
                    "displayPattern", pc, env, context, //
                    "\"displayPattern\" and \"displayReplacement\" can only be configured together.");
        }
    }

    @Override
    public ExtendedStringProfileItemLogic getProfileItemLogic() {
        // Values are taken from the getters and fields at call time, and each call builds a
        // separate logic object.
        return ExtendedStringProfileItemLogic.subbuilder() //
                .checkUniquenessAgainstUsername(isCheckUniquenessAgainstUsername()) //
                .optional(isOptional()) //
                .modifiable(isModifiable()) //
                .propertyName(getPropertyName()) //
                .uniquenessChecker(getCheckUniqueness()) //
                .validateOnlyChangedValues(isValidateOnlyChangedValues()) //
                .validationPattern(getValidationPattern()) //
                .displayPattern(displayPattern) //
                .displayReplacement(displayReplacement) //
                .readOnlyPattern(readOnlyPattern) //
                .build();
    }
}
