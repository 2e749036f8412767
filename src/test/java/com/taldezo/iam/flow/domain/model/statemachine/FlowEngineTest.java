/*
 * Drives the flow state machine end to end on flows defined in YAML. Each test passes step
 * definitions to start, which wraps them in a flow sequence, loads them as plugins, builds a Guice
 * injector with stubbed collaborators around the state machine factory, and starts the machine.
 * Step results reach the test through the bound event factory into results, flow ends through the
 * MultiFlowManager proxy into flowEnds, and tags, red flags and the last result through the
 * session field. Since start resets all three, a test that starts two flows must check the first
 * before starting the second.
 */
package com.taldezo.iam.flow.domain.model.statemachine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.google.inject.servlet.RequestScoped;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.authentication.infrastructure.factory.AuthenticationSelectionStepModule;
import com.taldezo.iam.authentication.infrastructure.factory.AuthenticationSelectionOptionModule;
import com.taldezo.iam.common.infrastructure.factory.PluginConfigToLogicModule;
import com.taldezo.iam.common.infrastructure.plugin.PluginRepository;
import com.taldezo.iam.core.infrastructure.IamSigningLogger;
import com.taldezo.iam.core.infrastructure.scanner.ApplicationComponentClasspathScanner;
import com.taldezo.iam.flow.api.application.configuration.sequence.FlowStepSequence;
import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.api.domain.model.redflag.RedFlag;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.api.domain.model.step.StepId;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.application.configuration.FlowConfig;
import com.taldezo.iam.flow.application.configuration.FlowConfigRepository;
import com.taldezo.iam.flow.application.service.flow.GenericFlowConfigRepository;
import com.taldezo.iam.flow.domain.model.event.GenericStepResultEventFactory;
import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;
import com.taldezo.iam.flow.domain.model.statemachine.runtime.ConstantState;
import com.taldezo.iam.flow.domain.service.EmptyFlowCompletionService;
import com.taldezo.iam.flow.domain.service.FlowCompletionService;
import com.taldezo.iam.flow.domain.service.FlowExitService;
import com.taldezo.iam.flow.domain.service.MultiFlowManager;
import com.taldezo.iam.flow.impl.domain.model.step.DefaultStepResultFactory;
import com.taldezo.iam.flow.shared.domain.model.session.FlowSessionImpl;
import com.taldezo.iam.flow.shared.infrastructure.factory.FlowStateMachineFactoryModule;
import com.taldezo.iam.flow.shared.infrastructure.factory.RedFlagRaisingStepModule;
import com.taldezo.iam.flow.shared.infrastructure.factory.TagFactoryModule;
import com.taldezo.iam.flow.shared.infrastructure.factory.TagImplModule;
import com.taldezo.iam.flow.shared.infrastructure.factory.acknowledgemessage.AcknowledgeMessageStepModule;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.taldezo.iam.plugin.framework.PluginConfigs;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The flow engine (state machine factory, controller, steps, flow session) on flows of the program's own steps, and subflow activation by a selection step wired by the Loginapp's selection modules. */
class FlowEngineTest {

	/**
	 * Package prefixes filled in for %1$s and %2$s in the step YAML, so step entries only name the
	 * config class.
	 */
	private static final String STEP = "com.taldezo.iam.flow.shared.application.configuration.step.";
	private static final String CONDITION = "com.taldezo.iam.flow.application.configuration.selection.condition.";

	@TempDir
	Path dir;

	/**
	 * Every step result the engine reports, in the order reported; start clears it.
	 */
	private final List<StepResult> results = new ArrayList<>();
	/**
	 * Receives "succeeded" or "failed" from the MultiFlowManager proxy and "exit" from the
	 * FlowExitService binding.
	 */
	private final List<String> flowEnds = new ArrayList<>();
	/**
	 * Assigned by start before the machine runs, so it still refers to the attempted flow's
	 * session when start throws.
	 */
	private FlowSessionImpl session;

