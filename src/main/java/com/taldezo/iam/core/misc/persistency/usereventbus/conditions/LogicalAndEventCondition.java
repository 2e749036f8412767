package com.taldezo.iam.core.misc.persistency.usereventbus.conditions;

import com.taldezo.iam.core.misc.persistency.usereventbus.UserChangeEvent;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/** Condition that performs a logical "AND" operation on a set of configurable conditions. The condition is fulfilled if and only if all of the configured conditions are fulfilled. */
@AllArgsConstructor(access = AccessLevel.PROTECTED)
@NoArgsConstructor
@Builder
@Plugin(description = "Condition that performs a logical \"AND\" operation on a set of configurable conditions. The condition is fulfilled if and only if all of the configured conditions are fulfilled.", displayName = "Logical AND Condition")
public class LogicalAndEventCondition implements EventListenerCondition {

    /**
     * Evaluated in list order.
     */
    @PluginListProperty(description = "Conditions to whose results the \"AND\" operation will be applied.",
                        optional = false,
                        minElements = 2)
    private List<EventListenerCondition> conditions;

    @Override
    public boolean isFulfilled(UserChangeEvent event) {
        // && skips the remaining conditions once one is unfulfilled, so later conditions may not
        // run. An empty list yields true; Boolean::logicalAnd only merges results of a parallel
        // stream.
        return conditions
                .stream()
                .reduce(true, (a, b) -> a && b.isFulfilled(event), Boolean::logicalAnd);
    }
}
