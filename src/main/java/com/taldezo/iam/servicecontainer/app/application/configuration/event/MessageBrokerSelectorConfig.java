/*
 * Defines one routing rule that pairs an event-type regular expression with a message broker
 * connector. getLogic turns the rule into a MessageBrokerSelector, whose predicate tests the name
 * of an event's type. EventOutboxProcessorServiceConfig calls getLogic for each configured
 * selector in list order.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.event;

import com.taldezo.iam.common.api.application.configuration.event.MessageBrokerConnectorConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.servicecontainer.app.domain.model.event.MessageBrokerSelector;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.function.Predicate;
import java.util.regex.Pattern;

@Plugin(description = "Selects a specific Message Broker Connector based on the event type.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class MessageBrokerSelectorConfig {

    /**
     * The pattern must match the whole type name. EMAIL_ADDRESS_.* matches EMAIL_ADDRESS_CHANGED,
     * but USER alone does not match USER_DELETED.
     */
    @RegexProperty(
            description = """
                Regular expression to select the event types to be sent to the message broker configured here.<br>
                If it doesn't match, the next Message Broker Selector will be tried.
                If none of the selectors match, the message is deleted from the outbox without being sent to any message broker.
                """,
            optional = false,
            exampleValues = {".*", "USER_DELETED", "EMAIL_ADDRESS_.*"})
    private Pattern eventTypePattern;

    @PluginProperty(description = "Message broker to which the matching event messages should be forwarded.", optional = false)
    private MessageBrokerConnectorConfig messageBroker;

    public MessageBrokerSelector getLogic() {
        // The predicate is built once per getLogic call and reused for every event tested.
        Predicate<String> matches = eventTypePattern.asMatchPredicate();
        // Passing messageBroker::getLogic as a method reference means the broker logic is obtained
        // only when the selector invokes it, not here.
        return new MessageBrokerSelector(e -> matches.test(e.eventType().name()), messageBroker::getLogic);
    }
}
