/*
 * Holds the configuration for a flow step that sends a one-time password to an email address and
 * checks the code the user enters back, aimed at an address changed earlier in the flow.
 * EmailVerificationStepConfigBase keeps the shared email, OTP and flow-control settings, and the
 * builder constructor passes them up to it. This class adds three settings: the edited email item,
 * the provider of the address to verify, and the authentication method id. The plugin annotations
 * sort these properties into groups and declare EmailVerificationStep.EmailVerificationStepAction
 * as the step's next actions.
 */
package com.taldezo.iam.flow.shared.application.configuration.step.email;

import com.taldezo.iam.common.api.application.configuration.valueprovider.StringValueProviderConfig;
import com.taldezo.iam.common.api.domain.service.email.EmailService;
import com.taldezo.iam.core.misc.authen.SecretStringGenerator;
import com.taldezo.iam.core.misc.authen.TooManyAuthenticationAttemptsLockReason;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.api.application.configuration.message.EmailMessageProviderConfig;
import com.taldezo.iam.flow.shared.application.configuration.item.EmailItemDefinitionConfig;
import com.taldezo.iam.flow.shared.domain.model.email.EmailVerificationStep;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthorizationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForSelfServiceFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;
import java.util.Map;

/**
 * Property groups are ordered as in groupSequence, and only Basic Settings is listed in
 * openGroups. The three StepConfigFor interfaces offer the step to authentication, authorization
 * and self-service flow types.
 */
@Getter
@NoArgsConstructor(force = true)
@Groups(openGroups = "Basic Settings", groupSequence = {
    "Basic Settings",
    "Advanced Settings",
    "Tags/Guards",
    "Flow Control"
})
@Plugin(
    description = "<p>Flow step that uses the email address provided by the user in an User Data Edit Step. " +
        "It verifies the email address by sending an email with an OTP that has to be entered correctly for the flow to " +
        "continue.</p>" +
        "<p>Note that channel verification is the only way to ensure the uniqueness of email addresses while at " +
        "the same time not revealing already registered email addresses.</p>",
    displayName = "Email Change Verification Step")
@NextActions(EmailVerificationStep.EmailVerificationStepAction.class)
public class EmailChangeVerificationStepConfig extends EmailVerificationStepConfigBase implements
    StepConfigForAuthenticationFlows, StepConfigForAuthorizationFlows, StepConfigForSelfServiceFlows {

    // Required setting that names the email item a preceding user data edit step changed.
    @GroupProperty(groupIdentifier = "Basic Settings")
    @PluginProperty(optional = false,
        description = "Email item that was edited."
    )
    private EmailItemDefinitionConfig emailItem;

    // Required setting that yields the address to verify, kept apart from emailItem. The provider
    // may be the changed-address provider or any other string provider.
    @GroupProperty(groupIdentifier = "Basic Settings")
    @PluginProperty(optional = false,
        description = "Email address provider for the email address to verify. The \"Changed Email Address Provider\" "
            + "can be used to provide the changed email address, if this step follows after a User Data Edit Step "
            + "with an \"Email Item Definition\".",
        displayName = "Email Address Provider")
    private StringValueProviderConfig emailProvider;

    // Serves as the key for counting failed attempts of this step, so instances that check
    // different secrets need different ids. Its length is capped by
    // TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH. EMAIL is only the default in
    // the annotation metadata: a builder call that never sets this value stores null.
    @GroupProperty(groupIdentifier = "Advanced Settings")
    @StringProperty(
        description = "The identifier of the authentication method for this step. Since the authentication method is also "
            + "the identifier for failed login attempts for this step, distinct identifiers must be chosen if multiple "
            + "instances of the same step type are used to check different credentials (e.g., two password step instances "
            + "check two different passwords).<p>Example: a system tracks two passwords per user. Password 1 is used in flow A, "
            + "password 2 in flow B. These two steps must have distinct 'Authentication Method Ids', e.g. PASSWORD1 and "
            + "PASSWORD2.</p>"
            + "If only one identifier (e.g. \"PASSWORD\") is used, this may allow brute force attacks on the password "
            + "as follows. Assuming an attacker knows the user's password 1, they get an unlimited number of attempts on "
            + "flow B, as the 'PASSWORD' counter can repeatedly be reset to 0 by performing a successful login on flow A."
            + "<p>To prevent such attacks, use two different counters by setting the authentication methods, for example, "
            + "to PASSWORD1 and PASSWORD2, respectively.</p>",
        maxLength = TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH,
        optional = true,
        defaultValue = "EMAIL",
        displayName = "Authentication Method ID")
    private String authenticationMethodId;

    // Lombok generates a builder from this constructor. Because of Singular, the builder offers
    // tagOnSuccess and interactiveGotoTarget methods that add one entry each, and an unused one
    // yields an empty list. Any other parameter left unset arrives as null, 0 or false, so
    // maxFailedAttempts and otpValidity would both be 0.
    @Builder
    public EmailChangeVerificationStepConfig(FlowConditionConfig skipCondition, FlowConditionConfig preCondition,
        boolean requiresActivation, @Singular("tagOnSuccess") List<TagConfig> tagsOnSuccess,
        @Nullable StepIdConfig stepId,
        @Singular("interactiveGotoTarget") List<InteractiveGotoTargetConfig> interactiveGotoTargets,
        List<DynamicStepActivationConfig> dynamicStepActivations, Map<String, StepIdConfig> onFailureGotos,
        List<ValueMapProviderConfig> customResponseAttributes,
        List<ValueMapProviderConfig> customFailureResponseAttributes, EmailService emailService,
        SecretStringGenerator otpGenerator, EmailMessageProviderConfig emailMessageProvider, int maxFailedAttempts,
        int otpValidity, boolean otpCaseSensitive, boolean sendAsHtml, EmailItemDefinitionConfig emailItem,
        StringValueProviderConfig emailProvider, String authenticationMethodId) {
        // The shared settings go to the base class first, as Java requires, in the exact order of
        // the base constructor's parameters. Swapping two arguments of the same type, such as
        // maxFailedAttempts and otpValidity, would still compile.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets,
            dynamicStepActivations, onFailureGotos, customResponseAttributes, customFailureResponseAttributes,
            emailService, otpGenerator, emailMessageProvider, maxFailedAttempts, otpValidity, otpCaseSensitive,
            sendAsHtml);
        // The three settings owned by this class are stored only after the base class is
        // initialised. They are assigned as given, with no null check or default applied.
        this.authenticationMethodId = authenticationMethodId;
        this.emailItem = emailItem;
        this.emailProvider = emailProvider;
    }
}
