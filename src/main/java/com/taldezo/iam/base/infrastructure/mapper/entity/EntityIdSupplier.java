package com.taldezo.iam.base.infrastructure.mapper.entity;

import com.taldezo.iam.base.api.domain.model.Entity;

/**
 * Gets the id of the given entity as String.
 */
@lombok.NoArgsConstructor
public final class EntityIdSupplier<T extends Entity<T>> implements IdSupplier<T> {

    @Override
    public String getId(T entity) {
        // A null id throws NullPointerException here.
        return entity.getId().asString();
    }
}
