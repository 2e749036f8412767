/*
 * Validates and normalizes a phone-number profile value using libphonenumber. validate first asks
 * UserProfileItemLogic.validationRequired whether a check is needed, then handles blank input
 * through the optional flag, and otherwise hands the text to validatePhoneNumber, which parses it
 * and applies the configured ValidationLevel. formatForPersistence reuses the same parser to store
 * parseable numbers in E164 form, while transformPersistentValue only turns the stored value into
 * a string. The parser is called with no default region, so only numbers written in international
 * form with a leading plus sign parse; national-format numbers are rejected or stored unchanged.
 */
package com.taldezo.iam.common.domain.model.user.profileitems;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.framework.domain.model.property.EnumPropertyTranslator;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import jakarta.annotation.Nonnull;

import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * An empty builderMethodName stops Lombok from generating the no-argument builder(), so
 * builder(ValidationLevel) below is the only way to start a builder and the non-null level is
 * always supplied.
 */
@Builder(toBuilder = true, builderMethodName = "")
@AllArgsConstructor
public class InternationalPhoneNumberProfileItemLogic implements UserProfileItemLogic {

    /**
     * Shared debug logger for parse and validation failures; each logged number is passed through
     * LogUtil.logSafeQuote first.
     */
    protected static final ELogger LOG = ELoggerFactory.getLogger(InternationalPhoneNumberProfileItemLogic.class);

    @Nonnull
    private final ValidationLevel validationLevel;
    private final boolean validateOnlyChangedValues;
    private final boolean optional;
    private final boolean modifiable;
    /**
     * Because this final field is initialized inline, Lombok leaves it out of the all-args
     * constructor, which therefore takes only the four configuration values.
     */
    private final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

    /**
     * Seeds a builder with defaults: every value is checked (validateOnlyChangedValues false), a
     * value is required (optional false) and the item is modifiable; callers override these before
     * build().
     */
    public static InternationalPhoneNumberProfileItemLogicBuilder builder(ValidationLevel validationLevel) {
        return new InternationalPhoneNumberProfileItemLogic(validationLevel, false, false, true).toBuilder();
    }

    @Override
    public UserProfileItemLogic.CheckResult validate(Object newValue, Object oldValue, String uid) {
        if (!UserProfileItemLogic.validationRequired(newValue, oldValue, validateOnlyChangedValues)) {
            return UserProfileItemLogic.CheckResult.IS_OK;
        }

        // Null becomes the empty string, so a missing value and a blank one both go through the
        // optional check.
        final String phoneNumber = Objects.toString(newValue, "");
        if (StringUtils.isBlank(phoneNumber)) {
            if (optional) {
                return UserProfileItemLogic.CheckResult.IS_OK;
            } else {
                return UserProfileItemLogic.CheckResult.REQUIRED;
            }
        }

        return validatePhoneNumber(phoneNumber);
    }

    /**
     * Reformat the phoneNumber to its E164 representation.
     * {@link InternationalPhoneNumberProfileItemLogic#transformPersistentValue} does not change the phone number.
     */
    @Override
    public Object formatForPersistence(Object value) {
        // Input is trimmed before parsing; text that fails to parse is stored as the trimmed
        // string, and the validation level is not applied here. Example: '+44 20 7946 0000' parses
        // and is stored as '+442079460000'.
        String phoneNumberString = StringUtils.trimToEmpty(Objects.toString(value, ""));
        if (StringUtils.isEmpty(phoneNumberString)) {
            return "";
        }
        Optional<Phonenumber.PhoneNumber> phoneNumber = parsePhoneNumberInInternationalFormat(phoneNumberString);
        if (phoneNumber.isPresent()) {
            return phoneUtil.format(phoneNumber.get(), PhoneNumberUtil.PhoneNumberFormat.E164);
        } else {
            return phoneNumberString;
        }
    }

    /**
     * {@link InternationalPhoneNumberProfileItemLogic#formatForPersistence} reformats the phone number before storage.
     */
    @Override
    public Object transformPersistentValue(Object value) {
        // Null stays null rather than becoming an empty string, unlike the input handling in
        // formatForPersistence.
        return Objects.toString(value, null);
    }

    @Override
    public boolean isModifiable(Object value) {
        return modifiable;
    }

    private Optional<Phonenumber.PhoneNumber> parsePhoneNumberInInternationalFormat(String phoneNumber) {
        try {
            // With a null default region the library cannot infer a country code, so input without
            // a leading '+' throws and this returns empty.
            return Optional.of(phoneUtil.parse(phoneNumber, null));
        } catch (NumberParseException e) {
            LOG.debug("Failed to parse phone number " + LogUtil.logSafeQuote(phoneNumber) + ": " + e.getMessage());
            return Optional.empty();
        }
    }

    private UserProfileItemLogic.CheckResult validatePhoneNumber(String phoneNumber) {
        Optional<Phonenumber.PhoneNumber> parsedPhoneNumber = parsePhoneNumberInInternationalFormat(phoneNumber);
        if (parsedPhoneNumber.isEmpty()) {
            return UserProfileItemLogic.CheckResult.WRONG_FORMAT;
        }

        // MINIMAL accepts anything that parses, whatever its length or prefix.
        if (ValidationLevel.MINIMAL.equals(validationLevel)) {
            return UserProfileItemLogic.CheckResult.IS_OK;
        }

        if (ValidationLevel.LENIENT.equals(validationLevel)) {
            /* Do not check for a valid prefix. This enables more flexibility but still checks for a reasonable length. */
            if (phoneUtil.isPossibleNumber(parsedPhoneNumber.get())) {
                return UserProfileItemLogic.CheckResult.IS_OK;
            } else {
                LOG.debug(LogUtil.logSafeQuote(phoneNumber) + " is not a possible phone number.");
                return UserProfileItemLogic.CheckResult.WRONG_FORMAT;
            }
        }

        // ValidationLevel.DEFAULT. This requires the length and the prefix to be valid.
        if (phoneUtil.isValidNumber(parsedPhoneNumber.get())) {
            return UserProfileItemLogic.CheckResult.IS_OK;
        } else {
            LOG.debug(LogUtil.logSafeQuote(phoneNumber) + " is not a valid phone number.");
            return UserProfileItemLogic.CheckResult.WRONG_FORMAT;
        }
    }

    @RequiredArgsConstructor
    public enum ValidationLevel implements EnumPropertyTranslator {
        DEFAULT("Default (Length and prefix)"),
        LENIENT("Lenient (Length only)"),
        MINIMAL("Minimal");

        /**
         * Label returned by getDisplayValue to satisfy EnumPropertyTranslator.
         */
        private final String displayName;

        public String getDisplayValue() {
            return displayName;
        }
    }
}
