/*
 * Lists and changes which target steps are switched on for the current flow step. It works from
 * two sources: the step's configured dynamic step activations and an activation state kept in the
 * flow attribute repository. Every public operation first rebuilds a list of activation
 * information, pairing each configured target with whether the stored state marks it activated.
 * Lookups, activation and deactivation all go through that list. State is read fresh on each call
 * and written back only when it actually changes. Results use the stored step action, with stay on
 * success and failRetry on rejection.
 */
package com.taldezo.iam.flow.domain.model.dynamicactivation;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepId;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResultFactory;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.inject.Provider;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(onConstructor = @__(@SuppressFBWarnings(justification = "generated code")))
public final class DynamicStepActivationStepAdapter implements DynamicStepActivationStep {

	private static final ELogger LOG = ELoggerFactory.getLogger(DynamicStepActivationStepAdapter.class);

	// Reasons returned with failRetry: the target is not configured on this step, or its
	// configuration forbids activation or deactivation.
	public enum DynamicActivationError implements StepError {
		INVALID_STEP_ID, STEP_ACTIVATION_NOT_ALLOWED, STEP_DEACTIVATION_NOT_ALLOWED;
	}

	private final StepResultFactory stepResultFactory;
	private final FlowStepConfig stepConfig;
	private final StepAction stepAction;
	private final String originalStepDescription;
	// get() is called on every state read and write rather than caching one repository instance in
	// this adapter.
	private final Provider<FlowAttributeRepository> attributes;

	@Override
	public StepResult retrieveDynamicStepActivationInformation() {
		// Reports every configured target with its flags and current activated status without
		// touching stored state.
		return stepResultFactory.stay(stepAction).resultData(new DynamicStepActivationCollection(collectInformation())).build();
	}

	@Override
	public StepResult activateStep(StepId stepId) {
		// Checks run in order: unknown target, then not activatable, and state is written only
		// after both pass. An already activated target leaves state unchanged, so repeating the
		// call still returns stay. Example: target X, configured activatable and absent from the
		// stored set, is added; target Y, not configured at all, yields INVALID_STEP_ID.
		Optional<DynamicStepActivationInformation> info = getActivation(stepId);

		if (info.isEmpty()) {
			return stepResultFactory.failRetry(DynamicActivationError.INVALID_STEP_ID, stepAction).build();
		}

		if (!info.get().isActivatable()) {
			LOG.info("Cannot activate step " + LogUtil.quote(stepId) + " on this step.");
			return stepResultFactory.failRetry(DynamicActivationError.STEP_ACTIVATION_NOT_ALLOWED, stepAction).build();
		}

		if (!info.get().isActivated()) {
			updateState(getState().withActivatedStep(stepId));
			LOG.info("Activating step " + LogUtil.quote(stepId));
		}
		return stepResultFactory.stay(stepAction).build();
	}

	@Override
	public StepResult deactivateStep(StepId stepId) {
		// Mirrors activateStep, except state is written only when the target is currently
		// activated. Deactivating an inactive but deactivatable target is therefore a no-op that
		// still returns stay.
		Optional<DynamicStepActivationInformation> info = getActivation(stepId);

		if (info.isEmpty()) {
			return stepResultFactory.failRetry(DynamicActivationError.INVALID_STEP_ID, stepAction).build();
		}

		if (!info.get().isDeactivatable()) {
			LOG.info("Cannot deactivate step " + LogUtil.quote(stepId) + " on this step.");
			return stepResultFactory.failRetry(DynamicActivationError.STEP_DEACTIVATION_NOT_ALLOWED, stepAction).build();
		}

		if (info.get().isActivated()) {
			updateState(getState().withDeactivatedStep(stepId));
			LOG.info("Deactivating step " + LogUtil.quote(stepId));
		}
		return stepResultFactory.stay(stepAction).build();
	}

	private DynamicStepActivationState getState() {
		// Falls back to a new default state when the session holds none; that default is stored
		// only once updateState runs.
		return attributes.get().tryGetAttribute(DynamicStepActivationState.class).orElseGet(DynamicStepActivationState::new);
	}

	private Optional<DynamicStepActivationInformation> getActivation(StepId stepId) {
		// Rebuilds the whole list for one lookup; if the configuration names the same target
		// twice, the first entry decides.
		return collectInformation().stream().filter(info -> info.getStepId().equals(stepId)).findFirst();
	}

	private List<DynamicStepActivationInformation> collectInformation() {
		DynamicStepActivationState state = getState();
		// Requires stepConfig to be an AbstractInteractiveFlowStepConfig, otherwise this cast
		// throws ClassCastException. State is read once, before mapping, so every entry is judged
		// against the same snapshot.
		return ((AbstractInteractiveFlowStepConfig) stepConfig).getDynamicStepActivations().stream().map(config -> toActivationInformation(config, state))
			.collect(Collectors.toList());
	}

	// activatable and deactivatable come straight from the config, while activated is true only
	// when the stored activated set contains this config's target id.
	private DynamicStepActivationInformation toActivationInformation(DynamicStepActivationConfig config, DynamicStepActivationState state) {
		return DynamicStepActivationInformation.builder()
			.stepId(config.getTargetStepId())
			.activatable(config.isActivatable())
			.deactivatable(config.isDeactivatable())
			.activated(state.getActivatedSteps().contains(config.getTargetStepId()))
			.build();
	}

	private void updateState(DynamicStepActivationState newState) {
		attributes.get().putOrMergeAttribute(newState);
	}

	@Override
	public StepResult initialize() {
		// Calling this always throws UnsupportedOperationException.
		throw new UnsupportedOperationException("should never be called");
	}

	@Override
	public String getDescription() {
		return "Dynamic Step Activation Adapter for " + originalStepDescription;
	}

	@Override
	public StepResultFactory stepResultFactory() {
		return stepResultFactory;
	}
}
