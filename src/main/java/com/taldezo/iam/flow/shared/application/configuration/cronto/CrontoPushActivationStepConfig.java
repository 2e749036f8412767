/*
 * Configures the interactive step that offers push activation for a Cronto device in both
 * authentication and self-service flows. Its constructor forwards all shared step settings to
 * AbstractInteractiveFlowStepConfig and keeps only the Cronto handler reference itself. When the
 * configuration is validated, the validator resolves the effective handler configuration and
 * requires its enablePushNotifications property to be true. Any failure is reported against the
 * crontoHandler property. The step's possible outcomes are declared through NextActions by
 * CrontoPushActivationStep's action type.
 */
package com.taldezo.iam.flow.shared.application.configuration.cronto;

import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.cronto.CrontoPushActivationStep;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForSelfServiceFlows;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * A step that allows push activation on the CrontoSign Swiss app.<br>
 * In an authentication flow, it is typically used together with the "CrontoSign Swiss Push Activation Possible" condition, which is fulfilled if the
 * currently used device (for login or newly registered) qualifies for push activation.<br>
 * In self-service flows, it can be used without a condition, allowing the user to activate any Cronto device.
 */
@Getter
@Plugin(description = """
                      <p>A step that allows push activation on the CrontoSign Swiss app.</p>\
                      <p>In an authentication flow, it is typically used together with the "CrontoSign Swiss Push Activation Possible" condition, \
                      which is fulfilled if the currently used device (for login or newly registered) qualifies for push activation.</p>\
                      <p>In self-service flows, it can be used without a condition, allowing the user to activate any Cronto device.</p>""",
        displayName = "CrontoSign Swiss Push Activation Step")
@PluginLicenseRestriction(moduleAffiliation = "Cronto")
@Groups(openGroups = "Basic Settings", groupSequence = {
    "Basic Settings",
    "Tags/Guards",
    "Flow Control",
    "Advanced Settings" })
@NextActions(CrontoPushActivationStep.CrontoPushActivationStepActions.class)
@NoArgsConstructor
public class CrontoPushActivationStepConfig extends AbstractInteractiveFlowStepConfig
    implements StepConfigForAuthenticationFlows, StepConfigForSelfServiceFlows {

    // Required and placed in the Basic Settings group, which is also the group opened by default;
    // by default it references the global plugin globalCrontoSettings.
    @PluginProperty(globalPluginReference = "globalCrontoSettings",
                    description = "Plugin to handle all Cronto-specific actions.", optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private CrontoHandler crontoHandler;

    // Has to equal the field name, because the validator reads the property by this string rather
    // than through the field.
    private static final String CRONTO_HANDLER_PROPERTY = "crontoHandler";

    // Lombok derives the builder from this constructor, so the builder's method names follow these
    // parameter names.
    @Builder
    @SuppressWarnings("java:S107")
    protected CrontoPushActivationStepConfig(FlowConditionConfig skipCondition, FlowConditionConfig preCondition,
                                             boolean requiresActivation, List<TagConfig> tagsOnSuccess,
                                             @Nullable StepIdConfig stepId,
                                             List<InteractiveGotoTargetConfig> interactiveGotoTargets,
                                             List<DynamicStepActivationConfig> dynamicStepActivations,
                                             Map<String, StepIdConfig> onFailureGotos,
                                             List<ValueMapProviderConfig> customResponseAttributes,
                                             List<ValueMapProviderConfig> customFailureResponseAttributes,
                                             CrontoHandler crontoHandler) {
        // Argument order must match the superclass constructor, which owns every setting except
        // the handler; stepId may be null.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets,
              dynamicStepActivations, onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
        this.crontoHandler = crontoHandler;
    }

    // Runs while the configuration is checked, before any flow executes; a failed check is raised
    // as a ConfigurationException.
    @ConfigurationValidator
    static void validatePushActivationIsPossible(PluginConfiguration stepConfig, ConfigurationEnvironment env,
                                                 ConfigurationContext context, Environment validationEnvironment)
        throws ConfigurationException {
        // Resolves the handler configuration the step will actually use for the given environment
        // and context, instead of the raw property value.
        PluginConfiguration crontoHandlerConfig =
            PluginPropertyValueReader.effectivePluginPropertyValue(stepConfig, CRONTO_HANDLER_PROPERTY, env, context);
        // Deferred factory: the exception is built only when a check fails, and it names
        // crontoHandler of this step's configuration as the offending property.
        Function<String, ConfigurationException> toException =
            msg -> new PropertyConstraintViolationException(CRONTO_HANDLER_PROPERTY, stepConfig, env, context, msg);
        // Unlike the condition, this calls the CrontoEngineHandler check directly, so
        // enablePushNotifications is read whatever handler class is configured, and the
        // pushAppHandler check used for VascoCrontoHandler is not applied. Example: a
        // VascoCrontoHandler with push enabled passes here even when its pushAppHandler is a
        // different app handler.
        CrontoPushConfigValidation.validateCrontoEngineHandlerHasPushEnabled(crontoHandlerConfig, env, context, toException);
    }
}
