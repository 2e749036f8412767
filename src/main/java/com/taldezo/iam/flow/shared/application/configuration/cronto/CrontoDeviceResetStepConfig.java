/*
 * Configuration for a non-interactive step that deletes the user's Cronto devices and, when
 * removeAccount is set, also the Cronto account and activation letter. It holds two own settings,
 * both shown under Basic Settings: a required CrontoHandler bound to the global plugin reference
 * "globalCrontoSettings", and a removeAccount flag that defaults to false. Instances come either
 * from the public no-args constructor, which leaves the handler null and the flag false, or from
 * the Lombok builder over the private constructor. That constructor passes the common step
 * settings to AbstractFlowStepConfig and then sets the two own fields. The step is marked for
 * authentication, public self-service and self-service flows, and is restricted to the Cronto
 * module licence.
 */
package com.taldezo.iam.flow.shared.application.configuration.cronto;

import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.NonInteractiveStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForPublicSelfServiceFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForSelfServiceFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

/**
 * Non-interactive step that deletes all Cronto devices of the user (and optionally also the Cronto account and
 * activation letter).
 *
 * @see CrontoLetterOrderStepConfig
 */
@Plugin(description = "A non-interactive step that deletes all Cronto devices of the user (and optionally also "
        + "the Cronto account and activation letter).")
@PluginLicenseRestriction(moduleAffiliation = "Cronto")
@Groups(openGroups = "Basic Settings",
        groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control", "Advanced Settings"})
@NoArgsConstructor
@Getter
public final class CrontoDeviceResetStepConfig extends AbstractFlowStepConfig
        implements NonInteractiveStepConfig, StepConfigForAuthenticationFlows, StepConfigForPublicSelfServiceFlows,
                   StepConfigForSelfServiceFlows {

    /**
     * Plugin for the handling of all Cronto-specific actions.
     */
    @PluginProperty(description = "Plugin to handle all Cronto-specific actions.", optional = false,
            globalPluginReference = "globalCrontoSettings")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private CrontoHandler crontoHandler;

    /**
     * Defines, whether the Cronto account and letter shall be removed completely, instead of only removing the devices.
     *
     * @see CrontoHandler
     */
    @BooleanProperty(
            description = "If enabled, also the Cronto account and activation letter are removed. This can be useful "
                    + "when using the CrontoEngine stack, where all letters generated from the same account are "
                    + "identical.",
            optional = true, defaultValue = "false")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private boolean removeAccount;

    // Lombok builds the builder from this constructor's ten parameters, so it covers the inherited
    // step settings as well as the two own fields. A builder call that never sets removeAccount
    // passes false, which matches the property's declared default.
    @Builder
    private CrontoDeviceResetStepConfig(FlowConditionConfig skipCondition, FlowConditionConfig preCondition,
            boolean requiresActivation, List<TagConfig> tagsOnSuccess, @Nullable StepIdConfig stepId,
            Map<String, StepIdConfig> onFailureGotos, List<ValueMapProviderConfig> customResponseAttributes,
            List<ValueMapProviderConfig> customFailureResponseAttributes, CrontoHandler crontoHandler,
            boolean removeAccount) {
        // The eight common step settings are passed through unchanged and in the superclass's
        // parameter order. Only stepId is marked @Nullable here.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, onFailureGotos,
                customResponseAttributes, customFailureResponseAttributes);
        // The handler is stored as given, so a builder call without crontoHandler leaves this
        // field null.
        this.crontoHandler = crontoHandler;
        // With false, only the devices are removed. With true, the account and letter go as well,
        // which the property description suggests for the CrontoEngine stack, where every letter
        // from one account is identical.
        this.removeAccount = removeAccount;
    }
}
