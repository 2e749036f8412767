/*
 * Defines the configuration for a matrix-card approval step in public self-service flows,
 * registered as a licensed plugin with grouped settings. It adds no fields or logic of its own.
 * Both constructors hand everything to CommonMatrixCheckingStepConfig, which holds the
 * flow-control, TAN and retry settings. Implementing StepConfigForPublicSelfServiceFlows marks the
 * class as usable in those flows.
 */
package com.taldezo.iam.publicselfservice.application.configuration.steps;

import com.taldezo.iam.core.misc.renderer.TokenListRenderer;
import com.taldezo.iam.core.misc.tanserver.service.TanService;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.application.configuration.matrix.CommonMatrixCheckingStepConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForPublicSelfServiceFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import jakarta.annotation.Nullable;

import lombok.Builder;

import java.util.List;
import java.util.Map;

/**
 * Configuration for a matrix approval step for public self-service flows.<br>
 * Unlike identity verification steps, approval steps require an existing user and
 * cannot prevent username enumeration (no stealth mode). It is therefore important
 * that approval steps are only used after an identity verification step.
 */
@Plugin(description = "Configuration for a matrix approval step for public self-service flows."
		+ "<p>Note that unlike identity verification steps, approval steps require an existing user and cannot "
		+ "prevent username enumeration (no stealth mode). It is therefore important that approval steps are only "
		+ "used <em>after</em> an identity verification step.</p>",
		displayName = "Matrix Public Self-Service Approval Step")
@Groups(openGroups = "Basic Settings",
		groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control", "Advanced Settings"})
@PluginLicenseRestriction(moduleAffiliation = "Matrixcard")
public final class MatrixCardPublicSelfServiceApprovalStepConfig extends CommonMatrixCheckingStepConfig implements StepConfigForPublicSelfServiceFlows {

	// Lombok generates a builder from these parameters, and because the constructor is private
	// that builder is the only way to set values from code. Any parameter left unset in the
	// builder arrives as the Java default: null for objects, false for booleans and 0 for ints.
	@Builder
	private MatrixCardPublicSelfServiceApprovalStepConfig(FlowConditionConfig skipCondition,
			FlowConditionConfig preCondition,
			boolean requiresActivation, List<TagConfig> tagsOnSuccess,
			@Nullable StepIdConfig stepId,
			List<InteractiveGotoTargetConfig> interactiveGotoTargets, List<DynamicStepActivationConfig> dynamicStepActivations,
			Map<String, StepIdConfig> onFailureGotos, List<ValueMapProviderConfig> customResponseAttributes,
			List<ValueMapProviderConfig> customFailureResponseAttributes, TanService tanService, MatrixCardType tanListType,
			TokenListRenderer tokenListRenderer, String authenticationMethodId, int startIndex,
			Integer responseValidityMillis, int maxRetries, boolean newChallengeOnRetry, boolean countUnansweredChallenges,
			int unansweredChallengeTimeout, int maxUnansweredChallenges) {
		// Arguments are forwarded unchanged and in the superclass's parameter order. Several share
		// a type, such as startIndex, maxRetries, unansweredChallengeTimeout and
		// maxUnansweredChallenges as ints, or three booleans. A reordering here would still
		// compile but would silently assign values to the wrong settings.
		super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets,
				dynamicStepActivations, onFailureGotos, customResponseAttributes, customFailureResponseAttributes, tanService, tanListType,
				tokenListRenderer, authenticationMethodId, startIndex, responseValidityMillis, maxRetries,
				newChallengeOnRetry, countUnansweredChallenges, unansweredChallengeTimeout, maxUnansweredChallenges);
	}

	// Lets the class be instantiated without the builder, leaving every setting to whatever the
	// superclass no-argument constructor initialises.
	public MatrixCardPublicSelfServiceApprovalStepConfig()
	{
		super();
	}
}
