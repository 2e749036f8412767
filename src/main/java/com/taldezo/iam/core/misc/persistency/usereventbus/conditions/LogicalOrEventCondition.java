/*
 * Combines nested conditions by OR, evaluating them in list order.
 */
package com.taldezo.iam.core.misc.persistency.usereventbus.conditions;

import com.taldezo.iam.core.misc.persistency.usereventbus.UserChangeEvent;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/** Condition that performs a logical "OR" operation on a set of configurable conditions. The condition is fulfilled if any of the configured conditions are fulfilled. */
@AllArgsConstructor(access = AccessLevel.PROTECTED)
@NoArgsConstructor
@Builder
@Plugin(description = "Condition that performs a logical \"OR\" operation on a set of configurable conditions. The condition is fulfilled if any of the configured conditions are fulfilled.", displayName = "Logical OR Condition")
public class LogicalOrEventCondition implements EventListenerCondition {

    @PluginListProperty(description = "Conditions to whose results the \"OR\" operation will be applied.",
                        optional = false,
                        minElements = 2)
    private List<EventListenerCondition> conditions;

    @Override
    public boolean isFulfilled(UserChangeEvent event) {
        // The accumulator short-circuits: once a is true, later conditions' isFulfilled is not
        // called, so their side effects or exceptions are skipped; for conditions [false, true,
        // x], x is never evaluated. An empty list yields the identity false. Boolean::logicalOr
        // only merges partial results when a stream runs in parallel.
        return conditions
                .stream()
                .reduce(false, (a, b) -> a || b.isFulfilled(event), Boolean::logicalOr);
    }
}
