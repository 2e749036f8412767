package com.taldezo.iam.base.domain.model.event;

import static lombok.AccessLevel.PRIVATE;

import com.taldezo.iam.base.api.domain.model.event.metadata.EventMetadata;
import com.taldezo.iam.base.api.domain.model.event.metadata.EventMetadataItem;
import com.taldezo.iam.base.api.domain.model.event.metadata.EventMetadataItemType;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Used to keep the metadata for an {@link DomainEvent}.
 */
@EqualsAndHashCode
@NoArgsConstructor(access = PRIVATE)
public final class EventMetadataImpl implements EventMetadata {

    /**
     * Keyed by item type, so the metadata holds at most one item per type.
     */
    private final Map<EventMetadataItemType, EventMetadataItem> items = new HashMap<>();

    /**
     * Provides an empty {@link EventMetadata}.
     *
     * @return new metadata without any items
     */
    public static EventMetadataImpl eventMetadata() {
        return new EventMetadataImpl();
    }

    @Override
    public Collection<EventMetadataItem> items() {
        // Returns an unmodifiable snapshot, so later puts do not show up in it. The order follows
        // the hash map and is unspecified.
        return List.copyOf(items.values());
    }

    /**
     * Returns the current item for the provided type.
     *
     * @param type for which to request the current item
     * @return requested item
     */
    public Optional<EventMetadataItem> item(EventMetadataItemType type) {
        return Optional.ofNullable(items.get(type));
    }

    /**
     * Adds the item to the metadata.
     */
    public EventMetadataImpl put(EventMetadataItem item) {
        // An existing item of the same type is replaced, not kept alongside.
        items.put(item.type(), item);
        return this;
    }

    /**
     * Add an item to the metadata if it is present.
     *
     * @param item item to add if present
     */
    public EventMetadataImpl maybePut(Optional<? extends EventMetadataItem> item) {
        // An empty optional leaves the metadata unchanged.
        item.ifPresent(this::put);
        return this;
    }

    /**
     * Add all metadata items from the provided metadata.
     */
    public EventMetadataImpl putAll(EventMetadata metadata) {
        // Items from the given metadata override existing items of the same type.
        metadata.items().forEach(this::put);
        return this;
    }

    /**
     * For debugging only.
     *
     * @return metadata as string
     */
    @Override
    public String toString() {
        // The order of the items is unspecified, so two equal metadata objects may print
        // differently.
        return items.values().stream()
                .map(EventMetadataItem::toString)
                .collect(Collectors.joining(", ", "[", "]"));
    }


}
