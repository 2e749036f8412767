package com.taldezo.iam.flow.api.domain.model.session;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;

/**
 * Attribute that can travel along with a flow, generally outside of the
 * granted tags hierarchy. Subclasses should be unique in terms of the
 * flow association, therefore:
 * <ul>
 * <li>subclass of{@link SingleFlowScopedFlowAttribute} can be attached only to one flow at a time but can be
 *   removed from it automatically after flow invalidation</li>
 * <li>subclass of {@link MultiFlowScopedFlowAttribute} can be attached to all flow at once</li>
 * </ul>
 */
public interface FlowAttribute<T extends FlowAttribute<?>> extends Mapifiable {

    /**
     * Merges attribute with the other. This allow to create partial attribute in one
     * of the steps and then add the data to the final result in the next step.
     * Most of the implementations should provide implementation to automatically merge
     * not null fields.
     * Exception should be thrown when attribute cannot be merged.
     *
     * @param other object to merge with
     * @return new merged instance
     */
    T mergeWith(T other);

    /**
     * The key is always the exact runtime class, so an instance of a subclass is stored under a
     * different key than its parent. The unchecked cast holds only when T is that runtime class.
     */
    @SuppressWarnings("unchecked")
    default Class<T> getRepositoryKey() {
        // Example: an attribute declared as Foo implements FlowAttribute<Foo> is keyed by
        // Foo.class.
        return (Class<T>) getClass();
    }
}