	@Test
	void runsStepsInOrderAndSkipsThoseSkippedOrNotActivated() throws Exception {
		// a and d succeed. b reports SKIP because its skip condition is always true. f requires
		// activation, nothing activates it, so it also reports SKIP and its tag is never set.
		FlowStateMachine machine = start("""
				  - {id: a, displayName: A, type: %1$sNoOperationStepConfig, properties: {tagsOnSuccess: [{pluginList: [{ref: tag-a}]}]}}
				  - {id: b, displayName: B, type: %1$sNoOperationStepConfig, properties: {tagsOnSuccess: [{pluginList: [{ref: tag-b}]}],
				     skipCondition: {type: %2$sAlwaysTrueConditionConfig}}}
				  - {id: d, displayName: D, type: %1$sNoOperationStepConfig, properties: {tagsOnSuccess: [{pluginList: [{ref: tag-d}]}]}}
				  - {id: f, displayName: F, type: %1$sNoOperationStepConfig, properties: {requiresActivation: "true",
				     stepId: {type: com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig, properties: {id: f}}, tagsOnSuccess: [{pluginList: [{ref: tag-f}]}]}}
				""", "a", "b", "d", "f");

		assertEquals(ConstantState.SUCCEEDED, machine.getCurrentFlowState());
		assertEquals(List.of("SUCCESS", "SKIP", "SUCCESS", "SKIP"), types(), "b skipped by its condition, f not activated");
		// Only the steps that ended in SUCCESS contributed their tagsOnSuccess.
		assertEquals(Set.of("tag-a", "tag-d"), tags());
		assertEquals(List.of("succeeded"), flowEnds);
	}

	@Test
	void failsOnAFailedStepAnUnfulfilledPreConditionAndAnUnconsumedRedFlag() throws Exception {
		// The abort step fails with NOT_ALLOWED and the flow stops there, so b never reports a
		// result.
		FlowStateMachine aborted = start("""
				  - {id: a, displayName: A, type: %1$sAbortStepConfig, properties: {errorCode: NOT_ALLOWED}}
				  - {id: b, displayName: B, type: %1$sNoOperationStepConfig}
				""", "a", "b");
		assertEquals(ConstantState.FAILED, aborted.getCurrentFlowState());
		assertEquals(List.of("FAIL"), types());
		assertEquals("NOT_ALLOWED", session.lastResult().orElseThrow().error().orElseThrow().name());
		assertEquals(List.of("failed"), flowEnds);

		// A precondition that is always false keeps the only step from running, and the flow
		// fails.
		FlowStateMachine guarded = start("""
				  - {id: a, displayName: A, type: %1$sNoOperationStepConfig, properties: {preCondition: {type: %2$sAlwaysFalseConditionConfig}}}
				""", "a");
		assertEquals(ConstantState.FAILED, guarded.getCurrentFlowState());

		// The step raises the red flag RISK and no later step consumes it, so start throws. The
		// exception message becomes the failure text of the next assertion.
		FailureException flagged = assertThrows(FailureException.class, () -> start("""
				  - {id: a, displayName: A, type: %1$sRedFlagRaisingStepConfig, properties: {condition: {type: %2$sAlwaysTrueConditionConfig},
				     redFlag: {type: com.taldezo.iam.flow.application.configuration.redflag.RedFlagConfigImpl, properties: {name: RISK}}}}
				  - {id: b, displayName: B, type: %1$sNoOperationStepConfig}
				""", "a", "b"), "a flow does not succeed while a red flag stands");
		assertEquals(Set.of("RISK"), session.getRedFlags().stream().map(RedFlag::getName).collect(Collectors.toSet()), flagged.getMessage());
		assertEquals(List.of("failed"), flowEnds);
	}

	@Test
	void goesFromAStepToAGotoTargetThatItOffersAndRefusesATargetThatNoStepHas() throws Exception {
		// Step a waits for user input and offers one goto target, the step ID d defined by id-d;
		// step d takes the same ID config, so the target matches it.
		FlowStateMachine machine = start("""
				  - {id: a, displayName: A, type: com.taldezo.iam.flow.shared.application.configuration.acknowledgemessage.AcknowledgeMessageStepConfig,
				     properties: {messageId: confirm, interactiveGotoTargets: [{pluginList: [{type: com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig,
				     properties: {targetStepId: {ref: id-d}}}]}]}}
				  - {id: b, displayName: B, type: %1$sNoOperationStepConfig, properties: {tagsOnSuccess: [{pluginList: [{ref: tag-b}]}]}}
				  - {id: d, displayName: D, type: %1$sNoOperationStepConfig, properties: {stepId: {ref: id-d}, tagsOnSuccess: [{pluginList: [{ref: tag-d}]}]}}
				  - {id: id-d, displayName: ID d, type: com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig, properties: {id: d}}
				""", "a", "b", "d");
		// The acknowledge step reports STAY, so start returns while the flow is still on a.
		assertEquals(List.of("STAY"), types());
		// Supplies the answer a user would give; a offers d, so the engine jumps to d and runs it
		// to success.
		machine.processStepResult(new DefaultStepResultFactory().doGoto(new StepId("d")).build());
		assertEquals(ConstantState.SUCCEEDED, machine.getCurrentFlowState());
		assertEquals(List.of("STAY", "GOTO", "SUCCESS"), types(), "b is passed over");
		assertEquals(Set.of("tag-d"), tags());

		// A failure goto names step ID x, which no step in the flow carries, and starting the flow
		// already throws because of it.
		FailureException unknown = assertThrows(FailureException.class, () -> start("""
				  - {id: a, displayName: A, type: com.taldezo.iam.flow.shared.application.configuration.acknowledgemessage.AcknowledgeMessageStepConfig,
				     properties: {messageId: confirm, onFailureGotos: [{pluginMap: {NOT_ALLOWED: {ref: id-x}}}]}}
				  - {id: id-x, displayName: ID x, type: com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig, properties: {id: x}}
				""", "a"));
		assertTrue(unknown.getMessage().contains("\"x\" does not exist"), unknown.getMessage());
	}

