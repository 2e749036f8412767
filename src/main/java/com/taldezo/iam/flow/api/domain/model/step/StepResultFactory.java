package com.taldezo.iam.flow.api.domain.model.step;

import com.taldezo.iam.flow.api.domain.model.selection.Option;

/**
 * Factory to create {@link StepResultBuilder}s which allow to create a {@link StepResult} object.
 * <br>Every {@code StepResult} creation starts with a factory method call. Factory methods perform validity checks if
 * all needed attributes are supplied and result types are consistent.<br>
 * Implementations can intercept and override factory methods to perform interactions before returning results to
 * calling steps.
 * An example is the {@link StepResults} class which extends from {@link DefaultStepResultFactory} and overrides certain
 * {@code StepResult} creation methods to handle {@link AdditionalAttributes} resulting from a tested step.<br>
 * To setup an {@link AdditionalAttributes}-aware instance for testing steps, see
 * {@link #DefaultStepResultFactory(AdditionalAttributes)}.
 *
 * @see com.taldezo.iam.flow.api.application.exchange.StepResultConverter
 */
public interface StepResultFactory {

    /**
     * Success builders are easy, all desired actions have been performed, and the collected data is passed along.
     * Any tag related to this step will have been added to the current users session.
     * They represent the default result of every {@link FlowStep#initialize} (and its subclasses) invocation after
     * the step has produced the expected results.
     */
    StepResultBuilder success();

    /**
     * Gather additional data, extend the flow session state. There is no status code for the step.
     * Only authentication related tags will be persisted. The session state will be extended further. A list of
     * obtained tags can act like a guidance of the next step or can be used by clients to retrieve more information
     * about
     * user and session.<br>
     * The returned builder will be of type {@link StepResult.StepResultType#STAY}, an associated {@code action} will
     * be put out to the client upon rendering, and missing/ordered tags (if any) can later be set. .
     * This action will be effectively handled by the client to execute new requests.
     * Client will re-perform a new GET or POST of the steps url.
     */
    StepResultBuilder stay(StepAction action);

    /**
     * If a step decides it does not want to execute on this particular flow session, the result type
     * {@link StepResult.StepResultType#SKIP} can be used. Subsequent flow execution will progress and schedule the
     * next step.
     */
    StepResultBuilder skip();

    /**
     * For a {@code StepResult} of type {@code GOTO}, the target step and its arguments are set
     * into the {@link StepResult#nextAction()} of this step result to a new instance of
     * {@link TargetStep} denoting the targeted {@link StepId} to go to.
     * A {@code GOTO} result occurs when the step decided to halt further processing (of content
     * within and after a certain step), and forward just a deterministic step instead.
     * This is to be used when partial actions have taken place such that further execution of the current step
     * must be aborted.<br>
     * For instance, an {@code IoMechanism} should always be succeeded by an {@code AbstractAuthenticator} or a
     * {@code UserTagsStoringStep}. And if all preconditions were taken care of by a {@code FlowMechanism}, the
     * {@code FlowStep} shall move to the next step by sending a {@code GOTO} step result.
     * This often happens when recovery actions take place first and authentication resumes again
     * at the very first {@code Authenticator} in existence. It has proven to be a good approach to model the behaviour
     * of some flow e.g. "the result of {@code head(AuthenticationSteps)} shall be delegated manually"
     * (i.e. don't allow the {@code FlowOrchester} to decide).
     */
    StepResultBuilder doGoto(StepId stepId);

    /**
     * Authentication failed for example because of missing credentials, or invalid authentication data. The step is
     * <strong>not re-executed</strong> if {@code doForward} in {@code StepControl} is set to {@code false}.
     * A {@code FlowStep} that wishes to (persistently) act as the flows first authenticator is then expected to
     * reset the current session state (by invalidating the existing one and starting a new one) and invoke
     * {@code initialize} on its own head.
     * @param error the {@link StepError} that caused this step to fail
     */
    StepResultBuilder fail(StepError error);

    /**
     * When a step is executed out-of-order, this method can be used to create a step result of type
     * {@link StepResult.StepResultType#FAIL} with an {@link StepError} preset to
     * {@link GenericStepError#UNEXPECTED_CALL}.
     * @param reason why the call was unexpected; it is written to the log
     */
    StepResultBuilder failDueToUnexpectedCall(String reason);

    /**
     * Require the authentication mechanism to execute or the current flow session to repeat claiming
     * but <strong>do not</strong> reset session state (the current flow state will be kept for re-execution).
     * You can be quiet, you still have a chance.
     * @param error the {@link StepError} that caused this step to fail
     */
    StepResultBuilder failRetry(StepError error, StepAction action);

    /**
     * If a step is required to request browser interaction even before to be processed, and if it had been technically
     * impossible to apply such step at the current position in the flow
     * (e.g. a client requires valid credentials before it can be redirected to an external browser).
     * <br>
     * <ul>
     * <li>If it goes right, this step causes a redirection of client to browser.</li>
     * <li>In case it goes wrong again (e.g. failed authentication), we want to leave the popup that was triggered for
     * external interaction and go to some sort of handler where we will be coming back from external resources.</li>
     * <li>Main benefit here is separation of concerns: returning to the "client refresh region" because otherwise
     * some clients cannot
     * be returned to external sites without needing externals to be involved already (e.g. OpenID authentication).</li>
     * </ul>
     * A user will usually wind up either in "Internal, can be refreshed" or "External, backref -> start query"
     * state whenever being halted. The step is re-executed when a {@code REDIRECT} is requested.
     * @param error the {@link StepError} that caused this step to fail
     */
    StepResultBuilder failGoto(StepError error, StepId stepId);

    /**
     * The step encountered an unexpected technical problem that leads to cancelling the current flow.
     * Session can be considered no longer usable.
     */
    StepResultBuilder internalError();

    /**
     * The step encountered an unexpected technical problem that leads to cancelling the current flow
     * with a user message that becomes part of the result.
     * @param error a {@link StepError} object describing the error
     * @see #internalError()
     */
    StepResultBuilder internalError(StepError error);

    /**
     * For step results of type {link StepResultType#SUBFLOW_SELECTED}, this method will initialize the
     * builder with the selected {link Option}. All data related to that option can be retrieved from the step result
     * later.
     * <br>
     * If {@code option.isSelectable()} evaluates to {@code false}, building an option will result in an exception.
     */
    StepResultBuilder selectSubflow(Option option);
}
