/*
 * Holds the configuration of a public self-service flow step that checks a user's identity through
 * secret questions. The plugin annotations describe how each property is grouped, bounded and
 * defaulted, and @NextActions names the step actions that may follow. The builder constructor
 * passes the settings common to all interactive steps on to the superclass and keeps only the
 * three step-specific values here. The stored authentication method identifier is a plain string
 * that only becomes an AuthenticationMethod when its getter is called.
 */
package com.taldezo.iam.publicselfservice.application.configuration.steps;

import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.application.configuration.secretquestion.BasicSecretQuestionSettings;
import com.taldezo.iam.core.misc.authen.TooManyAuthenticationAttemptsLockReason;
import com.taldezo.iam.core.misc.impl.authen.AuthenticationMethodFactory;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForPublicSelfServiceFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.publicselfservice.domain.model.step.SecretQuestionsIdentityVerificationStep;

import jakarta.annotation.Nullable;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.List;
import java.util.Map;

/**
 * The property groups listed in groupSequence set the order in which groups are presented, and
 * only "Basic Settings" is listed as open; every property below names one of these groups by its
 * exact identifier, so renaming a group means changing both places.
 */
@Plugin(
        displayName = "Secret Questions Identity Verification Step",
        description = "<p>Public self-service flow step that verifies the user identity by asking secret questions that the user has to answer correctly for the flow to continue." +
                "</p><p>This is an <em>identity verification</em> step that differs from an \"approval\" step in the following ways: " +
                "<ul><li>It doesn't fail with non-existing users or users without provisioned secret questions.</li>" +
                "  <li>It implements stealth mode: if a user does not exist or cannot do public self-services for whatever reason, no error is returned, but any answers entered are " +
                "rejected, so that the step can never be completed successfully.</li></ul>")
@Groups(openGroups = "Basic Settings",
        groupSequence = {"Basic Settings",
                "Tags/Guards",
                "Flow Control",
                "Advanced Settings"})
@NextActions(SecretQuestionsIdentityVerificationStep.SecretQuestionsStepAction.class)
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public final class SecretQuestionsIdentityVerificationStepConfig extends AbstractInteractiveFlowStepConfig
        implements StepConfigForPublicSelfServiceFlows {

    // This is the only property here marked as not optional, and it is the one whose Lombok getter
    // returns the stored object itself.
    @GroupProperty(groupIdentifier = "Basic Settings")
    @PluginProperty(optional = false,
            description = "Settings related to secret questions.")
    @Getter
    BasicSecretQuestionSettings secretQuestionsSettings;

    // The minimum of 0 is allowed, and the example values 0, 3 and 5 show the kind of range
    // expected; the Lombok getter exposes the raw int without any check against minValue.
    @GroupProperty(groupIdentifier = "Basic Settings")
    @IntegerProperty(minValue = 0,
            defaultValue = 1,
            exampleValues = {0, 3, 5},
            optional = true,
            description = "Number of allowed failed attempts before the flow is aborted.")
    @Getter
    int maxFailedAttempts;

    // The length limit comes from the lock-reason type, because this identifier is also the key
    // under which failed attempts are counted. No Lombok getter is generated here; the explicit
    // getter below returns a converted value instead of the string.
    @GroupProperty(groupIdentifier = "Advanced Settings")
    @StringProperty(maxLength = TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH,
            defaultValue = "SECRET_QUESTIONS",
            optional = true,
            displayName = "Authentication Method ID",
            description = "The identifier of the authentication method for this step. Since the authentication method is also the identifier for failed login " +
                    "attempts for this step, distinct identifiers must be chosen " +
                    "if multiple instances of the same step type are used to " +
                    "check different credentials (e.g., two password step " +
                    "instances check two different passwords).<p>Example: a " +
                    "system tracks two passwords per user. Password 1 is used " +
                    "in flow A, password 2 in flow B. These two steps must have " +
                    "distinct 'Authentication Method Ids', e.g. PASSWORD1 and " +
                    "PASSWORD2.</p>If only one identifier (e.g. \"PASSWORD\") is used, this may allow brute force attacks on the password as follows. " +
                    "Assuming an attacker knows the user's password 1, they get an unlimited number of attempts on flow B, as the 'PASSWORD' counter " +
                    "can repeatedly be reset to 0 by performing a successful login on flow A.<p>To prevent such attacks, " +
                    "use two different counters by setting the authentication methods, for example, to PASSWORD1 and PASSWORD2, " +
                    "respectively.</p>")
    String authenticationMethodId;

    // Lombok builds a builder from this constructor's parameters, so builder methods follow these
    // parameter names. For example the settings are set with secretQuestionSettings(...), even
    // though the field is named secretQuestionsSettings.
    @Builder
    protected SecretQuestionsIdentityVerificationStepConfig(FlowConditionConfig skipCondition,
            FlowConditionConfig preCondition, boolean requiresActivation, List<TagConfig> tagsOnSuccess,
            @Nullable StepIdConfig stepId, List<InteractiveGotoTargetConfig> interactiveGotoTargets,
            List<DynamicStepActivationConfig> dynamicStepActivations, Map<String, StepIdConfig> onFailureGotos,
            List<ValueMapProviderConfig> customResponseAttributes,
            List<ValueMapProviderConfig> customFailureResponseAttributes,
            BasicSecretQuestionSettings secretQuestionSettings, int maxFailedAttempts, String authenticationMethodId) {
        // The superclass constructor has to run first, so all common step settings, such as
        // conditions, tags, step id, goto targets and response attributes, are set up before the
        // step-specific fields.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets,
                dynamicStepActivations, onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
        // The value is stored exactly as given, with no clamping to the minimum of 0 that the
        // property annotation declares.
        this.maxFailedAttempts = maxFailedAttempts;
        // The singular parameter name maps onto the plural field, so the getter
        // getSecretQuestionsSettings returns what the builder received as secretQuestionSettings.
        this.secretQuestionsSettings = secretQuestionSettings;
        // The string is kept unconverted; converting it is left to each call of the getter below.
        this.authenticationMethodId = authenticationMethodId;
    }

    // The name matches the field, but the return type is AuthenticationMethod rather than String,
    // so callers get the converted form and never the raw identifier.
    public AuthenticationMethod getAuthenticationMethodId() {
        // Each call goes through the factory again with the stored string. With the default
        // "SECRET_QUESTIONS", the result is whatever method the factory maps to that identifier.
        return AuthenticationMethodFactory.authMethodFor(authenticationMethodId);
    }
}
