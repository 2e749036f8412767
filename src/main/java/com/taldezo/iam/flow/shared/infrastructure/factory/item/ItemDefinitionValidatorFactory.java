/*
 * Static helpers that turn validator configuration into validator instances for item definition
 * modules. Each list method maps every config entry through PluginConfigToLogic.getLogic, casts
 * the result to the element type it returns and keeps the input order. The Boolean method instead
 * builds ConstantBooleanValidator instances directly from two config flags.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.item;

import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.application.configuration.validation.DateAndTimeValidatorConfig;
import com.taldezo.iam.common.api.application.configuration.validation.DateValidatorConfig;
import com.taldezo.iam.common.api.application.configuration.validation.StringValidatorConfig;
import com.taldezo.iam.flow.shared.application.configuration.item.BooleanContextDataItemDefinitionConfig;
import com.taldezo.iam.flow.shared.domain.service.validation.ConstantBooleanValidator;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public final class ItemDefinitionValidatorFactory {

    public static List<Validator<String>> createStringValidatorLogics(List<StringValidatorConfig> validatorConfigs,
            PluginConfigToLogic toLogic) {
        // At run time the cast checks only the raw Validator type; the String type argument is not
        // verified, so a mismatch would surface only when the validator is used.
        return validatorConfigs.stream()
                .map(toLogic::getLogic)
                .map(v -> (Validator<String>)v)
                .collect(Collectors.toList());
    }

    public static List<Validator<Date>> createDateValidatorLogics(List<DateAndTimeValidatorConfig> validatorConfigs,
            PluginConfigToLogic toLogic) {
        return validatorConfigs.stream()
                .map(toLogic::getLogic)
                .map(v -> (Validator<Date>)v)
                .collect(Collectors.toList());
    }

    public static List<Validator<LocalDate>> createLocalDateValidatorLogics(List<DateValidatorConfig> validatorConfigs, PluginConfigToLogic toLogic) {
        return validatorConfigs.stream()
                .map(toLogic::getLogic)
                .map(v -> (Validator<LocalDate>)v)
                .collect(Collectors.toList());
    }

    /**
     * Returns a new mutable ArrayList, so callers get their own list on each call.
     */
    public static List<Validator<Boolean>> createBooleanValidators(BooleanContextDataItemDefinitionConfig config) {
        List<Validator<Boolean>> validators = new ArrayList<>();

        // The context data name becomes the field name reported by each validator created below.
        String fieldName = config.getContextDataName().getContextDataName();

        // The two flags are checked independently; each set flag adds its own validator.
        if (config.isValueMustBeTrue()) {
            validators.add(new ConstantBooleanValidator(fieldName, true));
        }
        if (config.isValueMustBeFalse()) {
            validators.add(new ConstantBooleanValidator(fieldName, false));
        }
        // With neither flag set the list is empty, so no Boolean constraint is applied.
        return validators;
    }

    /**
     * The private constructor keeps the class static-only.
     */
    private ItemDefinitionValidatorFactory() {
    }
}
