/*
 * Configuration for a public self-service flow step that approves an operation with an OATH
 * one-time password, reusing the shared OATH OTP check configuration. It adds no fields of its
 * own; the Lombok builder forwards every setting, including the OTP settings and an authentication
 * method id, directly to the superclass.
 */
package com.taldezo.iam.publicselfservice.application.configuration.steps;

import com.taldezo.iam.core.misc.impl.tokenverifier.oathotp.OathOtpSettings;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.application.configuration.oath.CommonOathOtpCheckConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForPublicSelfServiceFlows;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import jakarta.annotation.Nullable;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;
import java.util.Map;

/**
 * Only display metadata is declared here. The description stresses that the step must follow an
 * identity verification step, because approval cannot hide whether a user exists.
 */
@Plugin(
        displayName = "Public Self-Service OATH OTP Approval Step",
        description = "Configuration for an OATH OTP public self-service approval flow step."
                + "<p>Note that unlike identity verification steps, approval steps require an existing user and cannot prevent username enumeration (no stealth mode). It is therefore important that approval steps are only used <em>after</em> an identity verification step.</p>"
)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
public class PublicSelfServiceOathOtpApprovalStepConfig extends CommonOathOtpCheckConfig implements StepConfigForPublicSelfServiceFlows {

    @Builder
    protected PublicSelfServiceOathOtpApprovalStepConfig(FlowConditionConfig skipCondition,
            FlowConditionConfig preCondition, boolean requiresActivation, List<TagConfig> tagsOnSuccess,
            @Nullable StepIdConfig stepId, @Singular List<InteractiveGotoTargetConfig> interactiveGotoTargets,
            List<DynamicStepActivationConfig> dynamicStepActivations, Map<String, StepIdConfig> onFailureGotos,
            List<ValueMapProviderConfig> customResponseAttributes,
            List<ValueMapProviderConfig> customFailureResponseAttributes, OathOtpSettings oathOtpSettings,
            String authenticationMethodId) {
        // Arguments go up in this superclass's order, which differs from the FIDO step's:
        // interactive goto targets follow stepId directly, and the OTP settings and method id come
        // last.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets,
                dynamicStepActivations, onFailureGotos, customResponseAttributes, customFailureResponseAttributes,
                oathOtpSettings, authenticationMethodId);
    }
}
