/*
 * Validates the item definition that a channel verification step names as its target. The
 * generated constructor binds each instance to one step configuration, context and environment.
 * validateTargetItemDefinition reads the referenced item from the step and requires it to be
 * marked required. Unless the item is an mTAN number definition, it also requires at least one
 * validator. Each violation raises PropertyConstraintViolationException naming the offending
 * property of the item configuration.
 */
package com.taldezo.iam.flow.shared.application.configuration.step;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.flow.shared.application.configuration.item.mtan.MtanNumberItemDefinitionConfig;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;

import lombok.RequiredArgsConstructor;

import java.util.List;

@RequiredArgsConstructor
public final class ChannelVerificationConfigValidator {

    private final PluginConfiguration stepConfig;
    private final ConfigurationContext context;
    private final ConfigurationEnvironment environment;

    /**
     * targetItemDefinition is the name of the step property that holds the item, not the item
     * itself; if that property is unset, no check runs.
     */
    public void validateTargetItemDefinition(String targetItemDefinition)
            throws PropertyConstraintViolationException, PropertyTypeMismatchException {

        PluginConfiguration targetItemConfig = PluginPropertyValueReader
                .effectivePluginPropertyValue(stepConfig, targetItemDefinition, environment, context);

        if (targetItemConfig == null) {
            return;
        }

        boolean requiredValue = BooleanPropertyValueReader
                .effectiveBooleanPropertyValue(targetItemConfig, "required", environment, context);
        if (!requiredValue) {
            throw new PropertyConstraintViolationException("required", targetItemConfig, environment, context,
                    "The Channel Verification Target Definition must be required (mandatory).");
        }

        // mTAN number items skip the validator check and pass once they are required.
        if (isMtanNumberItem(targetItemConfig)) {
            return;
        }

        List<PluginConfiguration> validators = PluginListPropertyValueReader
                .effectivePluginListPropertyValue(targetItemConfig, "validators", environment, context);
        if (validators.isEmpty()) {
            throw new PropertyConstraintViolationException("validators", targetItemConfig, environment, context,
                    "The Channel Verification Target Definition must have validators.");
        }

    }

    /**
     * Compares exact plugin classes, so a subclass of MtanNumberItemDefinitionConfig does not
     * match. An InitializeException while resolving the class is rethrown unchecked as
     * FailureException.
     */
    private boolean isMtanNumberItem(PluginConfiguration targetItemConfig) {
        try {
            return targetItemConfig.getPluginClass().equals(MtanNumberItemDefinitionConfig.class);
        } catch (InitializeException e) {
            throw new FailureException(e);
        }
    }
}
