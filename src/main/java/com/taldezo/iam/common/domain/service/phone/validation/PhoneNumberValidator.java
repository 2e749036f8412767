/*
 * Checks phone number strings against a DefaultPhoneNumberValidator that is rebuilt from the
 * config on each call to validate or getInfo. The validator applies strict mode and a maximum
 * length taken from the config. The config is the only state kept, so both methods use the
 * settings read at the moment of the call.
 */
package com.taldezo.iam.common.domain.service.phone.validation;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.base.api.domain.model.validation.info.ValidationInfo;
import com.taldezo.iam.common.application.configuration.validation.PhoneNumberValidatorConfig;
import com.taldezo.iam.core.domain.model.sms.validation.DefaultPhoneNumberValidator;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;

/**
 * Phone number validator based on the {@link DefaultPhoneNumberValidator}
 */
@LogicForConfig(PhoneNumberValidatorConfig.class)
public class PhoneNumberValidator implements Validator<String> {
    private final PhoneNumberValidatorConfig config;

    @Inject
    public PhoneNumberValidator(final PhoneNumberValidatorConfig config) {
        this.config = config;
    }

    @Override
    public ValidationResult validate(final String toValidate) {
        return createValidator().validate(toValidate);
    }

    /**
     * Builds a new validator on every call. The maximum length is always wrapped in Optional.of,
     * so a length limit is always passed to the builder.
     */
    private DefaultPhoneNumberValidator createValidator() {
        return DefaultPhoneNumberValidator.defaultValidatorBuilder()
                                          .strictMode(config.isStrictMode())
                                          .maxLength(Optional.of(config.getMaximumLength()))
                                          .build();
    }

    /**
     * Builds its own validator, so the reported info reflects the same settings that validate
     * applies.
     */
    public List<ValidationInfo> getInfo() {
        return createValidator().getInfo();
    }
}
