/*
 * Holds the configurable settings of a step that identifies a user by username within
 * authentication and transaction approval flows, and exposes an optional CAPTCHA provider for it.
 * Most settings go to the shared interactive step configuration base class; only the CAPTCHA
 * provider is kept here. Instances come either from the public no-argument constructor or from the
 * Lombok builder on the private constructor, which forwards every argument except the CAPTCHA
 * provider to the superclass.
 */
package com.taldezo.iam.flow.shared.application.configuration.identification;

import static lombok.AccessLevel.PUBLIC;

import com.taldezo.iam.authentication.api.domain.model.step.UserIdentifyingStep;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.api.application.configuration.captcha.CaptchaProviderConfig;
import com.taldezo.iam.flow.shared.application.configuration.captcha.CaptchaStepConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForTransactionApprovalFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

/**
 * The plugin annotations register the step under its display name, tie its next actions to
 * UserIdentifyingStep.UserIdentifyingStepAction, mark Basic Settings as an open group, and order
 * the groups as Basic Settings, Tags/Guards, Flow Control.
 */
@NoArgsConstructor(access = PUBLIC)
@Plugin(displayName = UserIdentifyingStepConfig.USER_IDENTIFYING_STEP_PLUGIN_NAME,
		description = """
<p>Configuration for a user identifying flow step.</p>
<p>This step identifies users only by their username, thus it should only be integrated into flows where
either a trusted, authenticated entity acts on behalf of the user, or further authentication steps
verify the user's identity.</p>
<p><b>Caution:</b> This step allows user enumeration attacks. Such attacks cannot be prevented,
even if "Prevent User-Enumeration" is enabled on the "Authentication Flow".</p>""")
@NextActions(UserIdentifyingStep.UserIdentifyingStepAction.class)
@Groups(
		openGroups = {"Basic Settings"},
		groupSequence = { "Basic Settings", "Tags/Guards", "Flow Control" })
public final class UserIdentifyingStepConfig extends AbstractInteractiveFlowStepConfig implements StepConfigForTransactionApprovalFlows, StepConfigForAuthenticationFlows, CaptchaStepConfig {
	public static final String USER_IDENTIFYING_STEP_PLUGIN_NAME = "User Identification Step";

	// Null when no CAPTCHA is configured, since the property is optional and the no-argument
	// constructor leaves it unset.
	@GroupProperty(groupIdentifier = "Basic Settings")
	@PluginProperty(
			displayName = "CAPTCHA",
			description = """
					If a CAPTCHA is configured, a CAPTCHA challenge will be added to: \
					<ul>\
					<li>the response of the flow selecting request (when this step is the first interactive step in a flow). \
					</li><li>the step response immediately preceding the protected step \
					(when this step is not the first interactive step in a flow). \
					</li>\
					</ul>To complete this step and proceed with the flow, the CAPTCHA must be solved successfully.""",
			optional = true
	)
	private CaptchaProviderConfig captchaProvider;

	// The @Singular lists get single-element builder adders named tagOnSuccess,
	// interactiveGotoTarget and dynamicStepActivation, while the remaining lists and the map are
	// set whole.
	@Builder
	private UserIdentifyingStepConfig(CaptchaProviderConfig captchaProvider, FlowConditionConfig skipCondition,
			FlowConditionConfig preCondition, boolean requiresActivation,
			@Singular("tagOnSuccess") List<TagConfig> tagsOnSuccess,
			@Nullable StepIdConfig stepId,
			@Singular("interactiveGotoTarget") List<InteractiveGotoTargetConfig> interactiveGotoTargets,
			@Singular("dynamicStepActivation") List<DynamicStepActivationConfig> dynamicStepActivations,
			Map<String, StepIdConfig> onFailureGotos,
			List<ValueMapProviderConfig> customResponseAttributes,
			List<ValueMapProviderConfig> customFailureResponseAttributes) {
		// Passes every argument except captchaProvider in the same order; neighbouring arguments
		// of the same type, such as the two FlowConditionConfig conditions or the two
		// ValueMapProviderConfig lists, would swap silently if reordered, so keep this order
		// aligned with the superclass constructor.
		super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets,
				dynamicStepActivations, onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
		this.captchaProvider = captchaProvider;
	}

	// Fulfils CaptchaStepConfig by returning the stored provider as is, including null when none
	// was set.
	@Override
	public CaptchaProviderConfig getCaptchaProvider() {
		return captchaProvider;
	}
}
