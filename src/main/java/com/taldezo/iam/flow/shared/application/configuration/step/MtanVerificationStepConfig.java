/*
 * Holds the configuration of a flow step that sends an OTP by SMS to a phone number and can also
 * require an IAK check. Plugin annotations describe each property to the configuration framework,
 * and Lombok getters expose the values read-only. Values arrive either through the builder
 * constructor or through the forced no-args constructor, which leaves objects null and booleans
 * false for the framework to fill in. The builder hands the common step settings to
 * AbstractInteractiveFlowStepConfig and stores the five mTAN-specific settings itself.
 * @NextActions links the configurable outcomes to the action type declared in
 * MtanVerificationStep.
 */
package com.taldezo.iam.flow.shared.application.configuration.step;

import com.taldezo.iam.common.api.application.configuration.valueprovider.StringValueProviderConfig;
import com.taldezo.iam.core.misc.authen.TooManyAuthenticationAttemptsLockReason;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.api.application.configuration.message.MtanMessageProviderConfig;
import com.taldezo.iam.flow.shared.application.configuration.mtan.MtanOtpCheckConfigSpec;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.MtanRegistrationNumberProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.step.mtan.MtanVerificationStep;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForSelfServiceFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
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

@Plugin(
        displayName = MtanVerificationStepConfig.MTAN_VERIFICATION_STEP_DISPLAY_NAME,
        description = "Flow step to verify the registration of an mTAN number of a previous user data edit step to be used as an"
                + " authentication method. It sends an OTP to the number to be verified and optionally also"
                + " verifies an IAK that was sent by letter. This step is typically followed by an"
                + " \"Apply Changes Step\" with an \"Apply mTAN Registration Change\" handler, unless the number is"
                + " already pre-registered and persisting is not needed. ")
@Groups(openGroups = "Basic Settings", groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control", "Advanced Settings"})
@NextActions(MtanVerificationStep.MtanVerificationStepActions.class)
@Getter
@NoArgsConstructor(force = true)
public class MtanVerificationStepConfig extends AbstractInteractiveFlowStepConfig
        implements StepConfigForAuthenticationFlows, StepConfigForSelfServiceFlows {

    // Kept as a constant so that the @Plugin annotation and any other code can refer to the same
    // display text.
    public static final String MTAN_VERIFICATION_STEP_DISPLAY_NAME = "mTAN Verification Step";

    // This property is mandatory (optional = false) and carries the OTP check settings that the
    // step applies.
    @PluginProperty(description = "Defines the required settings for mTAN.",
            displayName = "mTAN Settings", optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private MtanOtpCheckConfigSpec mtanSettings;

    // The "true" default exists only in the property metadata. A builder call that never sets this
    // flag, and the no-args constructor, both leave it false, so the check is on only when the
    // framework applies its defaults or the caller sets it.
    @BooleanProperty(
            description = "<p>If enabled, IAK verification is required. Make sure that the configured mTAN "
                    + "Handler also supports IAK verification.</p><p>Typically, this is not needed if the step is "
                    + "configured in a migration subflow, but it is essential for security reasons if the "
                    + "step is used during authentication for new users that have not yet registered an mTAN number.</p>",
            displayName = "IAK Verification Required", optional = true, defaultValue = "true")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private boolean iakVerificationRequired;

    // If this property is not configured, the metadata names MtanRegistrationNumberProviderConfig
    // as the default provider. The builder itself leaves the field null when it is unset.
    @PluginProperty(
            description = "Provides the phone number to be verified.",
            optional = true,
            defaultValue = MtanRegistrationNumberProviderConfig.class)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private StringValueProviderConfig phoneNumberProvider;

    // This property is mandatory and supplies the text of the SMS that carries the OTP.
    @PluginProperty(
            description = "Creates the message for the verification SMS.",
            optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private MtanMessageProviderConfig messageProvider;

    // The "MTAN" default and the length limit are enforced through the property metadata, not by
    // this class. A builder call without a value therefore stores null.
    @StringProperty(
            description = "The identifier of the authentication method for this step. Since the authentication method is also the identifier for "
                    + "failed login attempts for this step, distinct identifiers must be chosen if multiple instances of the same step type "
                    + "are used to check different credentials (e.g., two password step instances check two different passwords).<p>Example: a "
                    + "system tracks two passwords per user. Password 1 is used in flow A, password 2 in flow B. These two steps must have "
                    + "distinct 'Authentication Method Ids', e.g. PASSWORD1 and PASSWORD2.</p>If only one identifier (e.g. \"PASSWORD\") is "
                    + "used, this may allow brute force attacks on the password as follows. Assuming an attacker knows the user's password 1, "
                    + "they get an unlimited number of attempts on flow B, as the 'PASSWORD' counter can repeatedly be reset to 0 by performing a "
                    + "successful login on flow A.<p>To prevent such attacks, use two different counters by setting the authentication methods, "
                    + "for example, to PASSWORD1 and PASSWORD2, respectively.</p>",
            displayName = "Authentication Method ID",
            defaultValue = "MTAN",
            maxLength = TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH,
            optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String authenticationMethodId;

    // Because of @Singular, the builder can collect tagsOnSuccess and interactiveGotoTargets one
    // entry at a time. All other lists and maps must be passed whole and stay null if never set.
    // stepId is explicitly nullable.
    @Builder
    public MtanVerificationStepConfig(
            final FlowConditionConfig skipCondition,
            final FlowConditionConfig preCondition,
            final boolean requiresActivation,
            @Singular("tagOnSuccess") final List<TagConfig> tagsOnSuccess,
            @Nullable final StepIdConfig stepId,
            @Singular("interactiveGotoTarget") final List<InteractiveGotoTargetConfig> interactiveGotoTargets,
            final List<DynamicStepActivationConfig> dynamicStepActivations,
            final Map<String, StepIdConfig> onFailureGotos,
            final List<ValueMapProviderConfig> customResponseAttributes,
            final List<ValueMapProviderConfig> customFailureResponseAttributes,
            final MtanOtpCheckConfigSpec mtanSettings,
            final boolean iakVerificationRequired,
            final StringValueProviderConfig phoneNumberProvider,
            final MtanMessageProviderConfig messageProvider,
            final String authenticationMethodId
    ) {
        // Arguments are passed in the same order as the superclass parameters. Several neighbours
        // share a type (two FlowConditionConfig, two List<ValueMapProviderConfig>), so swapping
        // them would still compile but exchange their meanings.
        super(
                skipCondition,
                preCondition,
                requiresActivation,
                tagsOnSuccess,
                stepId,
                interactiveGotoTargets,
                dynamicStepActivations,
                onFailureGotos,
                customResponseAttributes,
                customFailureResponseAttributes
        );
        // The step-specific values are stored exactly as given, after the superclass is
        // initialised, with no validation or defaulting.
        this.mtanSettings = mtanSettings;
        this.iakVerificationRequired = iakVerificationRequired;
        this.phoneNumberProvider = phoneNumberProvider;
        this.messageProvider = messageProvider;
        this.authenticationMethodId = authenticationMethodId;
    }
}
