/*
 * Configuration for a non-interactive step that orders a new Cronto activation letter, so that the
 * user's earlier letters become unusable and an account is created only if none exists. Its single
 * own setting is the required CrontoHandler, bound to "globalCrontoSettings" and grouped under
 * Basic Settings. It follows the same pattern as the device-reset step but has no removeAccount
 * flag. The public no-args constructor leaves the handler null, while the Lombok builder over the
 * private constructor forwards the common settings to AbstractFlowStepConfig and stores the
 * handler. The @see link names CrontoLetterOrderConditionConfig, the condition that decides
 * whether an order is allowed.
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
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

/**
 * Non-interactive step that orders a new Cronto activation letter. Existing letters of the user are deleted and can
 * no longer be used.
 *
 * <p>A new Cronto account is only created for the user, if no account exists for the given user ID.</p>
 *
 * @see CrontoLetterOrderConditionConfig
 */
@Plugin(description = "A non-interactive step that orders a new Cronto activation letter. "
        + "Existing letters for the user are deleted and can no longer be used. "
        + "If the user does not yet have a Cronto account, a new account is created.")
@PluginLicenseRestriction(moduleAffiliation = "Cronto")
@Groups(openGroups = "Basic Settings",
        groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control", "Advanced Settings"})
@NoArgsConstructor
@Getter
public final class CrontoLetterOrderStepConfig extends AbstractFlowStepConfig
        implements NonInteractiveStepConfig, StepConfigForAuthenticationFlows, StepConfigForPublicSelfServiceFlows,
                   StepConfigForSelfServiceFlows {

    /**
     * Plugin for the handling of all Cronto-specific actions.
     */
    @PluginProperty(description = "Plugin to handle all Cronto-specific actions.", optional = false,
            globalPluginReference = "globalCrontoSettings")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private CrontoHandler crontoHandler;

    // The generated builder takes nine values: the eight inherited step settings plus
    // crontoHandler. Keeping the constructor private means all other callers go through the
    // builder or the no-args constructor.
    @Builder
    private CrontoLetterOrderStepConfig(FlowConditionConfig skipCondition, FlowConditionConfig preCondition,
            boolean requiresActivation, List<TagConfig> tagsOnSuccess, @Nullable StepIdConfig stepId,
            Map<String, StepIdConfig> onFailureGotos, List<ValueMapProviderConfig> customResponseAttributes,
            List<ValueMapProviderConfig> customFailureResponseAttributes, CrontoHandler crontoHandler) {
        // The superclass receives the common settings in its declared order. Here too, stepId is
        // the only parameter marked @Nullable.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, onFailureGotos,
                customResponseAttributes, customFailureResponseAttributes);
        // The handler is stored as passed, so leaving it unset on the builder results in null.
        this.crontoHandler = crontoHandler;
    }
}
