/*
 * Runs the lifecycle of each flow step and of the flow around it, keeping all run state in the
 * injected InternalFlowSession. Before a step runs, preProcessStep checks its skip and
 * precondition conditions, then lets processors pre-initialize it, and only then initializes the
 * step itself. Results from initialization and from later step execution pass through the same
 * chain: success tags, on-failure gotos, custom attributes, then the processors. Every step-level
 * handle callback funnels into handleStepResult, which records tags and history, finalizes a step
 * being left and publishes an event. Flow-level success first checks that no red flags remain,
 * then notifies the multi-flow manager, the processors and the completion service.
 */
package com.taldezo.iam.flow.domain.model.statemachine.runtime;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessor;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessorFailureResult;
import com.taldezo.iam.flow.api.domain.model.redflag.RedFlag;
import com.taldezo.iam.flow.api.domain.model.step.AdditionalAttributes;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResultData;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.domain.model.event.GenericStepResultEventFactory;
import com.taldezo.iam.flow.domain.model.processor.FlowProcessorFunction;
import com.taldezo.iam.flow.domain.model.processor.FlowProcessorRunner;
import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;
import com.taldezo.iam.flow.domain.model.statemachine.StateMachineController;
import com.taldezo.iam.flow.domain.model.step.FlowStepConditionChecker;
import com.taldezo.iam.flow.domain.model.step.OnFailureGotos;
import com.taldezo.iam.flow.domain.model.step.attributes.CustomAttributesAdder;
import com.taldezo.iam.flow.domain.model.tag.SuccessTagsHelper;
import com.taldezo.iam.flow.domain.service.FlowCompletionService;
import com.taldezo.iam.flow.domain.service.FlowExitService;
import com.taldezo.iam.flow.domain.service.MultiFlowManager;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.inject.Provider;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The default implementation of a {@link StateMachineController}.
 */
public class StateMachineControllerImpl implements StateMachineController {

    private static final ELogger LOG = ELoggerFactory.getLogger(StateMachineControllerImpl.class);

    /**
     * Cap on the session's result history. addResultToFlowSession checks the size before adding
     * and throws once it is above 10000, so at most 10001 results are stored before the next add
     * fails with a FailureException.
     */
    private static final int RESULT_HISTORY_LIMIT = 10000;

    private final MultiFlowManager multiFlowManager;
    private final List<FlowProcessor> processors;
    private final SuccessTagsHelper successTags;
    private final FlowCompletionService flowCompletionService;
    private final FlowExitService flowExitService;
    private final StepExceptionHandler stepExceptionHandler;
    private final InternalFlowSession flowSession;
    /**
     * These three collaborators are held as providers and resolved with get() on each use, not
     * once at construction.
     */
    private final Provider<GenericStepResultEventFactory> eventFactory;
    private final Provider<CustomAttributesAdder> customAttributesAdder;
    private final Provider<OnFailureGotos> onFailureGotos;

    /**
     * The step-level handlers below differ only in their log message; each delegates to
     * handleStepResult with the step the result came from.
     */
    @Override
    public void handleStepSucceeded(FlowStep currentStep, StepResult stepResult) {
        log("Step succeeded", currentStep, stepResult);
        handleStepResult(stepResult, currentStep);
    }

    @Override
    public void handleStepSkipped(FlowStep currentStep, StepResult stepResult) {
        log("Step skipped", currentStep, stepResult);
        handleStepResult(stepResult, currentStep);
    }

    @Override
    public void handleStepFailedRetry(FlowStep currentStep, StepResult stepResult) {
        log("Step failed", currentStep, stepResult);
        handleStepResult(stepResult, currentStep);
    }

    @Override
    public void handleStepFailed(FlowStep failingStep, StepResult stepResult) {
        log("Step failed", failingStep, stepResult);
        handleStepResult(stepResult, failingStep);
    }

    @Override
    public void handleSubflowSelected(FlowStep currentStep, StepResult stepResult, FlowStep firstSubflowStep) {
        log("Subflow selected", currentStep, firstSubflowStep, stepResult);
        handleStepResult(stepResult, currentStep);
    }

    @Override
    public void handleStepStay(FlowStep currentStep, StepResult stepResult) {
        log("Staying in step", currentStep, stepResult);
        handleStepResult(stepResult, currentStep);
    }

    /**
     * For gotos the target step is only logged; the result is recorded against the step being
     * left.
     */
    @Override
    public void handleGoto(FlowStep from, StepResult stepResult, FlowStep to) {
        log("Goto executed", from, to, stepResult);
        handleStepResult(stepResult, from);
    }

