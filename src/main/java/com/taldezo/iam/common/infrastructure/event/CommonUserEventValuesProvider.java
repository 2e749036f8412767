package com.taldezo.iam.common.infrastructure.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.event.metadata.EventMetadataItem;
import com.taldezo.iam.base.api.domain.model.event.metadata.StandardEventMetadataItemType;
import com.taldezo.iam.common.api.domain.model.event.UserEvent;

import java.sql.Date;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Utility methods for extracting (key,value) pairs from domain events.
 */
public final class CommonUserEventValuesProvider {

    /**
     * Utility class that should not be instantiated.
     */
    private CommonUserEventValuesProvider() {
    }

    /**
     * Returns a map containing (key,value) pairs extracted from the given event, using the first provider whose
     * event type matches the event. Returns an empty map if no provider matches.
     *
     * @param event the event
     * @param eventValuesProviders the available event values providers
     * @param <T> the type of the event
     * @return map containing (key,value) pairs extracted from the given event
     */
    public static <T extends DomainEvent> Map<String, Object> provideEventSpecificValues(final T event,
            final List<EventValuesProvider<?>> eventValuesProviders) {
        // The first provider in list order wins. isAssignableFrom also matches providers
        // registered for a supertype, so more specific providers must come earlier. If none
        // matches, an immutable empty map is returned.
        return eventValuesProviders.stream()
                .filter(creator -> creator.eventType().isAssignableFrom(event.getClass()))
                .map(creator -> (EventValuesProvider<T>) creator) // the filter ensures the provider accepts the event type
                .findFirst()
                .map(EventValuesProvider::mapCreator)
                .map(f -> f.apply(event))
                .orElseGet(Collections::emptyMap);
    }

    /**
     * Provides a map of generic key/value pairs which can be used for any event. For more information, see
     * {@link #provideEventSpecificValues(DomainEvent, List)}
     */
    public static Map<String, Object> provideGenericEventValues(final DomainEvent event) {
        // A mutable HashMap is returned, so callers can add their own entries.
        final Map<String, Object> values = new HashMap<>();
        values.put("event.id", event.id().value());
        values.put("event.createdAt", Date.from(event.createdAt()));

        if (event instanceof UserEvent) {
            final UserEvent userEvent = (UserEvent) event;
            // Only user events get a user id entry.
            values.put("event.data.userId", userEvent.userId().getValue());
        }

        // Only the user agent and request IP items are copied and all other types are ignored. A
        // repeated item type overwrites the earlier value.
        for (final EventMetadataItem item : event.metadata().items()) {
            if (StandardEventMetadataItemType.USER_AGENT_REQUEST_HEADER.equals(item.type())) {
                values.put("event.metadata.userAgent", item.value());
            } else if (StandardEventMetadataItemType.REQUEST_IP_ADDRESS.equals(item.type())) {
                values.put("event.metadata.requestIp", item.value());
            }
        }
        return values;
    }

    /**
     * Helper method for wrapping the given parameters in an {@link EventValuesProvider} record.
     * @param eventType the type of the event.
     * @param mapCreator the function which converts the event so it can be read as map.
     * @param <T> the type of the event.
     * @return the event values provider
     */
    public static <T extends DomainEvent> EventValuesProvider<T> provider(final Class<T> eventType,
            final Function<T, Map<String, Object>> mapCreator) {
        return new EventValuesProvider<>(eventType, mapCreator);
    }

    /**
     * Associates an event type with the function that produces a map containing (key,value) pairs from events of that type.
     *
     * @param eventType the type of the event.
     * @param mapCreator the function which converts the {@link DomainEvent} so it can be read as map.
     * @param <T> the type of the event.
     */
    public record EventValuesProvider<T extends DomainEvent>(Class<T> eventType, Function<T, Map<String, Object>> mapCreator) {
    }
}
