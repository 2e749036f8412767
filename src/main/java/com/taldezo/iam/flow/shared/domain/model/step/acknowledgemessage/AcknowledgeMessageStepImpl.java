/*
 * Implements the acknowledge-message step as two calls. initialize keeps the flow on this step
 * with the MESSAGE_ACKNOWLEDGMENT_REQUIRED action and attaches the optional message id and server
 * message as attributes. acknowledge, called afterwards, finishes the step with success. Both
 * optional inputs are injected through the constructor and are read only in initialize.
 */
package com.taldezo.iam.flow.shared.domain.model.step.acknowledgemessage;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResultBuilder;
import com.taldezo.iam.flow.shared.application.configuration.acknowledgemessage.AcknowledgeMessageStepConfig;
import com.taldezo.iam.flow.shared.domain.model.acknowledgemessage.AcknowledgeMessageId;

import jakarta.inject.Inject;

import java.util.Optional;

import lombok.NonNull;

@LogicForConfig(AcknowledgeMessageStepConfig.class)
public class AcknowledgeMessageStepImpl implements AcknowledgeMessageStep {

    private final Optional<AcknowledgeMessageId> messageId;
    private final Optional<ValueProvider<String>> serverMessage;

    @Inject
    public AcknowledgeMessageStepImpl(@NonNull Optional<AcknowledgeMessageId> messageId,
                                      @NonNull Optional<ValueProvider<String>> serverMessage) {
        this.messageId = messageId;
        this.serverMessage = serverMessage;
    }

    @Override
    public String getDescription() {
        return "Acknowledge Message Step";
    }

    @Override
    public StepResult initialize() {
        // Each attribute is added only when its optional is present, so a result may carry neither
        // attribute, either one, or both.
        StepResultBuilder result = stepResultFactory()
                .stay(AcknowledgeMessageStepActions.MESSAGE_ACKNOWLEDGMENT_REQUIRED);

        messageId.ifPresent(id -> result.addAdditionalAttribute(ACKNOWLEDGE_MESSAGE_ID_ATTRIBUTE, id.getId()));
        // The server message text is fetched from its provider on each initialize call, not at
        // construction.
        serverMessage
                .map(ValueProvider::getValue)
                .ifPresent(message -> result.addAdditionalAttribute(ACKNOWLEDGE_SERVER_MESSAGE_ATTRIBUTE, message));

        return result.build();
    }

    @Override
    public StepResult acknowledge() {
        return stepResultFactory()
                .success()
                .build();
    }
}
