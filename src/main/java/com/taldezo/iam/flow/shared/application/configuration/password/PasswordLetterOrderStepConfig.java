/*
 * Configures a non-interactive flow step that orders a new password letter for the user. Like the
 * OATH step config, it has no fields of its own and forwards the common step settings to
 * AbstractFlowStepConfig. Its five interfaces make it a NonInteractiveStepConfig and a step config
 * for authentication, authorization, self-service and public self-service flows. @Groups shows the
 * settings in the order Basic Settings, Tags/Guards, Flow Control, with Basic Settings open.
 * PasswordLetterOrderIntervalConditionConfig is a FlowConditionConfig, so it can be passed as this
 * step's skipCondition or preCondition.
 */
package com.taldezo.iam.flow.shared.application.configuration.password;

import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.NonInteractiveStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthorizationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForPublicSelfServiceFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForSelfServiceFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * The Lombok no-args constructor calls the superclass no-args constructor, so no constructor below
 * is involved. The class declares no final fields, so force = true sets nothing itself.
 */
@NoArgsConstructor(force = true)
@Plugin(
        displayName = "Password Letter Order Step",
        description = "This non-interactive flow step orders a new password letter for the user. To restrict the user"
                + " from ordering multiple letters within small timeframes, the condition 'Password Letter Order"
                + " Interval Condition' can be used.</p>"
                + "<p>To use this step in a public self-service flow, it is necessary to configure a user identifying"
                + " step before this step.</p>"
                + "<p>The current password remains valid until the password order has been processed, i.e. a new"
                + " password has been set. This can happen e.g. by a using a corresponding Service Container task or"
                + " by a technical client using the IAM Adminapp REST API.</p>"
                + "<p>Note that unlike identity verification steps, approval steps require an existing user and cannot"
                + " prevent username enumeration (no stealth mode). It is therefore important that approval steps are"
                + " only used <em>after</em> an identity verification step.</p>"
)
@Groups(
        openGroups = "Basic Settings",
        groupSequence = {
                "Basic Settings",
                "Tags/Guards",
                "Flow Control"
        }
)
public class PasswordLetterOrderStepConfig extends AbstractFlowStepConfig
        implements NonInteractiveStepConfig, StepConfigForAuthenticationFlows, StepConfigForAuthorizationFlows,
        StepConfigForSelfServiceFlows, StepConfigForPublicSelfServiceFlows {

    // This constructor takes no interactiveGotoTargets or dynamicStepActivations, unlike the OATH
    // step config's, which fits a non-interactive step. It is public, whereas the OATH constructor
    // is protected. skipCondition, preCondition and stepId are marked @Nullable; the list and map
    // parameters carry no marking and are forwarded as given.
    @Builder
    public PasswordLetterOrderStepConfig(
            @Nullable FlowConditionConfig skipCondition,
            @Nullable FlowConditionConfig preCondition,
            boolean requiresActivation,
            List<TagConfig> tagsOnSuccess,
            @Nullable StepIdConfig stepId,
            Map<String, StepIdConfig> onFailureGotos,
            List<ValueMapProviderConfig> customResponseAttributes,
            List<ValueMapProviderConfig> customFailureResponseAttributes) {
        // The argument order must match AbstractFlowStepConfig's constructor.
        // customResponseAttributes and customFailureResponseAttributes have the same type, so
        // swapping them would still compile but would send success attributes on failure and the
        // reverse.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, onFailureGotos,
                customResponseAttributes, customFailureResponseAttributes);
    }
}
