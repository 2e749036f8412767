package com.taldezo.iam.common.infrastructure.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.event.source.EventSource;

import java.util.Map;

import org.mapstruct.Named;

/**
 * MapStruct mapper used for mapping domain events to event payload classes.
 */
public interface DomainEventMapper {

    /**
     * Maps a domain event to its payload data.
     */
    EventPayloadData toEventPayloadData(DomainEvent event);

    /**
     * Maps an event source to its payload source.
     */
    EventPayloadSource toEventPayloadSource(EventSource source);

    /**
     * Triggered if the class of the mapped {@link DomainEvent} is unknown.
     * @param event the domain event.
     * @return never returns normally.
     * @throws UnmappableTypeException always as there is no way to handle the type of this event.
     */
    @Named("defaultMapping")
    default Map<String, Object> defaultMapping(final DomainEvent event) {
        // Referenced by its @Named value, so renaming "defaultMapping" breaks the mappings that
        // use it. Throwing makes an unknown event type fail instead of yielding empty data.
        throw new UnmappableTypeException(event.getClass());
    }

    /**
     * Triggered if the class of the mapped {@link EventSource} is unknown.
     * @param source the event source.
     * @return never returns normally.
     * @throws UnmappableTypeException always as there is no way to handle the type of this event source.
     */
    @Named("defaultSourceMapping")
    default Map<String, Object> defaultSourceMapping(final EventSource source) {
        // Same rule for sources: the "defaultSourceMapping" name must stay stable, and unknown
        // source types always throw.
        throw new UnmappableTypeException(source.getClass());
    }
}