	@Test
	void aSelectionStepActivatesTheStepsOfTheOnlySelectableOptionAndFailsWithoutOne() throws Exception {
		// yes is always selectable and activates f; no is never selectable and names b. Neither f
		// nor b is in the flow sequence, so they run only if an option activates them.
		String options = """
				  - {id: yes, displayName: Yes, type: com.taldezo.iam.flow.application.configuration.selection.step.SelectionOptionConfig,
				     properties: {name: yes, condition: {type: %2$sAlwaysTrueConditionConfig}, steps: [{pluginList: [{ref: f}]}]}}
				  - {id: no, displayName: No, type: com.taldezo.iam.flow.application.configuration.selection.step.SelectionOptionConfig,
				     properties: {name: no, condition: {type: %2$sAlwaysFalseConditionConfig}, steps: [{pluginList: [{ref: b}]}]}}
				  - {id: f, displayName: F, type: %1$sNoOperationStepConfig, properties: {tagsOnSuccess: [{pluginList: [{ref: tag-f}]}]}}
				  - {id: b, displayName: B, type: %1$sNoOperationStepConfig, properties: {tagsOnSuccess: [{pluginList: [{ref: tag-b}]}]}}
				""";
		// Both options are listed, but only yes passes its condition, so autoSelectOnlyOption
		// takes it without user input. The result is SUBFLOW_SELECTED followed by f's SUCCESS.
		FlowStateMachine machine = start(options + """
				  - {id: sel, displayName: Sel, type: com.taldezo.iam.flow.shared.application.configuration.selection.SelectionStepConfig,
				     properties: {autoSelectOnlyOption: "true", availableOptions: [{pluginList: [{ref: no}, {ref: yes}]}]}}
				""", "sel");
		assertEquals(ConstantState.SUCCEEDED, machine.getCurrentFlowState());
		assertEquals(List.of("SUBFLOW_SELECTED", "SUCCESS"), types());
		assertEquals(Set.of("tag-f"), tags(), "only the selected option's steps run");

		// With only the no option, nothing is selectable and the selection step fails with
		// SELECTION_FAILED.
		FlowStateMachine none = start(options + """
				  - {id: sel, displayName: Sel, type: com.taldezo.iam.flow.shared.application.configuration.selection.SelectionStepConfig,
				     properties: {autoSelectOnlyOption: "true", availableOptions: [{pluginList: [{ref: no}]}]}}
				""", "sel");
		assertEquals(ConstantState.FAILED, none.getCurrentFlowState());
		assertEquals("SELECTION_FAILED", session.lastResult().orElseThrow().error().orElseThrow().name());
	}

