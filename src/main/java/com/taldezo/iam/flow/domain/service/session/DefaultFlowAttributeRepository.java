/*
 * Keeps flow attributes in a map keyed by each attribute's repository key class, so each key holds
 * at most one attribute. Putting an attribute merges it into any existing one under the same key
 * via mergeWith, then stores and returns the result. Reads, removals, clearing and streaming all
 * act on this one map.
 */
package com.taldezo.iam.flow.domain.service.session;

import com.taldezo.iam.flow.api.domain.model.session.FlowAttribute;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public final class DefaultFlowAttributeRepository implements FlowAttributeRepository {

    private final Map<Class<? extends FlowAttribute<?>>, FlowAttribute<?>> attributes = new HashMap<>();

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public <T extends FlowAttribute<?>> T putOrMergeAttribute(T value) {
        Preconditions.checkNotNull(value, "a flow session attribute must not be null");
        // The key comes from getRepositoryKey(), not from the runtime class, so the entry lands
        // wherever that method points.
        var keyType = (Class<T>) value.getRepositoryKey();
        // With no existing entry, the new value is stored as it is. Otherwise old.mergeWith(value)
        // decides the result, which replaces the old entry and is returned.
        T merged = (T) tryGetAttribute(keyType)
                .map(old -> ((FlowAttribute) old).mergeWith(value))
                .orElse(value);
        attributes.put(keyType, merged);
        return merged;
    }

    @Override
    public <T extends FlowAttribute<?>> Optional<T> tryGetAttribute(Class<T> key) {
        return Optional.ofNullable(nullableGet(key));
    }

    public Stream<FlowAttribute<?>> values() {
        return attributes.values().stream();
    }

    @SuppressWarnings("unchecked")
    public <T extends FlowAttribute<?>> Optional<T> removeAttribute(Class<T> key) {
        return Optional.ofNullable((T) attributes.remove(key));
    }

    public void removeAllAttributes() {
        attributes.clear();
    }

    private <T extends FlowAttribute<?>> T nullableGet(Class<T> key) {
        // Class.cast yields null for a missing entry, and throws ClassCastException if the stored
        // value is not an instance of key.
        return key.cast(attributes.get(key));
    }
}
