/*
 * Defines the shared configuration of an interactive flow step that checks an mTAN one-time
 * password. It adds two things to the settings it inherits from AbstractInteractiveFlowStepConfig:
 * the OTP-check rules and an authentication method identifier. The plugin framework can fill both
 * fields through their property annotations after the no-argument constructor runs. Subclasses can
 * instead pass every value through the protected constructor, which forwards the inherited
 * settings to the superclass. The follow-up actions a step may report come from the action type
 * nested in MtanOtpCheckingStep, and Lombok generates read-only getters for both fields.
 */
package com.taldezo.iam.flow.shared.application.configuration.mtan;

import com.taldezo.iam.core.misc.authen.TooManyAuthenticationAttemptsLockReason;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.mtan.MtanOtpCheckingStep;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import jakarta.annotation.Nullable;

import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

/**
 * Next actions are taken from MtanOtpCheckingStep.MtanAuthStepActions, so any step built from a
 * subclass of this config reports its outcomes through that action set.
 */
@NextActions(MtanOtpCheckingStep.MtanAuthStepActions.class)
@Getter
@NoArgsConstructor(force = true)
public abstract class CommonMtanApprovalStepConfig extends AbstractInteractiveFlowStepConfig {

    /**
     * Typed by the MtanOtpCheckConfigSpec interface, so any implementation can be chosen here,
     * such as one that reuses global mTAN settings or one that defines every OTP rule itself; it
     * is required and has no default.
     */
    @PluginProperty(description = "Defines the required settings for checking mTAN OTPs.",
            displayName = "mTAN Settings", optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private MtanOtpCheckConfigSpec mtanSettings;

    /**
     * Optional and defaults to "MTAN", with its length capped by
     * TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH; two mTAN steps checking
     * different credentials need distinct values so they keep separate failed-attempt counters.
     */
    @GroupProperty(groupIdentifier = "Advanced Settings")
    @StringProperty(description = """
            The identifier of the authentication method for this step. \
            Since the authentication method is also the identifier for failed login attempts for this step, \
            distinct identifiers must be chosen if multiple instances of the same step type are used to check different credentials \
            (e.g., two password step instances check two different passwords).\
            <p>Example: a system tracks two passwords per user. \
            Password 1 is used in flow A, password 2 in flow B. \
            These two steps must have distinct 'Authentication Method Ids', e.g. PASSWORD1 and PASSWORD2.</p>\
            If only one identifier (e.g. \"PASSWORD\") is used, this may allow brute force attacks on the password as follows. \
            Assuming an attacker knows the user's password 1, they get an unlimited number of attempts on flow B, as the 'PASSWORD' counter can repeatedly be reset to 0 by performing a successful login on flow A.\
            <p>To prevent such attacks, use two different counters by setting the authentication methods, for example, to PASSWORD1 and PASSWORD2, respectively.</p>\
            """,
            displayName = "Authentication Method ID", maxLength = TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH, optional = true, defaultValue = "MTAN")
    private String authenticationMethodId;

    /**
     * The first ten arguments go to the superclass unchanged and in the same order; stepId is the
     * only one marked as nullable.
     */
    protected CommonMtanApprovalStepConfig(final FlowConditionConfig skipCondition,
                                           final FlowConditionConfig preCondition, final boolean requiresActivation,
                                           final List<TagConfig> tagsOnSuccess, @Nullable final StepIdConfig stepId,
                                           final List<InteractiveGotoTargetConfig> interactiveGotoTargets,
                                           final List<DynamicStepActivationConfig> dynamicStepActivations,
                                           final Map<String, StepIdConfig> onFailureGotos,
                                           final List<ValueMapProviderConfig> customResponseAttributes,
                                           final List<ValueMapProviderConfig> customFailureResponseAttributes,
                                           final MtanOtpCheckConfigSpec mtanSettings, final String authenticationMethodId) {
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets, dynamicStepActivations, onFailureGotos,
                customResponseAttributes, customFailureResponseAttributes);
        // The two fields of this class can only be assigned after the super call, because Java
        // requires that call to come first.
        this.authenticationMethodId = authenticationMethodId;
        this.mtanSettings = mtanSettings;
    }
}
