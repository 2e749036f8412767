/*
 * Holds the settings shared by Vasco OTP checking steps: a Vasco handler that verifies one-time
 * passwords, a token data provider that manages the Vasco tokens, and an authentication method
 * identifier. Concrete subclasses pass the generic interactive-step settings through the protected
 * constructor to the superclass and keep the three Vasco settings here. Lombok generates a getter
 * for each field and a no-argument constructor. The actions offered after the step come from the
 * actions type declared by the Vasco OTP checking step.
 */
package com.taldezo.iam.flow.shared.application.configuration.vasco;

import com.taldezo.iam.core.misc.authen.TooManyAuthenticationAttemptsLockReason;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.util.vasco.VascoHandler;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.vasco.VascoOtpCheckingStep;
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
 * Abstract, so only concrete subclasses can be configured; the generated no-argument constructor
 * leaves all three fields null.
 */
@NoArgsConstructor
@Getter
@NextActions(VascoOtpCheckingStep.VascoOtpStepActions.class)
public abstract class CommonVascoOtpCheckingStepConfig extends AbstractInteractiveFlowStepConfig {

    /**
     * The Vasco Handler uses the native Vacman Controller to verify the OTPs.
     */
    @PluginProperty(optional = false,
                    description = "The Vasco Handler uses the native Vacman Controller to verify the OTPs.")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private VascoHandler vascoHandler;

    /**
     * Token Data Provider that manages vasco tokens.
     */
    @PluginProperty(globalPluginReference = "globalTokenDataProvider", optional = false,
            description = "Token Data Provider that manages the Vasco tokens.")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private TokenDataProvider tokenDataProvider;

    /**
     * The value names the counter of failed attempts for this step, so two instances checking
     * different credentials need distinct values, or a success on one resets the counter shared
     * with the other. Its length is capped by the limit that the lock reason for too many attempts
     * allows for an authentication method.
     */
    @StringProperty(optional = true, displayName = "Authentication Method ID", maxLength = TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH,
            defaultValue = "VASCO_OTP",
            description = "The identifier of the authentication method for this step. Since the authentication method is also"
                          + " the identifier for failed login attempts for this step, distinct identifiers must be chosen if"
                          + " multiple instances of the same step type are used to check different credentials"
                          + " (e.g., two password step instances check two different passwords).<p>"
                          + "Example: a system tracks two passwords per user. Password 1 is used in flow A, password 2 in flow"
                          + " B. These two steps must have distinct 'Authentication Method Ids', e.g. PASSWORD1 and PASSWORD2."
                          + "</p>"
                          + "If only one identifier (e.g. \"PASSWORD\") is used, this may allow brute force attacks on the"
                          + " password as follows. Assuming an attacker knows the user's password 1, they get an unlimited"
                          + " number of attempts on flow B, as the 'PASSWORD' counter can repeatedly be reset to 0 by performing"
                          + " a successful login on flow A.<p>"
                          + "To prevent such attacks, use two different counters by setting the authentication methods,"
                          + " for example, to PASSWORD1 and PASSWORD2, respectively.</p>"
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String authenticationMethodId;

    /**
     * Only stepId is marked nullable; the constructor itself performs no null checks on any
     * argument.
     */
    protected CommonVascoOtpCheckingStepConfig(FlowConditionConfig skipCondition, FlowConditionConfig preCondition,
            boolean requiresActivation, List<TagConfig> tagsOnSuccess, @Nullable StepIdConfig stepId,
            List<InteractiveGotoTargetConfig> interactiveGotoTargets,
            List<DynamicStepActivationConfig> dynamicStepActivations, Map<String, StepIdConfig> onFailureGotos,
            List<ValueMapProviderConfig> customResponseAttributes,
            List<ValueMapProviderConfig> customFailureResponseAttributes, VascoHandler vascoHandler,
            TokenDataProvider tokenDataProvider, String authenticationMethodId) {
        // Java requires the superclass call first, and it receives the ten generic step settings
        // in the same order as they are declared here, from skipCondition through
        // customFailureResponseAttributes.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets,
                dynamicStepActivations, onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
        // The handler and provider are stored as passed, without a check, so a null here shows up
        // only where the step later uses them.
        this.vascoHandler = vascoHandler;
        this.tokenDataProvider = tokenDataProvider;
        // No default is applied here, so a null authenticationMethodId stays null rather than
        // becoming the annotated default VASCO_OTP.
        this.authenticationMethodId = authenticationMethodId;
    }

}
