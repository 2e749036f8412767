/*
 * Configures the Cronto stealth step as a plugin for public self-service flows and reuses every
 * property of the common Cronto checking step configuration. The builder-backed constructor passes
 * its arguments unchanged to the superclass. getSettings combines the configured retry limit and
 * Cronto handler with fixed push and challenge values. The next actions come from the Cronto
 * checking step's actions, so a flow can route this step's outcomes the same way as a real Cronto
 * step.
 */
package com.taldezo.iam.publicselfservice.application.configuration.steps;

import com.taldezo.iam.core.domain.model.cronto.CrontoCheckingSettings;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.application.configuration.cronto.CommonCrontoCheckingStepConfig;
import com.taldezo.iam.flow.shared.domain.model.cronto.CrontoCheckingStep;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForPublicSelfServiceFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

/**
 * Stealth step that behaves like the Cronto approval step for public self-service flows, but displays a random
 * dummy cryptogram and rejects any response. It is used so that nonexistent or otherwise invalid users cannot be
 * distinguished from users that are allowed to do public self-services.
 */
@NoArgsConstructor
@Groups(
        groupSequence = {
                "Basic Settings",
                "Tags/Guards",
                "Flow Control",
                "Advanced Settings",
        },
        openGroups = "Basic Settings")
@NextActions(CrontoCheckingStep.CrontoAuthStepActions.class)
@Plugin(
        displayName = "Cronto Approval Stealth Step",
        description = """
                <p>Cronto approval stealth step for public self-service flows.</p>\
                <p>This step displays a random dummy Cronto cryptogram and classifies any response OTP as wrong. Thus, \
                it can never be successfully completed. It is intended to be used to avoid information leaking about users. \
                Externally it behaves like the real Cronto approval step for public self-service flows.</p>\
                <p>This step is needed if the Cronto approval is used instead of a user verification step. \
                Because the real Cronto approval step cannot be used for nonexistent or otherwise invalid users, \
                a selection must be configured, using the "Public Self-Service Allowed Condition" to ensure that only \
                users that are allowed to do public self-services enter the real Cronto step, while the other users end up in \
                the stealth step.</p>\
                <p>Note that push and online validation have to be disabled in the real Cronto step, otherwise \
                information would be leaked because it could behave differently for existing users (e.g. show push \
                device selection). The configured authentication method ID must be the same as that of the real \
                Cronto step. Also make sure the configured Flow Processors and Flow Restrictions in the public \
                self-service flow allow nonexistent users and do not provide user feedback.</p>""")
@PluginLicenseRestriction(moduleAffiliation = "Cronto")
public class CrontoPublicSelfServiceApprovalStealthStepConfig extends CommonCrontoCheckingStepConfig
        implements StepConfigForPublicSelfServiceFlows {

    // Builds a new settings object on every call rather than caching one. Only the retry limit and
    // the handler come from configuration; every other value is fixed here.
    public CrontoCheckingSettings getSettings() {
        // Push authentication, push selection for a single device and showing the login id on push
        // are forced off, which matches the requirement that the real Cronto step has push
        // disabled, so neither step shows push-specific behaviour. The challenge type is always
        // transaction approval, as in the approval step it imitates.
        return CrontoCheckingSettings.builder()
                .authenticatePushDevicesOnly(false)
                .pushSelectionForSingleDevice(false)
                .showLoginIdOnPush(false)
                .maxResponseRetries(getMaxResponseRetries())
                .crontoHandler(getCrontoHandler())
                .challengeType(CrontoHandler.CrontoChallengeType.TRANSACTION_APPROVAL)
                .build();
    }

    // Lombok's @Builder on this protected constructor generates the static builder, with one
    // setter per parameter; the builder is the way to create an instance with values. stepId may
    // be null, as its annotation allows.
    @Builder
    protected CrontoPublicSelfServiceApprovalStealthStepConfig(FlowConditionConfig skipCondition,
            FlowConditionConfig preCondition, boolean requiresActivation, List<TagConfig> tagsOnSuccess,
            @Nullable StepIdConfig stepId, List<InteractiveGotoTargetConfig> interactiveGotoTargets,
            List<DynamicStepActivationConfig> dynamicStepActivations, Map<String, StepIdConfig> onFailureGotos,
            List<ValueMapProviderConfig> customResponseAttributes,
            List<ValueMapProviderConfig> customFailureResponseAttributes, CrontoHandler crontoHandler,
            int maxResponseRetries, String authenticationMethodId) {
        // Arguments go to the superclass constructor in exactly this order, because the superclass
        // owns the fields. Adding a property means extending both this signature and this call.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets,
                dynamicStepActivations, onFailureGotos, customResponseAttributes, customFailureResponseAttributes,
                crontoHandler, maxResponseRetries, authenticationMethodId);
    }

}
