/*
 * Picks an email notification recipient by reading the address from a value of the triggering
 * event, and is usable as a recipient configuration in both Loginapp and Adminapp subscribers.
 */
package com.taldezo.iam.common.application.configuration.event;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(
        description = "The recipient address for this email notification comes from a value from the event. "
                + "The same keys as in the message templates can be used "
                + "if the event does not provide the specified key or the value is not a valid email address,"
                + " no email notification is sent.",
        displayName = "Recipient From Event Value"
)
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor(force = true)
public final class EventValueRecipientConfig implements EventEmailRecipientConfig.AdminappEventEmailRecipientConfig,
        EventEmailRecipientConfig.LoginappEventEmailRecipientConfig {
    /**
     * Mandatory in the UI, yet the no-args constructor leaves it null; the suggested keys let a
     * notification go to either the old or the new address of an email change.
     */
    @StringProperty(description = "The event message key that is used for the recipient address.",
                    optional = false,
                    suggestedValues = {"event.data.oldEmailAddress", "event.data.newEmailAddress"})
    private String eventKey;
}
