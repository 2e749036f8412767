/*
 * Inverts one nested condition, so it can be combined with the AND and OR conditions.
 */
package com.taldezo.iam.core.misc.persistency.usereventbus.conditions;

import com.taldezo.iam.core.misc.persistency.usereventbus.UserChangeEvent;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/** Flow condition to negate the result of the configured condition. */
@AllArgsConstructor(access = AccessLevel.PROTECTED)
@NoArgsConstructor
@Builder
@Plugin(description = "Flow condition to negate the result of the configured condition.", displayName = "Logical NOT Condition")
public class LogicalNotEventCondition implements EventListenerCondition {

    @PluginProperty(description = "Condition which will be negated.",
                    optional = false)
    private EventListenerCondition condition;

    @Override
    public boolean isFulfilled(UserChangeEvent event) {
        // A nested condition that gives false for an event with no user, such as the
        // authentication method check, gives true here, so the negation also matches user-less
        // events.
        return !condition.isFulfilled(event);
    }
}