	/** Loads the steps (YAML plugins, "%1$s" = step package, "%2$s" = condition package) and starts a flow of those with the ids. */
	private FlowStateMachine start(String steps, String... stepIds) throws Exception {
		// Drops results and flow ends of the previous call; the session is replaced further down.
		results.clear();
		flowEnds.clear();
		// Builds the sequence plugin "flow", whose steps reference the given ids in order; each id
		// must name an entry in steps.
		StringBuilder flow = new StringBuilder("  - {id: flow, displayName: Flow, type: com.taldezo.iam.flow.api.application.configuration.sequence.FlowStepSequence,\n"
				+ "     properties: {steps: [{pluginList: [");
		for (String id : stepIds) {
			flow.append("{ref: ").append(id).append("}, ");
		}
		flow.append("]}]}}\n");
		// Tag plugins tag-a, tag-b, tag-d and tag-f are always defined, so any step text may
		// reference them.
		for (String tag : List.of("a", "b", "d", "f")) {
			flow.append("  - {id: tag-%1$s, displayName: Tag %1$s, type: com.taldezo.iam.flow.application.configuration.tag.TagConfigImpl, properties: {name: tag-%1$s}}\n".formatted(tag));
		}
		// Only the step text is formatted, turning %1$s and %2$s into STEP and CONDITION; the
		// object returned is the plugin with id "flow".
		FlowStepSequence sequence = PluginConfigs.load(dir, flow + steps.formatted(STEP, CONDITION), "flow");
		// The loaded sequence with no processors; getFlowConfigHash is not overridden, and its
		// value goes into the new session.
		FlowConfig config = new FlowConfig() {
			@Override
			public FlowStepSequence getSteps() {
				return sequence;
			}

			@Override
			public List<com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorConfig> getProcessors() {
				return List.of();
			}
		};
		// A new session per call, stored in the field before the injector is built so that both
		// the bindings and the tests use it.
		session = new FlowSessionImpl(config.getFlowConfigHash(), Set.of());
		// Flow ends go into flowEnds: "handleFlowSucceeded".substring(10) is "Succeeded",
		// lowercased to "succeeded". The add result is ignored and null is returned either way.
		// getCurrentFlowSession answers with this session; every other method returns false when
		// declared boolean and null otherwise.
		MultiFlowManager multiFlowManager = (MultiFlowManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {MultiFlowManager.class},
				(proxy, method, args) -> switch (method.getName()) {
					case "handleFlowSucceeded", "handleFlowFailed" -> flowEnds.add(method.getName().substring(10).toLowerCase()) ? null : null;
					case "getCurrentFlowSession" -> Optional.of(session);
					default -> method.getReturnType() == boolean.class ? false : null;
				});
		FlowStateMachine machine = Guice.createInjector(new FlowStateMachineFactoryModule(), new PluginConfigToLogicModule(), new TagFactoryModule(), binder -> {
			// The test runs outside any servlet request, so request-scoped bindings are made
			// unscoped.
			binder.bindScope(RequestScoped.class, Scopes.NO_SCOPE);
			// Plugin logics come from the classpath scan plus the listed modules, which provide
			// the red flag, tag, acknowledge message and selection step and option logic these
			// flows use.
			binder.bind(PluginRepository.class).toInstance(new PluginRepository(ApplicationComponentClasspathScanner.getPluginLogics(),
					Set.of(RedFlagRaisingStepModule.class, TagImplModule.class, AcknowledgeMessageStepModule.class,
					AuthenticationSelectionStepModule.class, AuthenticationSelectionOptionModule.class)));
			// The repository knows only this one flow config.
			binder.bind(FlowConfigRepository.class).toInstance(new GenericFlowConfigRepository(multiFlowManager, Optional.empty(), List.of(config)));
			binder.bind(MultiFlowManager.class).toInstance(multiFlowManager);
			// FlowSession and InternalFlowSession are the same instance, and flow attributes are
			// fetched from it on each injection.
			binder.bind(FlowSession.class).toInstance(session);
			binder.bind(InternalFlowSession.class).toInstance(session);
			binder.bind(FlowAttributeRepository.class).toProvider(session::flowAttributes);
			// Steps are created with no surrounding step config.
			binder.bind(new TypeLiteral<Optional<FlowStepConfig>>() {}).toInstance(Optional.empty());
			binder.bind(FlowCompletionService.class).to(EmptyFlowCompletionService.class);
			binder.bind(FlowExitService.class).toInstance(() -> flowEnds.add("exit"));
			binder.bind(SigningLogger.class).toInstance(new IamSigningLogger());
			binder.bind(PrincipalInfo.class).toInstance(stub(PrincipalInfo.class));
			binder.bind(HelpdeskLogger.class).toInstance(stub(HelpdeskLogger.class));
			// Each step result event the engine emits is appended to results.
			binder.bind(GenericStepResultEventFactory.class).toInstance(results::add);
		}).getInstance(FlowStateMachineFactory.class).createEmptyStateMachine(session, multiFlowManager);
		// Runs steps until the flow ends or a step reports STAY.
		machine.start();
		return machine;
	}

	/**
	 * Proxy of any interface: methods returning Optional give Optional.empty(), all others return
	 * null.
	 */
	private static <T> T stub(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
				(proxy, method, args) -> method.getReturnType() == Optional.class ? Optional.empty() : null));
	}

	/**
	 * Names of the result types in the order reported, e.g. SUCCESS, SKIP.
	 */
	private List<String> types() {
		return results.stream().map(result -> result.type().name()).toList();
	}

	/**
	 * Tag names now in the session, collected as a set so that order and duplicates don't count.
	 */
	private Set<String> tags() {
		return session.getAllFlowTagNames().stream().map(Object::toString).collect(Collectors.toSet());
	}
}
