package com.taldezo.iam.base.infrastructure.mapper.entity;

/**
 * Gives the JSON:API id string for one mapped element.
 */
public interface IdSupplier<T> {

    /**
     * Gets the id as string of the given element.
     */
    String getId(T element);
}