    @Override
    public void handleFailGoto(FlowStep from, StepResult stepResult, FlowStep to) {
        log("Goto counting as failure executed", from, to, stepResult);
        handleStepResult(stepResult, from);
    }

    /**
     * Shared step-result path: tags go into the flow session first, then the result is appended to
     * history, then the origin step is finalized if the result leaves it. The event is published
     * last, after the session already holds the result.
     */
    private void handleStepResult(StepResult stepResult, FlowStep origin) {
        flowSession.getFlowSessionTags().addTags(stepResult.obtainedTags());
        addResultToFlowSession(stepResult);
        if (stepResult.isLeavingStep()) {
            flowSession.finalizeStepIfNecessary(origin);
        }
        eventFactory.get().publishGenericStepResultEvent(stepResult);
    }

    /**
     * Red flags are checked first, so a leftover flag throws before the multi-flow manager,
     * processors or completion service learn of the success.
     */
    @Override
    public void handleFlowSucceeded(FlowStep lastStep, StepResult stepResult) {
        verifyNoUnconsumedRedFlags();
        multiFlowManager.handleFlowSucceeded();
        processors.forEach(FlowProcessor::flowSucceeded);
        flowCompletionService.handleSuccessfulFlowCompletion();
        log("Flow completed successfully", lastStep, stepResult);
    }

    @Override
    public void handleFlowFailed(FlowStep failingStep, StepResult stepResult) {
        processors.forEach(FlowProcessor::flowFailed);
        multiFlowManager.handleFlowFailed();
        log("Flow failed", failingStep, stepResult);
    }

    @Override
    public StepResult preProcessFirstStep(FlowStep firstStep, FlowStepConfig config,
            FlowStepConditionChecker conditionChecker) {
        // If any processor refuses the start, its failure becomes the result: it is added to
        // history and returned, and the first step is never evaluated or initialized. This result
        // does not go through handleStepResult, so no tags are added and no event is published.
        Optional<FlowProcessorFailureResult> result = handlePreFlowStarted();
        if (result.isPresent()) {
            StepResult stepResult = result.get().toStepResult();
            addResultToFlowSession(stepResult);
            log("Flow could not be started", firstStep, stepResult);
            return stepResult;
        }
        return preProcessStep(firstStep, config, conditionChecker);
    }

    /**
     * Processors are asked in list order, and the first present failure ends the loop. Later
     * processors are not called at all in that case.
     */
    private Optional<FlowProcessorFailureResult> handlePreFlowStarted() {
        for (FlowProcessor processor: processors) {
            final Optional<FlowProcessorFailureResult> result = processor.preFlowStarted();
            if (result.isPresent()) {
                return result;
            }
        }
        return Optional.empty();
    }

    @Override
    public StepResult preProcessStep(FlowStep currentStep, FlowStepConfig config,
            FlowStepConditionChecker conditionChecker) {
        // A condition result (skip or failed precondition) wins first. Otherwise a processor
        // pre-initialization result is used. Only when both are empty is the step initialized.
        // Condition results go straight to the processors, without success tags, gotos or custom
        // attributes.
        return evaluateConditionResult(currentStep, conditionChecker)
                .map(result -> postProcessConditionCheckResult(result, currentStep))
                .orElseGet(() -> preInitializeStep(currentStep)
                        .orElseGet(() -> {
                            StepResult initResult = initStep(currentStep);
                            return postProcessInitializeStepResult(initResult, currentStep, config);
                        }));
    }

    @Override
    public StepResult postProcessStepResult(StepResult stepResult, FlowStep currentFlowStep,
            FlowStepConfig stepConfig) {
        // Each stage takes the previous stage's output, so the processors see the result after
        // tags, gotos and custom attributes have been applied.
        StepResult newStepResult = successTags.addOnSuccessTags(stepResult, stepConfig);
        newStepResult = onFailureGotos.get().executeGotoOnFailure(newStepResult, stepConfig);
        newStepResult = customAttributesAdder.get().addCustomAttributes(newStepResult);
        return runProcessors(newStepResult, currentFlowStep, FlowProcessor::postProcessStepResult);
    }

    private void addResultToFlowSession(StepResult currentResult) {
        // The limit is checked before appending, so a loop that keeps revisiting steps fails here
        // instead of growing history without bound.
        if (flowSession.getResultHistorySize() > RESULT_HISTORY_LIMIT) {
            throw new FailureException("Result history of current flow exceeded limit. Infinite loop?");
        }
        StepResult result = currentResult;
        // A failure that returns to the client is stored unchanged. Any other result first
        // inherits result data, then additional attributes, from the previous result in history.
        if (!isFailureReturningToClient(currentResult)) {
            result = withResultDataFromPreviousResult(currentResult);
            result = withAdditionalAttributesFromPreviousResult(result);
        }
        flowSession.addResult(result);
    }

