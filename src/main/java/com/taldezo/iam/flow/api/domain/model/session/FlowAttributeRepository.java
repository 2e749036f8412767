package com.taldezo.iam.flow.api.domain.model.session;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * Will contain attributes of types derived from {@link MultiFlowScopedFlowAttribute} and {@link SingleFlowScopedFlowAttribute}.
 * Instance attached to multiple flows will contain attributes for all of them.
 */
public interface FlowAttributeRepository {

    /**
     * Add attribute based on its subclass. Previous value is updated by merging
     * new values that were present (not null).
     *
     * @return attributeWithMerged
     */
    <T extends FlowAttribute<?>> T putOrMergeAttribute(T attribute);

    /**
     * Get feature-specific data from flow repository
     */
    <T extends FlowAttribute<?>> Optional<T> tryGetAttribute(Class<T> attributeClass);

    /**
     * Get all attributes attached to the flow.
     */
    Stream<FlowAttribute<?>> values();

    /**
     * Remove attribute with given class and return its value if it was part of repository
     */
    <T extends FlowAttribute<?>> Optional<T> removeAttribute(Class<T> attributeClass);

    /**
     * Clears attributes of both scopes at once. Per the type comment, an instance shared by
     * several flows holds the attributes of all of them, so every one of those flows loses them.
     */
    void removeAllAttributes();
}
