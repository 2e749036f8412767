package com.taldezo.iam.flow.api.domain.model.step;

import com.taldezo.iam.flow.api.domain.model.tag.Tag;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Result to be returned from a {@link FlowStep} to the flow orchestrator.
 * Step results should be created using a {@link StepResultFactory} by any associated step, providing its type and
 * necessary attributes.
 */
public interface StepResult {

    /**
     * Truth table of the predicates below. SUCCESS: leaving, tags. STAY: returning, tags. SKIP:
     * leaving. GOTO: leaving, goto. FAIL: failure, final, leaving, returning. FAIL_RETRY: failure,
     * returning. FAIL_GOTO: failure, leaving, goto. INTERNAL_ERROR: failure, final, leaving,
     * returning. SUBFLOW_SELECTED: leaving, tags. Every predicate is false for any constant it
     * does not list, so a new constant must be added to each one explicitly.
     */
    enum StepResultType {

        /**
         * All necessary and allowed user input for this step is collected and comes from the current request.
         * Any tags associated with this step will be added to the session, subsequent steps can be executed with the
         * newly acquired tags.
         * This is the skeleton key, able to open any door, so please be careful when creating success results!
         */
        SUCCESS,
        /**
         * Required user input was not retroactively parsed by the step. Step result data will be prepared for clients,
         * "please return your client and wait until the user is provided with the step result data when they act on
         * it". Tags associated with this result will be added to the session.
         */
        STAY,
        /**
         * This step has completed, but was not relevant for current session. Go to next step. Any tags associated with
         * this step will not be added to the session.
         */
        SKIP,
        /**
         * This step is not part of the subflow that is being executed and this is fine. Skip ahead to the target step
         * stated in the result data. Tags associated with this step will not be added to the session.
         * This type is intended only for backend steps. If the goto step is to be executed after a redirect to the
         * client, it might not be accessible at all times. So executing gotosteps in the range of IN_USER_RANGE is
         * undefined.
         */
        GOTO,
        /**
         * Something went wrong handling and processing request values or arguments. Session stays the same, details can
         * be found in the step result data. If {@link StepResult#additionalAttributes()} is non-empty, attributes will
         * be recorded on the session. Any tags associated with this result will <b>not</b> be persisted in the session.
         */
        FAIL,
        /**
         * Identical to {@link StepResultType#FAIL} for most stuff we do. One distinction: This failed authenticate calls
         * so don't waste money on creating a new usersession etc. Try again and be quiet. If
         * {@link StepResult#additionalAttributes()} is non-empty, attributes will be recorded on the session. Any tags
         * associated with this result will <b>not</b> be persisted in the session.
         */
        FAIL_RETRY,
        /**
         * Identical to {@link StepResultType#FAIL}, needs to execute other stuff on the way,
         * also see {@link StepResultType#GOTO}: Target step expected within {@link StepResult#nextAction} of this result.
         */
        FAIL_GOTO,
        /**
         * This step encountered an unexpected technical problem that leads to cancelling the current flow.
         * Session can be considered no longer usable.<br>
         * Result data will not be persisted nor returned to the client.
         */
        INTERNAL_ERROR,
        /**
         * This result is emitted in response to a {@code selectSubflow} request, when a {@code SubflowSelector} or
         * {@code SubflowSelectorFlowMechanism} selects a subflow as a result of a {@code selectSubflow()} request.
         * <p>
         * Clients will receive the selected subflow in the {@link com.taldezo.iam.flow.api.domain.model.selection.Option} of
         * {@link StepResultData}, so they can request a refresh with a {@link
         * com.taldezo.iam.flow.api.presentation.sdk.FlowRefreshRequest} on the selected sub flow.<br>
         * The engine will extend the current flow execution with the selected branch.
         */
        SUBFLOW_SELECTED;

        /**
         * @return returns {@code true} iff this result implies a failure of some kind.
         *         ({@link FlowOrchester} may need to discard flow execution due to the failure).
         */

        public boolean isFailure() {
            // FAIL_RETRY and FAIL_GOTO count as failures but not final ones, so recovery stays
            // possible for them.
            return this == FAIL || this == FAIL_RETRY || this == FAIL_GOTO || this == INTERNAL_ERROR;
        }

        /**
         * @return returns {@code true} iff this result finally fails or leads to an unexpected internal error.
         * (For failed results, a FlowOrchester should not try to recover a failed flow.)
         */
        public boolean isFinalFailure() {
            // Always a subset of isFailure.
            return this == FAIL || this == INTERNAL_ERROR;
        }

        /**
         * @return returns {@code true} iff this result ends processing the current step.
         */
        public boolean isLeavingStep() {
            // Only STAY and FAIL_RETRY are missing here; both keep the current step active.
            return this == SUCCESS || this == SKIP || this == GOTO || this == FAIL || this == FAIL_GOTO
                    || this == INTERNAL_ERROR || this == SUBFLOW_SELECTED;
        }

