/*
 * Configures an international phone-number profile item, with a validation level chosen from the
 * logic class's ValidationLevel enum. The builder constructor passes the common item settings to
 * the base class and keeps the level. getProfileItemLogic gives that level, together with the
 * optional, modifiable and validate-only-changed flags, to the logic builder and returns a newly
 * built object on each call. The plugin description explains the parsing and E.164 formatting,
 * which the logic class carries out and this class does not.
 */
package com.taldezo.iam.common.application.configuration.userprofile;

import com.taldezo.iam.common.domain.model.user.profileitems.InternationalPhoneNumberProfileItemLogic;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "Plugin to hold a configurable user profile item of type international phone number. "
        + "<p>Phone numbers must be entered in international format. Phone numbers in international format start with a plus sign (+) and the country code. "
        + "When parsing the phone number, punctuation and white-space as well as any text before the number is ignored (for example, a leading \"Tel: \"). "
        + "To persist the phone number, it is formatted according to the ITU-T phone number format E.164.</p>"
        + "This profile item will be represented as a text input field and its value is added to the user's context data, "
        + "provided that the property name matches the property name in the configured user data.")
@NoArgsConstructor
public class InternationalPhoneNumberUserProfileItemConfig extends UserProfileItemConfigBase {

    /**
     * The annotation default "DEFAULT" applies to values read from plugin configuration. When an
     * instance is built through the Lombok builder without a level, the constructor stores the
     * level as given, so it stays null.
     */
    @EnumProperty(optional = true, defaultValue = "DEFAULT",
            description = "This property controls the level of validation that is performed."
                    + "<ul>"
                    + "  <li><b>Default</b>: Full validation of a phone number in international format using length and prefix information. "
                    + "Verifies whether the parsed, canonicalised number is valid. "
                    + "It is not verified, whether a particular series of digits entered by the user can actually be dialled from the region provided. "
                    + "For example, the number +41 (0) 79 123 4567 can be parsed into a number with country code '41' and national significant number '791234567'. "
                    + "This is valid, while the original string cannot be dialled.</li>"
                    + "  <li><b>Lenient</b>: Quickly guesses whether a number is a possible phone number by using only the length information. "
                    + "So, validation is performed more lenient. "
                    + "In particular, phone numbers that have the correct lenght but may otherwise be invalid (for example, because the carrier code is invalid) are considered valid. "
                    + "Phone numbers must still be in international format with valid country codes.</li>"
                    + "  <li><b>Minimal</b>: This is the most lenient form of validation. "
                    + "All inputs that can be parsed to a phone number are accepted. "
                    + "For example, phone numbers that are otherwise considered too short or too long up (but only to a certain extent) are accepted. "
                    + "Phone numbers must still be in international format with valid country codes.</li>"
                    + "</ul>")
    private InternationalPhoneNumberProfileItemLogic.ValidationLevel validationLevel;

    /**
     * The form field number is accepted for builder compatibility but not used.
     */
    @Builder
    public InternationalPhoneNumberUserProfileItemConfig(long formFieldNr, String stringResourceKey,
            String propertyName, boolean optional, boolean modifiable, boolean validateOnlyChangedValues,
            boolean sortable, InternationalPhoneNumberProfileItemLogic.ValidationLevel validationLevel) {
        // The six shared settings, including sortable, are held by the base class, and this class
        // reads them back only through its getters.
        super(stringResourceKey, propertyName, optional, modifiable, validateOnlyChangedValues, sortable);
        // The level is stored unchanged, with no null check or fallback to the annotation default
        // at this point.
        this.validationLevel = validationLevel;
    }

    @Override
    public InternationalPhoneNumberProfileItemLogic getProfileItemLogic() {
        // The level is the argument to builder() itself, while the three flags are set through
        // chained calls. The values are read when this method is called, so later changes to the
        // configuration do not reach a logic object that was already returned.
        return InternationalPhoneNumberProfileItemLogic.builder(validationLevel).optional(isOptional()).modifiable(isModifiable())
                .validateOnlyChangedValues(isValidateOnlyChangedValues()).build();
    }
}
