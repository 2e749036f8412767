/*
 * Collects the fields of an event payload under fixed keys and freezes them into an EventPayload.
 * Scalar fields are put directly, so a repeated call keeps the last value, while map sections are
 * skipped when empty and otherwise merged into the payload through IamMaps.
 */
package com.taldezo.iam.common.infrastructure.event;

import com.taldezo.iam.base.misc.collection.IamMaps;
import com.taldezo.iam.common.api.domain.model.event.EventData;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

public final class EventPayloadBuilder {

    private static final String DATA = "data";
    private static final String SOURCE = "source";
    private static final String CUSTOM_DATA = "customData";
    private static final String EVENT_ID = "eventId";
    private static final String EVENT_TYPE = "eventType";
    private static final String OCCURRED_AT = "occurredAt";

    /**
     * Not final because addIfNotEmpty replaces it with the merged map.
     */
    private Map<String, Object> payload = new HashMap<>();

    public EventPayloadBuilder addEventId(String eventId) {
        return add(EVENT_ID, eventId);
    }

    public EventPayloadBuilder addEventType(String eventType) {
        return add(EVENT_TYPE, eventType);
    }

    public EventPayloadBuilder addOccurredAt(Instant occurredAt) {
        return add(OCCURRED_AT, occurredAt);
    }

    public EventPayloadBuilder addData(Map<String, Object> data) {
        return addIfNotEmpty(DATA, data);
    }

    public EventPayloadBuilder addSource(Map<String, Object> source) {
        return addIfNotEmpty(SOURCE, source);
    }

    public EventPayloadBuilder addCustomData(Map<String, Object> customData) {
        return addIfNotEmpty(CUSTOM_DATA, customData);
    }

    private EventPayloadBuilder add(String key, Object value) {
        payload.put(key, value);
        return this;
    }

    /**
     * A null map fails on isEmpty with a NullPointerException, and an empty one adds no key at
     * all, so an absent section means no data.
     */
    private EventPayloadBuilder addIfNotEmpty(String key, Map<String, Object> additionalData) {
        if (!additionalData.isEmpty()) {
            payload = IamMaps.mergeMapsRecursively(payload, Map.of(key, additionalData));
        }
        return this;
    }

    /**
     * Map.copyOf returns an unmodifiable copy and throws on null values, so addEventId(null), for
     * example, only fails here.
     */
    public EventData.EventPayload build() {
        return new EventData.EventPayload(Map.copyOf(payload));
    }
}