        /**
         * @return {@code true} iff clients must be involved (e.g. to provide additional request parameters), and the
         *         step of this result will be executed again with this input.
         */
        public boolean isReturningToClient() {
            // FAIL and INTERNAL_ERROR both leave the step and return to the client.
            return this == STAY || this == FAIL || this == FAIL_RETRY || this == INTERNAL_ERROR;
        }
        /**
         * @return {@code true} iff this result should trigger processing of a {@code GOTO} action.
         */
        public boolean isGotoAction() {
            // Exactly the types whose target step is expected in nextAction().
            return this == GOTO || this == FAIL_GOTO;
        }

        /**
         * @return {@code true} iff this result type allows setting of action tags.
         */
        public boolean canContainTags() {
            // No failure type, nor SKIP or GOTO, may carry tags. SUBFLOW_SELECTED is also allowed
            // here.
            return this == SUCCESS || this == STAY || this == SUBFLOW_SELECTED;
        }
    }

    /**
     * @return this results type. Clients can determine status of processing by this result
     */
    StepResultType type();

    /**
     * It allows specifying what action shall be performed next. It could be a jump to different step or subflow.
     * This often will be wrapped in optional such that when there is no appropriate action nothing is done.
     *
     * @return empty optional or existing which current step can return, return empty otherwise.
     */
    Optional<StepAction> nextAction();

    /**
     * @return the step error code in case the step could not successfully complete its execution. (Empty otherwise.)
     */
    Optional<StepError> error();

    /**
     * @return {@code true} iff this step result's error code matches the given one.
     */
    boolean hasError(final StepError error);

    /**
     * It allows granting tags.
     *
     * @return empty set if no tags are granted or the requested missing or granted tags on FAIL results and
     * on a SUBFLOW_SELECTED generated from a MfaSelectorFlowMechanism.
     */
    Set<Tag> obtainedTags();

    /**
     * Returns the additional result data. The data can be of any type but will ultimately be exposed to clients.
     * In most cases by default it is just converted to a json structure and is propagated over the REST API.
     * This also allows a custom plain text representation to decouple internal security flows from the visible interface.
     *
     * @return instance of class {@link StepResultData}
     */
    <T extends StepResultData> Optional<T> resultData();

    /**
     * In case, a step contains {@link StepResult}s of type
     * {@link com.taldezo.iam.flow.api.domain.model.step.StepResult.StepResultType#SUBFLOW_SELECTED}, this method
     * provides {@link InternalStepResultData} used to determine the subflow.
     * The internal data will in general no longer be available for the builder pattern since we neither want
     * to log nor persist the prompted attributes.<br>
     * (A user could repeat succeeded steps, using flow logs, and a session could be persisted along with a failed prompt.)<br>
     * <b>Note:</b> Internal result data will persist throughout a flow execution, i.e. a subflow selector can enforce
     * use cases where subflow architectures are overly complex or otherwise undesired (and subflow then rather meant to
     * refer to a subset of steps in a flow).
     */
    <T extends InternalStepResultData> Optional<T> internalResultData();

    /**
     * Allows adding generic key-value data items to this result.
     * This method returns an unmodifiable map view, modifications may not be allowed
     */
    Map<String, Object> metadata();

    /**
     * Allows adding custom attributes to this result.
     * Registered attributes are propagated through a flow's current {@link FlowSession} and can be used by subsequent
     * steps. Attributes are key-value collections with String keys.
     * Each key should be unique, otherwise it may be overridden from previous {@link StepResult}s.
     *
     * @return map of arbitrary attributes that are added to the flow when the result succeeds, or created null container if not present
     */
    AdditionalAttributes additionalAttributes();

    /**
     * Enum constants are compared by identity.
     */
    default boolean hasType(StepResultType resultType) {
        return this.type() == resultType;
    }

    /**
     * Returns false for an empty argument list. A null array throws NullPointerException from
     * Arrays.stream.
     */
    default boolean hasAnyType(StepResultType... resultTypes) {
        return Arrays.stream(resultTypes).anyMatch(this::hasType);
    }

    /**
     * These delegates call type() directly, so a result whose type() is null throws
     * NullPointerException.
     */
    default boolean isFailure() {
        return type().isFailure();
    }

    default boolean isLeavingStep() {
        return type().isLeavingStep();
    }

    default boolean isFinalFailure() {
        return type().isFinalFailure();
    }

    default boolean isReturningToClient() {
        return type().isReturningToClient();
    }

    /**
     * @return return {@code true} iff this is a SUCCESS result.
     */
    default boolean isSuccess() {
        return hasType(StepResultType.SUCCESS);
    }

    /**
     * Returns a builder to derive a modified result from this one.
     */
    StepResultBuilder toBuilder();
}
