/*
 * Turns step results and basic flow events into Spring messages for the state machine. Each
 * message carries a StateMachineFlowEvent payload and the StepResult in the STEP_RESULT header.
 * Results map to events by result type, and subflow and goto results become data-carrying events
 * built from the result's internal data.
 */
package com.taldezo.iam.flow.domain.model.statemachine.runtime;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.flow.api.domain.model.step.StepId;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.event.StateMachineFlowEvent;
import com.taldezo.iam.flow.domain.model.statemachine.BasicFlowEvent;
import com.taldezo.iam.flow.impl.domain.model.step.DefaultStepResultFactory;
import com.taldezo.iam.flow.impl.domain.model.step.GotoTargetData;
import com.taldezo.iam.flow.impl.domain.model.step.SelectedOption;

import lombok.Value;

import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;

public final class FlowEventFactory {

    /**
     * Header name under which each built message carries its StepResult.
     */
    public static final String STEP_RESULT = "StepResult";

    private FlowEventFactory() {
    }

    public static Message<StateMachineFlowEvent> flowEventMessageFor(StepResult result) {
        return MessageBuilder.withPayload(flowEventForResult(result))
                .setHeader(STEP_RESULT, result)
                .build();
    }

    public static Message<StateMachineFlowEvent> flowEventMessageFor(BasicFlowEvent basicEvent) {
        // A fresh success result is attached so that consumers reading STEP_RESULT find one even
        // for events that no step caused.
        return MessageBuilder.<StateMachineFlowEvent>withPayload(basicEvent)
                .setHeader(STEP_RESULT, new DefaultStepResultFactory().success().build())
                .build();
    }

    public static Message<StateMachineFlowEvent> flowStartedEventMessage() {
        return flowEventMessageFor(BasicFlowEvent.FLOW_STARTED);
    }

    private static StateMachineFlowEvent flowEventForResult(StepResult result) {
        // Covers every result type; for example a FAIL result becomes STEP_FAILED, while FAIL_GOTO
        // becomes a GotoFlowEvent with failure set to true.
        return switch (result.type()) {
            case SUCCESS -> BasicFlowEvent.CONTINUE;
            case SKIP -> BasicFlowEvent.STEP_SKIP;
            case STAY -> BasicFlowEvent.STEP_STAY;
            case FAIL -> BasicFlowEvent.STEP_FAILED;
            case FAIL_RETRY -> BasicFlowEvent.STEP_FAILED_RETRY;
            case SUBFLOW_SELECTED -> FlowEventFactory.flowEventForSubflow(extractSelectedOption(result));
            case GOTO -> FlowEventFactory.flowEventForGoto(extractTargetStepId(result));
            case FAIL_GOTO -> FlowEventFactory.flowEventForFailGoto(extractTargetStepId(result));
            case INTERNAL_ERROR -> BasicFlowEvent.STEP_INTERNAL_ERROR;
        };
    }

    private static SelectedOption extractSelectedOption(StepResult result) {
        // SUBFLOW_SELECTED results must carry their choice as internal data; a missing value
        // raises FailureException.
        return (SelectedOption) result.internalResultData()
                .orElseThrow(() -> new FailureException(
                        "Step result of type SUBFLOW_SELCTED did not contain selected option."));
    }

    private static StepId extractTargetStepId(StepResult result) {
        // Shared by GOTO and FAIL_GOTO, whose internal data is expected to be GotoTargetData
        // holding the target step ID.
        return ((GotoTargetData) result.internalResultData()
                .orElseThrow(() -> new FailureException(
                        "Step result of type GOTO or FAIL_GOTO did not contain target step-ID.")))
                .getTargetStepId();
    }

    public static StateMachineFlowEvent flowEventForSubflow(SelectedOption option) {
        return new SubflowFlowEvent(option);
    }

    public static StateMachineFlowEvent flowEventForGoto(StepId target) {
        return new GotoFlowEvent(target, false);
    }

    public static StateMachineFlowEvent flowEventForFailGoto(StepId target) {
        return new GotoFlowEvent(target, true);
    }

    @Value
    private static class SubflowFlowEvent implements StateMachineFlowEvent {

        SelectedOption option;
    }

    @Value
    public static class GotoFlowEvent implements StateMachineFlowEvent {

        StepId target;

        /**
         * True only for events built from FAIL_GOTO results via flowEventForFailGoto.
         */
        boolean failure;
    }
}
