/*
 * Checks a phone number string in a fixed order: blank input first, then the optional maximum
 * length, then the strict pattern when strict mode is on, then the lenient pattern in every mode.
 * The first failing check logs at debug level and returns an invalid result with one error;
 * passing all checks returns valid. Instances come from the Lombok builder, and the default
 * builder presets no length limit and strict mode. getInfo describes the active pattern and any
 * length limit.
 */
package com.taldezo.iam.core.domain.model.sms.validation;

import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.base.api.domain.model.validation.info.LengthValidationInfo;
import com.taldezo.iam.base.api.domain.model.validation.info.RegexValidationInfo;
import com.taldezo.iam.base.api.domain.model.validation.info.ValidationInfo;
import com.taldezo.iam.base.domain.service.validation.ValidationErrorFactory;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.experimental.FieldDefaults;

/**
 * Validates phone numbers.
 *
 */
@Builder
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@FieldDefaults(makeFinal = true, level = lombok.AccessLevel.PRIVATE)
public class DefaultPhoneNumberValidator implements Validator<String> {

    private static final ELogger LOG = ELoggerFactory.getLogger(DefaultPhoneNumberValidator.class);

    /**
     * Must start with 0, + or an opening parenthesis, then one or more digits, whitespace,
     * parentheses, underscores, slashes or hyphens; for example, "+49 (0)30-123" matches.
     */
    public static final String LENIENT_PHONE_NUMBER_REGEX = "[0+(][0-9\\s()_/-]+";
    /**
     * Optional leading plus followed by digits only; for example, "+4930123" matches, while "030
     * 123" fails on the space.
     */
    public static final String STRICT_PHONE_NUMBER_REGEX = "(\\+)?[0-9]+";

    public static final Pattern LENIENT_PATTERN = Pattern.compile(LENIENT_PHONE_NUMBER_REGEX);
    public static final Pattern STRICT_PATTERN = Pattern.compile(STRICT_PHONE_NUMBER_REGEX);

    boolean strictMode;

    /**
     * Empty means no length limit; the field itself must not be null, because validate and getInfo
     * call it directly.
     */
    Optional<Integer> maxLength;

    @Override
    public ValidationResult validate(String phoneNumber) {

        if (StringUtils.isBlank(phoneNumber)) {
            LOG.debug("Phone number must not be blank");
            return ValidationResult.invalid(ValidatorError.validatorError(GenericError.REQUIRED));
        }
        // Length is checked before format, so an overlong, malformed number reports the length
        // error; the field name passed to the error factory is null.
        if(maxLength.isPresent() && phoneNumber.length() > maxLength.get()) {
            LOG.debug("The phone number exceeds the max length of "+ maxLength.get());
            return ValidationResult.invalid(ValidationErrorFactory.maxLengthError(null, maxLength.get(), phoneNumber.length()));
        }

        // In strict mode both patterns must match, so a number must also begin with 0 or +; for
        // example, "4930123" passes the strict pattern but fails the lenient one.
        if (strictMode) {
            if (!STRICT_PATTERN.matcher(phoneNumber).matches()) {
                LOG.debug("Phone number does not match the regular expression " + STRICT_PATTERN.pattern());
                return ValidationResult.invalid(ValidatorError.validatorError(GenericError.WRONG_FORMAT));
            }
        }
        if (!LENIENT_PATTERN.matcher(phoneNumber).matches()) {
            LOG.debug("Phone number does not match the regular expression " + LENIENT_PATTERN.pattern());
            return ValidationResult.invalid(ValidatorError.validatorError(GenericError.WRONG_FORMAT));
        }
        return ValidationResult.valid();
    }

    public static Validator<String> defaultValidator() {
        return defaultValidatorBuilder().build();
    }

    public static DefaultPhoneNumberValidatorBuilder defaultValidatorBuilder() {
        return DefaultPhoneNumberValidator.builder()
                .maxLength(Optional.empty())
                .strictMode(true);
    }

    /**
     * Lists the strict pattern in strict mode and the lenient one otherwise, plus a max-length
     * entry when a limit is set.
     */
    public List<ValidationInfo> getInfo() {
        List<ValidationInfo> result = new ArrayList<ValidationInfo>();
        if (strictMode) {
            result.add(RegexValidationInfo.create(STRICT_PATTERN));
        } else {
            result.add(RegexValidationInfo.create(LENIENT_PATTERN));
        }
        maxLength.ifPresent(max -> result.add(LengthValidationInfo.createForMax(max)));
        return result;
    }

}
