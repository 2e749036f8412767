package com.taldezo.iam.flow.shared.domain.model.step.acknowledgemessage;

import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

/**
 * A flow step which combines both GET and POST requests, initially performing a GET request to display a message
 * and then acknowledging the message via a POST request.
 */
public interface AcknowledgeMessageStep extends FlowStep {

    /**
     * Keys under which initialize() exposes the configured message id and the resolved server
     * message; clients read these names.
     */
    String ACKNOWLEDGE_MESSAGE_ID_ATTRIBUTE = "messageId";
    String ACKNOWLEDGE_SERVER_MESSAGE_ATTRIBUTE = "serverMessage";

    /**
     * This method is called as soon as the "Continue" button in the message page is pressed.
     */
    StepResult acknowledge();

    /**
     * Actions for {@link AcknowledgeMessageStep}s.
     */
    enum AcknowledgeMessageStepActions implements StepAction {
        /**
         * Used with a stay result in initialize(), so the step waits until acknowledge() is
         * called.
         */
        MESSAGE_ACKNOWLEDGMENT_REQUIRED
    }
}