    private static boolean isFailureReturningToClient(StepResult stepResult) {
        return stepResult.isFailure() && stepResult.isReturningToClient();
    }

    private StepResult withAdditionalAttributesFromPreviousResult(StepResult currentResult) {
        // Previous attributes are carried only when the last result did not return to the client
        // and its attributes are not empty. The merge works on the object returned by copy(), not
        // on the stored result's attributes.
        Optional<AdditionalAttributes> previousAdditionalAttributes = flowSession
                .lastResult()
                .filter(Predicate.not(StepResult::isReturningToClient))
                .map(StepResult::additionalAttributes)
                .filter(Predicate.not(AdditionalAttributes::isEmpty))
                .map(AdditionalAttributes::copy);
        if (previousAdditionalAttributes.isPresent()) {
            LOG.debug("Keeping additional attributes from previous step.");
        }
        // The current result's attributes are put into the copy after the previous ones. For
        // example, previous {a} and current {b} give a result carrying both a and b. If there is
        // nothing to carry, the current result is returned as is.
        return previousAdditionalAttributes
                .map(previousAttributes -> previousAttributes.putAll(currentResult.additionalAttributes()))
                .map(mergedAttributes -> replaceAttributes(currentResult, mergedAttributes))
                .orElse(currentResult);
    }

    private StepResult withResultDataFromPreviousResult(StepResult currentResult) {
        // Data is inherited only if the last result was SUCCESS or SKIP and the current result has
        // no data of its own. For example, a SUCCESS with data D followed by a data-less result
        // stores that result with D, while a current result that already has data keeps it.
        Optional<StepResultData> previousResultData = flowSession
                .lastResult()
                .filter(prevRes -> prevRes.hasAnyType(StepResult.StepResultType.SUCCESS,
                        StepResult.StepResultType.SKIP))
                .filter(r -> currentResult.resultData().isEmpty())
                .flatMap(StepResult::resultData);
        if (previousResultData.isPresent()) {
            LOG.debug("Keeping result data from previous step.");
        }
        return previousResultData
                .map(data -> replaceResultData(currentResult, data))
                .orElse(currentResult);
    }

    private static StepResult replaceAttributes(StepResult result, AdditionalAttributes attributes) {
        return result.toBuilder()
                .additionalAttributes(attributes)
                .build();
    }

    private static StepResult replaceResultData(StepResult result, StepResultData data) {
        return result.toBuilder()
                .resultData(data)
                .build();
    }

    /**
     * Any red flag still in the session at flow success is a configuration error. The thrown
     * message lists all their names joined by ", ".
     */
    private void verifyNoUnconsumedRedFlags() {
        Set<RedFlag> redFlags = flowSession.getRedFlags();
        if (!redFlags.isEmpty()) {
            String commaSeparatedFlags = redFlags
                    .stream()
                    .map(RedFlag::getName)
                    .collect(Collectors.joining(", "));
            throw new FailureException("Found unconsumed red flags after completing the last step in the flow: "
                    + commaSeparatedFlags
                    + ". Change the configuration such that every red flag is taken down by some step.");
        }
    }

    private Optional<StepResult> evaluateConditionResult(
            FlowStep currentStep,
            FlowStepConditionChecker conditionChecker
    ) {
        // Skip is tested before the precondition, so a skipped step never has its precondition
        // checked. Processors get onSkip before the skip result is built.
        if (conditionChecker.skipThisStep()) {
            LOG.debug("Skipping step " + description(currentStep));
            skipStep(currentStep);
            return Optional.of(currentStep.stepResultFactory().skip().build());
        }
        // A failed precondition ends the flow through the exit service and yields an
        // internal-error result for the step.
        if (!conditionChecker.preconditionSatisfied()) {
            LOG.info("Terminate user session because a step precondition was not fulfilled.");
            flowExitService.exitFlow();
            return Optional.of(currentStep.stepResultFactory().internalError().build());
        }
        return Optional.empty();
    }

    private void skipStep(FlowStep currentStep) {
        FlowProcessorRunner.flowProcessorRunner(processors).onSkip(currentStep);
    }

    private Optional<StepResult> preInitializeStep(FlowStep currentStep) {
        Optional<StepResult> result = FlowProcessorRunner.flowProcessorRunner(processors).preProcess(currentStep,
                FlowProcessor::preInitializeStep);
        if (result.isPresent()) {
            LOG.debug("Preprocessing result for step " + description(currentStep));
            // A pre-initialization result must leave the step; Guava's checkState throws
            // IllegalStateException otherwise.
            Preconditions.checkState(result.get().isLeavingStep(),
                    "Step pre-initialization cannot return result that does not leave step, but result was "
                            + result.get().type());
        }
        return result;
    }

