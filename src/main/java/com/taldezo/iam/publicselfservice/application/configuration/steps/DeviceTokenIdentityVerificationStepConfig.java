/*
 * Holds the configuration of the device-token identity verification step, which the flow engine
 * reads to set the step up. The plugin annotations describe it for the configuration model: its
 * description, the license module it needs, its setting groups and the possible next actions.
 * Objects come either from the no-argument constructor or from the Lombok builder, which passes
 * the shared flow-step settings to the superclass and stores the two step-specific values. Lombok
 * getters expose both fields.
 */
package com.taldezo.iam.publicselfservice.application.configuration.steps;

import com.taldezo.iam.core.misc.authen.TooManyAuthenticationAttemptsLockReason;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.application.configuration.devicetoken.DeviceTokenSettings;
import com.taldezo.iam.flow.shared.domain.model.devicetoken.DeviceTokenVerificationStep;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForPublicSelfServiceFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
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
 * Config class for communicating the configuration of the DeviceToken identity verification step to the flow engine.
 */
@Plugin(description = """
		Verifies the user's identity based on a signed challenge. This step can be used as a first step in the flow,
		meaning the user has not been identified, or after a user identifying step. It provides user enumeration protection.""")
@PluginLicenseRestriction(moduleAffiliation = "DeviceToken")
@Groups(openGroups = "Basic Settings",
		groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control", "Advanced Settings"})
@NextActions(DeviceTokenVerificationStep.DeviceTokenVerificationStepActions.class)
@NoArgsConstructor
@Getter
public class DeviceTokenIdentityVerificationStepConfig extends AbstractInteractiveFlowStepConfig implements StepConfigForPublicSelfServiceFlows {

	// Required setting for the device token, placed in "Basic Settings", which the @Groups
	// declaration lists as the group open by default.
	@PluginProperty(
			description = """
					Device token settings used for this step.""",
			optional = false
	)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private DeviceTokenSettings deviceTokenSettings;

	// Optional setting with a default of DEVICE_TOKEN and a maximum length tied to the lock-reason
	// limit. The value names the counter for failed attempts. Two step instances that check
	// different credentials need distinct ids, because a success on one would otherwise reset the
	// shared counter used by the other.
	@StringProperty(
			description = """
					The identifier of the authentication method for this step. Since the authentication method is also the identifier for failed login attempts for this step, distinct identifiers must be chosen if multiple instances of the same step type are used to check different credentials (e.g., two password step instances check two different passwords).<p>Example: a system tracks two passwords per user. Password 1 is used in flow A, password 2 in flow B. These two steps must have distinct 'Authentication Method Ids', e.g. PASSWORD1 and PASSWORD2.</p>If only one identifier (e.g. "PASSWORD") is used, this may allow brute force attacks on the password as follows. Assuming an attacker knows the user's password 1, they get an unlimited number of attempts on flow B, as the 'PASSWORD' counter can repeatedly be reset to 0 by performing a successful login on flow A.<p>To prevent such attacks, use two different counters by setting the authentication methods, for example, to PASSWORD1 and PASSWORD2, respectively.</p>""",
			displayName = "Authentication Method ID",
			defaultValue = "DEVICE_TOKEN",
			maxLength = TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH,
			optional = true
	)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private String authenticationMethodId;

	// Lombok builds the builder from this constructor's parameters. @Singular gives it a
	// tagOnSuccess method that adds one tag and a tagsOnSuccess method that adds a collection. The
	// step id is explicitly nullable.
	@Builder
	protected DeviceTokenIdentityVerificationStepConfig(FlowConditionConfig skipCondition,
			FlowConditionConfig preCondition, boolean requiresActivation,
			@Singular("tagOnSuccess") List<TagConfig> tagsOnSuccess, @Nullable StepIdConfig stepId,
			List<InteractiveGotoTargetConfig> interactiveGotoTargets,
			List<DynamicStepActivationConfig> dynamicStepActivations, Map<String, StepIdConfig> onFailureGotos,
			List<ValueMapProviderConfig> customResponseAttributes,
			List<ValueMapProviderConfig> customFailureResponseAttributes, DeviceTokenSettings deviceTokenSettings,
			String authenticationMethodId) {
		// The arguments are positional, and two pairs share a type: the FlowConditionConfig
		// conditions and the two ValueMapProviderConfig lists. Swapping either pair would still
		// compile but would route the settings wrongly, so the order must match the superclass
		// constructor.
		super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets,
				dynamicStepActivations, onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
		// Both values are stored exactly as passed. The constructor applies no default and no
		// validation, so a builder that leaves them unset yields null fields.
		this.deviceTokenSettings = deviceTokenSettings;
		this.authenticationMethodId = authenticationMethodId;
	}

}
