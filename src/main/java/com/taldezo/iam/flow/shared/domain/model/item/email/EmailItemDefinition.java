/*
 * Defines an editable string form item for an email-style value, configured by an immutable
 * settings object and tied to its config type through the LogicForConfig annotation. Validation
 * runs in stages. An empty input is checked only against the required flag. A present input goes
 * through every configured validator, and only a value those accept is checked for uniqueness,
 * together with the current user's name. The same settings also supply the field name and the item
 * info sent to clients, and an optional injected provider supplies an initial value.
 */
package com.taldezo.iam.flow.shared.domain.model.item.email;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.domain.service.user.StringValueUniquenessService;
import com.taldezo.iam.common.domain.service.validation.ValidationResultFieldNameHelper;
import com.taldezo.iam.flow.shared.api.domain.model.item.EditableItemDefinition;
import com.taldezo.iam.flow.shared.api.domain.model.item.info.UserDataItemInfo;
import com.taldezo.iam.flow.shared.api.domain.model.item.info.UserDataItemInfoFactory;
import com.taldezo.iam.flow.shared.application.configuration.item.EmailItemDefinitionConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;
import java.util.stream.Collectors;

@LogicForConfig(EmailItemDefinitionConfig.class)
public class EmailItemDefinition implements EditableItemDefinition<String> {

    private final EmailItemDefinitionSettings settings;

    private final StringValueUniquenessService uniquenessValidationService;

    /**
     * Held as a provider, so the user is resolved only when a uniqueness check actually runs, not
     * at construction.
     */
    private final Provider<User> user;

    /**
     * Empty when no initial value source was injected; initialValue then yields an empty Optional.
     */
    private final Optional<ValueProvider<String>> initialValueProvider;

    @Inject
    public EmailItemDefinition(EmailItemDefinitionSettings settings,
                               StringValueUniquenessService uniquenessValidationService,
                               Provider<User> user,
                               Optional<ValueProvider<String>> initialValueProvider) {
        this.settings = settings;
        this.uniquenessValidationService = uniquenessValidationService;
        this.user = user;
        this.initialValueProvider = initialValueProvider;
    }

    @Override
    public ValidationResult validate(Optional<String> input) {
        // An absent value never reaches the validators or the uniqueness service, so with required
        // false an empty field is always valid.
        if (input.isEmpty()) {
            return settings.isRequired() ? failedValidation(GenericError.REQUIRED) : ValidationResult.valid();
        }

        // Every validator is called, and their results are folded pairwise with mergeWith starting
        // from a valid result; with an empty validator list the result stays valid.
        var result = settings.getValidators().stream()
                .map(validator -> validator.validate(input.get()))
                .reduce(ValidationResult.valid(), ValidationResult::mergeWith);
        // The settings key is set as field name on the failing result; returning here also keeps
        // the uniqueness service from being queried for a value that failed format checks.
        if (!result.isValid()) {
            return ValidationResultFieldNameHelper.setFieldName(result, settings.getKey());
        }

        // The key, the raw value and the current user's name are handed to the service; a true
        // answer makes the input valid, otherwise a NOT_UNIQUE error under the key is returned.
        if (uniquenessValidationService.attributeOfUserIsUnique(
                settings.getKey(), input.get(), Optional.of(user.get().getName()))) {
            return ValidationResult.valid();
        }
        return failedValidation(GenericError.NOT_UNIQUE);
    }

    /**
     * Wraps one generic error as an invalid result keyed by the settings key, so it is reported on
     * this field.
     */
    public ValidationResult failedValidation(GenericError error) {
        return ValidationResult.invalid(ValidatorError.validatorError(settings.getKey(), error));
    }

    @Override
    public String getFieldName() {
        return settings.getKey();
    }

    public Optional<String> initialValue() {
        return initialValueProvider.map(ValueProvider::getValue);
    }

    /**
     * Reports the key, current value, required flag, the info entries of all validators flattened
     * into one list, and the optional input purpose; validators without info add nothing.
     */
    @Override
    public UserDataItemInfo<String> getItemInfo(Optional<String> currentValue) {
        return UserDataItemInfoFactory.createStringUserDataItemInfo(settings.getKey(), 
                currentValue, settings.isRequired(), 
                settings.getValidators().stream()
                        .flatMap(validator -> validator.getInfo().stream())
                        .collect(Collectors.toList()),
                settings.getInputPurpose());
    }
}
