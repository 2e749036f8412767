package com.taldezo.iam.login.app.infrastructure.event;

import com.taldezo.iam.flow.domain.model.event.GenericStepResultEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates custom event data for generic step result events.
 */
public final class GenericStepResultEventValuesProvider {
    public static Map<String, Object> provideValues(GenericStepResultEvent event) {
        Map<String, Object> values = new HashMap<>();

        String stepResultTypeKey = "event.data.stepResult.type";
        values.put(stepResultTypeKey, event.stepResultType().name());

        String nextActionKey = "event.data.stepResult.nextAction";
        event.stepAction().ifPresent(nextAction -> values.put(nextActionKey, nextAction.name()));

        String errorKey = "event.data.stepResult.errorCode";
        event.stepError().ifPresent(error -> values.put(errorKey, error.name()));

        String customDataKey = "event.data.stepResult.attributes";
        // Nested maps are flattened into dotted keys: attribute "a" holding {"b": 1} becomes
        // "event.data.stepResult.attributes.a.b" = 1. Colliding keys keep the last value written.
        event.additionalAttributes().forEach((key, value) -> addAttribute(values, customDataKey + "." + key, value));

        // The returned map is immutable. Map.copyOf rejects null values, which is why addAttribute
        // drops them.
        return Map.copyOf(values);
    }

    /**
     * Recursively adds the given value to the map, if it is not null. If the value is a map, its elements are added
     * individually.
     */
    private static void addAttribute(Map<String, Object> values, String key, Object value) {
        if (value == null) {
            return;
        }
        if (value instanceof Map<?, ?> map) {
            map.forEach((mapKey, mapValue) -> addAttribute(values, key + "." + mapKey, mapValue));
        } else {
            values.put(key, value);
        }
    }

    private GenericStepResultEventValuesProvider() {
    }
}
