/*
 * Configures a free-text profile item. Its settings are an optional validation regex, an optional
 * UserIterator for uniqueness checks, a flag that extends that check to usernames, and an optional
 * prefill value provider, plus the settings inherited from the base class. The static validator
 * reads the effective "optional" and "prefill" properties and rejects a prefill on an item marked
 * optional. getProfileItemLogic copies the regex, the uniqueness settings and the inherited flags
 * into a StringProfileItemLogic, always with emailAddress set to false. The prefill config is not
 * part of that logic object; it is reachable only through the generated getter.
 */
package com.taldezo.iam.common.application.configuration.userprofile;

import com.taldezo.iam.common.application.configuration.user.UserProfileValueProviderConfig;
import com.taldezo.iam.common.domain.model.user.profileitems.StringProfileItemLogic;
import com.taldezo.iam.core.misc.persistency.UserIterator;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;

import jakarta.annotation.Nullable;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.regex.Pattern;

/**
 * Plugin configuration of a user profile item of type string; provides the corresponding
 * {@link com.taldezo.iam.common.domain.model.user.profileitems.StringProfileItemLogic}.
 */
@Plugin(
        description = "Plugin to hold a configurable user profile item of type string. "
                + "This will be represented as a text input field and its value is added to the user's context data, "
                + "provided that the property name matches the property name in the configured user data. "
                + "A regular expression can be given to check the input, e.g. to ensure that it has the format "
                + "of an email address.",
        displayName = StringUserProfileItemConfig.STRING_USER_PROFILE_ITEM_DISPLAY_NAME
)
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@NoArgsConstructor(force = true)
public class StringUserProfileItemConfig extends UserProfileItemConfigBase {
    public static final String STRING_USER_PROFILE_ITEM_DISPLAY_NAME = "String User Profile Item";

    @RegexProperty(
            description = "<p>Pattern for validating the value of the field.</p>"
                    + "<p>The provided regex is used in Java for server-side validation and potentially in Javascript "
                    + "for client-side validation. The capabilities of these regex interpreters differ. "
                    + "Therefore make sure to only use patterns that are equivalent in both types of interpreters.</p>",
            optional = true,
            exampleValues = { "[A-Za-z0-9_\\-.]+@[A-Za-z0-9\\-.]+\\.[A-Za-z]+" })
    @Getter(AccessLevel.PROTECTED)
    Pattern validationPattern;

    /**
     * Null when no uniqueness check is configured. It is passed to the logic object as
     * uniquenessChecker.
     */
    @PluginProperty(
            description = "<p>If defined, the user persister is used to check whether the value is unique by querying "
                    + "the corresponding user iterator plugin.</p>"
                    + "<p>This user iterator must provide the context data value specified by this profile item.<br/>"
                    + "Usually, the same plugin is used that was used to load the user data to the form this "
                    + "profile item is part of.</p>",
            optional = true)
    @Nullable
    UserIterator checkUniqueness;

    /**
     * Passed to the logic object as-is, even when checkUniqueness is null.
     */
    @BooleanProperty(
            description = "<p>If set to <code>true</code>, uniqueness is also checked against the <code>username</code>. "
                    + "The value entered by the user is not allowed to exist neither in the configured property nor "
                    + "as a username. This is mainly used in conjunction with a username transformer, where login is possible "
                    + "with an alias property in addition to the username.</p>"
                    + "<p>This flag is only checked if <code>checkUniqueness</code> is configured.</p>",
            optional = true, defaultValue = "false"
    )
    boolean checkUniquenessAgainstUsername;

    /**
     * Not used by getProfileItemLogic. The only shown consumer is the validator below, which
     * forbids setting it on optional items.
     */
    @PluginProperty(
            description = "If configured, the profile item is prefilled"
                    + " with the provided value. This feature can be used to suggest administrators on possible"
                    + " values or to prefill a common value when creating a user via Adminapp UI. "
                    + "This property only has an effect when creating a user. "
                    + "Furthermore it is only allowed for mandatory items because only mandatory items are displayed"
                    + " in the user create dialog.",
            optional = true)
    @Nullable
    UserProfileValueProviderConfig prefill;

    /**
     * Must equal the field name "prefill", because the validator looks up the property and names
     * it in the error by this string.
     */
    private static final String PREFILL_PROPERTY_NAME = "prefill";

    /**
     * Public, unlike the protected builder constructor of the list config. The first six arguments
     * go to the base class in its field order.
     */
    @Builder
    public StringUserProfileItemConfig(
            String stringResourceKey,
            String propertyName,
            boolean optional,
            boolean modifiable,
            boolean validateOnlyChangedValues,
            boolean sortable,
            Pattern validationPattern,
            UserIterator checkUniqueness,
            boolean checkUniquenessAgainstUsername,
            UserProfileValueProviderConfig prefill) {
        super(stringResourceKey, propertyName, optional, modifiable, validateOnlyChangedValues, sortable);
        this.validationPattern = validationPattern;
        this.checkUniqueness = checkUniqueness;
        this.checkUniquenessAgainstUsername = checkUniquenessAgainstUsername;
        this.prefill = prefill;
    }

    /**
     * Enforces that prefill is configured only on mandatory items. Both values are read through
     * the plugin value readers for the given environment and context rather than from fields. Case
     * table: optional true with a prefill configured throws on the "prefill" property; optional
     * false, or no prefill, passes.
     */
    @SuppressWarnings("BooleanGetMethodName")
    @ConfigurationValidator
    static void ensurePrefillForMandatoryOnly(
            final PluginConfiguration pc,
            final ConfigurationEnvironment env,
            final ConfigurationContext context,
            final Environment validationEnvironment
    ) throws PropertyConstraintViolationException, PropertyTypeMismatchException {
        final boolean optional = BooleanPropertyValueReader.effectiveBooleanPropertyValue(
                pc, OPTIONAL_PROPERTY_NAME, env, context);
        final PluginConfiguration prefill = PluginPropertyValueReader.effectivePluginPropertyValue(
                pc, PREFILL_PROPERTY_NAME, env, context);
        // A null prefill means the property is not configured, so any optional setting is
        // accepted.
        if (optional && prefill != null) {
            throw new PropertyConstraintViolationException(
                    PREFILL_PROPERTY_NAME, pc, env, context,
                    "\"Prefill\" can only be configured on mandatory items."
            );
        }
    }

    /**
     * emailAddress is fixed to false here, so this config never produces an email-type logic
     * object.
     */
    @Override
    public StringProfileItemLogic getProfileItemLogic() {
        return StringProfileItemLogic.builder()
                .checkUniquenessAgainstUsername(checkUniquenessAgainstUsername)
                .optional(isOptional())
                .modifiable(isModifiable())
                .propertyName(getPropertyName())
                .uniquenessChecker(checkUniqueness)
                .validateOnlyChangedValues(isValidateOnlyChangedValues())
                .validationPattern(validationPattern)
                .emailAddress(false)
                .build();
    }
}
