/*
 * Immutable context data: a map of items keyed by item key, where every change returns a new
 * instance. Items come either from a set of items or from a plain key-value map, in which case
 * each value is wrapped in a default item. Merging and filtering rebuild a new item set and pass
 * it back through the set constructor. Equality compares only the item map.
 */
package com.taldezo.iam.common.domain.model.contextdata;

import com.taldezo.iam.common.api.domain.model.contextdata.ContextData;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextDataItem;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import lombok.EqualsAndHashCode;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * A value object holding a named set of key-value pairs. It can be used to share transient data between different parts of
 * the application during an authentication process.
 * 
 * {@link ContextDataImpl} - is immutable and you get always a new instance on modification (fluent API usage: contextData =
 * contextData.withItem(item);)
 */
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public final class ContextDataImpl implements ContextData {

    private static final ELogger LOG = ELoggerFactory.getLogger(ContextDataImpl.class);

    /**
     * Keyed by each item's key, so a key maps to at most one item.
     */
    @EqualsAndHashCode.Include
    private final Map<String, ContextDataItem<?>> items;

    public static ContextData emptyContextData() {
        return new ContextDataImpl(Collections.emptySet());
    }

    /**
     * Collectors.toMap throws IllegalStateException on a duplicate key, so the set must hold at
     * most one item per key, even if two items with one key differ in value.
     */
    public ContextDataImpl(Set<ContextDataItem<?>> items) {
        this.items = items.stream().collect(Collectors.toMap(ContextDataItem::getKey, e -> e));
    }

    public ContextDataImpl(Map<String, Object> keyValueMap) {
        this.items = keyValueMap.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> new ContextDataItemImpl<>(e.getKey(), e.getValue())));
    }

    /**
     * The cast is unchecked: a wrong T fails only later, where the value is used.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> Optional<ContextDataItem<T>> find(String key) {
        return Optional.ofNullable((ContextDataItem<T>) items.get(key));
    }

    @Override
    public Set<ContextDataItem<?>> getItems() {
        // Returns an immutable copy, so callers cannot change this instance's items.
        return Set.copyOf(items.values());
    }

    public int numberOfItems() {
        return this.items.size();
    }

    @Override
    public Map<String, Object> asKeyValueMap() {
        Map<String, Object> values = new HashMap<>();
        for (ContextDataItem<?> item : items.values()) {
            values.put(item.getKey(), item.getValue());
        }
        return values;
    }

    public ContextData filter(Predicate<ContextDataItem<?>> predicate) {
        Set<ContextDataItem<?>> filtered = new HashSet<>();
        for (ContextDataItem<?> item : items.values()) {
            if (predicate.test(item))
                filtered.add(item);
        }
        return new ContextDataImpl(filtered);
    }

    /**
     * Items of other win when absent here or unequal by key and value; an equal item keeps the
     * current one, with its flags. Example: {a=1} merged with {a=2, b=3} gives {a=2, b=3}.
     */
    @Override
    public ContextData mergeWith(ContextData other) {
        Set<ContextDataItem<?>> mergedItems = new HashSet<>(items.values());
        for (ContextDataItem<?> item : other.getItems()) {
            Optional<ContextDataItem<Object>> currentItem = find(item.getKey());
            if (currentItem.isEmpty() || !item.equals(currentItem.get())) {
                LOG.debug(String.format("Updating context-data '%s'", item.getKey()));
                // The old item must go first: its hash is by key only but equality also needs the
                // value, so both would stay in the set and the constructor would fail on the
                // duplicate key.
                currentItem.ifPresent(mergedItems::remove);
                mergedItems.add(item);
            }
        }
        return new ContextDataImpl(mergedItems);
    }

    @Override
    public ContextData withItem(ContextDataItem<?> contextDataItem) {
        return mergeWith(new ContextDataImpl(Set.of(contextDataItem)));
    }

    public ContextData withoutItem(String key) {
        return filter(item -> !item.getKey().equals(key));
    }

}
