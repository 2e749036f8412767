/*
 * Defines an editable string form item for an mTAN label, driven entirely by one immutable
 * settings object. Validation checks an empty input against the required flag. A present value is
 * first rejected if it is longer than the configured maximum, and only then are the configured
 * validators run, with the settings key attached to their errors. The item info for clients
 * combines the key, required flag, the validators' info entries and the input purpose.
 */
package com.taldezo.iam.flow.shared.domain.model.item.mtan;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.base.api.domain.model.validation.info.ValidationInfo;
import com.taldezo.iam.base.domain.service.validation.ValidationErrorFactory;
import com.taldezo.iam.common.domain.service.validation.ValidationResultFieldNameHelper;
import com.taldezo.iam.flow.shared.api.domain.model.item.EditableItemDefinition;
import com.taldezo.iam.flow.shared.api.domain.model.item.info.UserDataItemInfo;
import com.taldezo.iam.flow.shared.api.domain.model.item.info.UserDataItemInfoFactory;
import com.taldezo.iam.flow.shared.application.configuration.item.mtan.MtanLabelItemDefinitionConfig;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;

@LogicForConfig(MtanLabelItemDefinitionConfig.class)
public final class MtanLabelItemDefinition implements EditableItemDefinition<String> {

    private final MtanLabelItemDefinitionSettings settings;

    @Inject
    public MtanLabelItemDefinition(MtanLabelItemDefinitionSettings settings) {
        this.settings = settings;
    }

    @Override
    public ValidationResult validate(Optional<String> input) {
        // An absent label skips both the length check and all validators.
        if (input.isEmpty()) {
            if (settings.isRequired()) {
                return ValidationResult.invalid(
                        ValidatorError.validatorError(settings.getKey(), GenericError.REQUIRED));
            } else {
                return ValidationResult.valid();
            }
        }
        return validateValue(input.get(), settings.getValidators());
    }

    private ValidationResult validateValue(String value, List<Validator<String>> validators) {
        // The length limit short-circuits: with maxLength 20, a 25-character label yields only a
        // max-length error carrying 20 and 25, and no configured validator is called.
        if (value.length() > settings.getMaxLength()) {
            return tooLong(value.length());
        }
        ValidationResult validationResult = ValidationResult.valid();
        validators.forEach(validator -> {
            ValidationResult itemValidationResult = validator.validate(value);
            validationResult.mergeWith(itemValidationResult);
        });
        // A valid result is returned as is; only a failing one gets the settings key set as its
        // field name.
        return validationResult.isValid() ? validationResult
                : ValidationResultFieldNameHelper.setFieldName(
                validationResult, settings.getKey());
    }

    private ValidationResult tooLong(int actualLength) {
        return ValidationResult.invalid(ValidationErrorFactory.maxLengthError(
                settings.getKey(), settings.getMaxLength(), actualLength));
    }

    @Override
    public String getFieldName() {
        return settings.getKey();
    }

    @Override
    public UserDataItemInfo<String> getItemInfo(Optional<String> currentValue) {
        // Flattens the info entries of all validators into one list; the maximum length is not
        // passed to the factory as its own entry here.
        List<ValidationInfo> validationInfos = settings.getValidators()
                .stream()
                .flatMap(x -> x.getInfo().stream())
                .toList();
        return UserDataItemInfoFactory.createStringUserDataItemInfo(settings.getKey(), currentValue,
                settings.isRequired(), validationInfos, settings.getInputPurpose());
    }
}
