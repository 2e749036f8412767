/*
 * Plugin config for one user-selectable jump: the step to go to, and whether taking it counts as a
 * failure of the source step. getTarget turns it into the domain InteractiveGotoTarget.
 */
package com.taldezo.iam.flow.api.application.configuration.step;

import com.taldezo.iam.flow.api.domain.model.flowcontrol.InteractiveGotoTarget;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "Configuration of an interactive goto target.")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public final class InteractiveGotoTargetConfig {
	/**
	 * Property key matching the targetStepId field name.
	 */
	public static final String INTERACTIVE_TARGET_STEP_ID_FIELD = "targetStepId";

	@PluginProperty(description = "The ID of the target step.", displayName = "Target Step ID", optional = false)
	private StepIdConfig targetStepId;

	/**
	 * Primitive boolean, so it is false when unset, including through the one-argument constructor
	 * or a builder that does not set it.
	 */
	@BooleanProperty(
			description = "Whether the transition from the source to the target step via an interactive goto causes the source step to fail. Depending on the configured flow processors this may have different effects. For instance, in an authentication flow with default processors, failing will increment the associated failed login counter.",
			defaultValue = "false",
			optional = true)
	private boolean treatedAsFailure;

	/**
	 * Creates a target that is not treated as a failure.
	 */
	public InteractiveGotoTargetConfig(StepIdConfig targetStepId) {
		this.targetStepId = targetStepId;
	}

	/**
	 * Creates a new target on each call from the wrapped step ID and the failure flag.
	 * targetStepId must be set, because its getId is called directly.
	 */
	public InteractiveGotoTarget getTarget() {
		return new InteractiveGotoTarget(targetStepId.getId(), treatedAsFailure);
	}
}
