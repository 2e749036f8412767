/*
 * Validates email address strings and returns only the first failure, checking in order: blank
 * gives REQUIRED, a regex mismatch gives WRONG_FORMAT, and, only when a config is present, a
 * length above its maximum gives a max-length error. The injected constructor wraps the config,
 * while the private no-argument constructor behind defaultEmailAddressValidator leaves it empty,
 * so that instance never checks length. getInfo describes the same rules: the regex always, the
 * length limit only with a config.
 */
package com.taldezo.iam.common.domain.service.email.validation;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.base.api.domain.model.validation.info.LengthValidationInfo;
import com.taldezo.iam.base.api.domain.model.validation.info.RegexValidationInfo;
import com.taldezo.iam.base.api.domain.model.validation.info.ValidationInfo;
import com.taldezo.iam.base.domain.service.validation.ValidationErrorFactory;
import com.taldezo.iam.common.application.configuration.validation.EmailAddressValidatorConfig;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

@LogicForConfig(EmailAddressValidatorConfig.class)
public class EmailAddressValidator implements Validator<String> {

    public static final Pattern EMAIL_PATTERN = Pattern
            .compile("[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@(?:[a-zA-Z0-9-]+\\.){1,20}[a-zA-Z-]{2,63}");

    private final Optional<EmailAddressValidatorConfig> config;

    @Inject
    public EmailAddressValidator(final EmailAddressValidatorConfig config) {
        this.config = Optional.of(config);
    }

    private EmailAddressValidator() {
        config = Optional.empty();
    }

    @Override
    public ValidationResult validate(final String email) {
        if (StringUtils.isBlank(email)) {
            return ValidationResult.invalid(ValidatorError.validatorError("email", GenericError.REQUIRED));
        }
        if (!EMAIL_PATTERN.matcher(email).matches()) {
            return ValidationResult.invalid(ValidatorError.validatorError("email", GenericError.WRONG_FORMAT));
        }
        if (config.isPresent() && email.length() > config.get().getMaximumLength()) {
            return maxLengthExceeded(email, config.get().getMaximumLength());
        }
        return ValidationResult.valid();
    }

    private ValidationResult maxLengthExceeded(final String email, final int maxLength) {
        return ValidationResult.invalid(ValidationErrorFactory.maxLengthError("email", maxLength, email.length()));
    }

    public static Validator<String> defaultEmailAddressValidator() {
        return new EmailAddressValidator();
    }

    public List<ValidationInfo> getInfo() {
        final RegexValidationInfo regexValidationInfo = RegexValidationInfo.create(EMAIL_PATTERN);
        // With a config this yields the regex info followed by the length info; without one, only
        // the regex info.
        return config
                .map(EmailAddressValidatorConfig::getMaximumLength)
                .map(LengthValidationInfo::createForMax)
                .<List<ValidationInfo>>map(lengthValidationInfo -> List.of(regexValidationInfo, lengthValidationInfo))
                .orElse(List.of(regexValidationInfo));
    }
}