    private StepResult initStep(FlowStep step) {
        // A new step session replaces the current one only when the step creates one; otherwise
        // the session's current step session is not touched here.
        Optional<StepSession> stepSession = step.createSession();
        if (stepSession.isPresent()) {
            flowSession.setCurrentStepSession(stepSession.get());
        }
        flowSession.stepInitializationStarted();
        StepResult result = tryCallInitialize(step);
        // Initialization may stay in the step only when it did not fail. A failure that stays
        // throws IllegalStateException.
        Preconditions.checkState(!result.isFailure() || result.isLeavingStep(),
                "Step initialization cannot fail without leaving step, but result was " + result.type());
        log("Initialized step", step, result);
        return result;
    }

    /**
     * Only RuntimeExceptions are turned into a step result by the exception handler; Errors
     * propagate to the caller.
     */
    private StepResult tryCallInitialize(FlowStep step) {
        try {
            return step.initialize();
        } catch (RuntimeException e) {
            return stepExceptionHandler.handleExceptionFromStep(e, step);
        }
    }

    /**
     * Uses the same chain as postProcessStepResult, but calls the processors' initialize hook
     * instead of the step-result hook.
     */
    private StepResult postProcessInitializeStepResult(StepResult stepResult, FlowStep currentFlowStep,
            FlowStepConfig config) {
        StepResult newStepResult = successTags.addOnSuccessTags(stepResult, config);
        newStepResult = onFailureGotos.get().executeGotoOnFailure(newStepResult, config);
        newStepResult = customAttributesAdder.get().addCustomAttributes(newStepResult);
        StepResult postProcessingResult = runProcessors(newStepResult, currentFlowStep, FlowProcessor::postProcessInitializeStepResult);
        LOG.debug("Post processed initialize step result => " + postProcessingResult);
        return postProcessingResult;
    }

    /**
     * Condition results skip tags, gotos and custom attributes, and only pass through the
     * processors' initialize hook.
     */
    private StepResult postProcessConditionCheckResult(StepResult stepResult, FlowStep currentFlowStep) {
        return runProcessors(stepResult, currentFlowStep, FlowProcessor::postProcessInitializeStepResult);
    }

    /**
     * Processor order follows the injected list, and processing is the FlowProcessor method each
     * processor applies to the result.
     */
    private StepResult runProcessors(StepResult stepResult, FlowStep currentFlowStep,
            FlowProcessorFunction processing) {
        return FlowProcessorRunner.flowProcessorRunner(processors).postProcess(stepResult, currentFlowStep, processing);
    }

    private static void log(String message, FlowStep currentStep, StepResult result) {
        log(message, currentStep, Optional.empty(), result);
    }

    private static void log(String message, FlowStep currentStep, FlowStep nextStep, StepResult result) {
        log(message, currentStep, Optional.of(nextStep), result);
    }

    /**
     * Produces "message - step: <description>, next step: <description>, result: <result>". The
     * next-step part is left out when no next step is given.
     */
    private static void log(String message, FlowStep step, Optional<FlowStep> nextStep, StepResult result) {
        LOG.debug(message + " - step: " + description(step) + ", "
                + nextStep.map(s -> "next step: " + description(s) + ", ").orElse("")
                + "result: " + result);
    }

    private static String description(FlowStep step) {
        return LogUtil.quote(step.getDescription());
    }

    /**
     * Stores the collaborators as given. The order of the processors list decides the order in
     * which every processor hook is called.
     */
    @SuppressFBWarnings(justification = "generated code")
    public StateMachineControllerImpl(
            MultiFlowManager multiFlowManager,
            List<FlowProcessor> processors,
            SuccessTagsHelper successTags,
            FlowCompletionService flowCompletionService,
            FlowExitService flowExitService,
            StepExceptionHandler stepExceptionHandler,
            InternalFlowSession flowSession,
            Provider<GenericStepResultEventFactory> eventFactory,
            Provider<CustomAttributesAdder> customAttributesAdder,
            Provider<OnFailureGotos> onFailureGotos
    ) {
        this.multiFlowManager = multiFlowManager;
        this.processors = processors;
        this.successTags = successTags;
        this.flowCompletionService = flowCompletionService;
        this.flowExitService = flowExitService;
        this.stepExceptionHandler = stepExceptionHandler;
        this.flowSession = flowSession;
        this.eventFactory = eventFactory;
        this.customAttributesAdder = customAttributesAdder;
        this.onFailureGotos = onFailureGotos;
    }

}
