/*
 * Builds a FlowStateMachine for one flow session. It looks up the flow configuration by the
 * session's config hash and turns the configured processors into FlowProcessor instances. It then
 * wires them, the session, the multi-flow manager and the shared services into a
 * StateMachineControllerImpl, and passes the step configs plus that controller to the
 * StateMachineFactory.
 */
package com.taldezo.iam.flow.domain.model.statemachine;

import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessor;
import com.taldezo.iam.flow.application.configuration.FlowConfig;
import com.taldezo.iam.flow.application.configuration.FlowConfigRepository;
import com.taldezo.iam.flow.domain.model.event.GenericStepResultEventFactory;
import com.taldezo.iam.flow.domain.model.processor.FlowProcessorFactory;
import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;
import com.taldezo.iam.flow.domain.model.statemachine.runtime.ConfigurationChangeException;
import com.taldezo.iam.flow.domain.model.statemachine.runtime.StateMachineControllerImpl;
import com.taldezo.iam.flow.domain.model.statemachine.runtime.StepExceptionHandler;
import com.taldezo.iam.flow.domain.model.step.OnFailureGotos;
import com.taldezo.iam.flow.domain.model.step.attributes.CustomAttributesAdder;
import com.taldezo.iam.flow.domain.model.tag.SuccessTagsHelper;
import com.taldezo.iam.flow.domain.service.FlowCompletionService;
import com.taldezo.iam.flow.domain.service.FlowExitService;
import com.taldezo.iam.flow.domain.service.MultiFlowManager;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.List;

@AllArgsConstructor(onConstructor_ = @Inject)
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public final class FlowStateMachineFactory {

	/**
	 * Each collaborator is held as a Provider and resolved with get() inside
	 * createEmptyStateMachine, so instances are fetched when a machine is built, not when the
	 * factory is constructed.
	 */
	Provider<FlowConfigRepository> flowConfigRepository;
	Provider<StateMachineFactory> stateMachineFactory;
	Provider<FlowProcessorFactory> processorFactory;
	Provider<FlowCompletionService> flowCompletionService;
	Provider<FlowExitService> flowExitService;
	Provider<StepExceptionHandler> stepExceptionHandler;
	Provider<SuccessTagsHelper> successTags;
	Provider<GenericStepResultEventFactory> eventFactory;
	Provider<CustomAttributesAdder> customAttributesAdder;
	Provider<OnFailureGotos> onFailureGotos;

	public FlowStateMachine createEmptyStateMachine(InternalFlowSession flowSession, MultiFlowManager multiFlowManager) {
		FlowConfig flowConfig = flowConfigRepository.get().getFlowConfigByConfigHash(flowSession.getFlowConfigHash())
				.orElseThrow(() -> {
					// This side effect runs inside the orElseThrow supplier, so it happens only
					// when the hash is not found, and before the ConfigurationChangeException
					// propagates to the caller.
					multiFlowManager.destroyCurrentMultiFlow();
					return new ConfigurationChangeException(String.format(
							"Destroying flow session due to a possible configuration change. FlowConfigHash '%s' was not found.",
							flowSession.getFlowConfigHash()));
				});

		List<FlowProcessor> flowProcessors = processorFactory.get().getProcessorsForConfig(flowConfig.getProcessors());
		List<FlowStepConfig> flowStepConfigs = flowConfig.getSteps().getSteps();
		// The event factory, attribute adder and failure gotos are passed as Providers and left
		// for the controller to resolve; the other services are resolved here with get().
		StateMachineController controller = new StateMachineControllerImpl(multiFlowManager, flowProcessors,
				successTags.get(), flowCompletionService.get(), flowExitService.get(), stepExceptionHandler.get(),
				flowSession, eventFactory, customAttributesAdder, onFailureGotos);

		// The returned machine is not started here; callers must call start on it themselves.
		return stateMachineFactory.get().create(flowStepConfigs, controller);
	}

}
