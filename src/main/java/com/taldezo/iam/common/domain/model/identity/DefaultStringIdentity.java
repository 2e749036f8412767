/*
 * Immutable identity pairing a string id with the class of the entity it names. It is created only
 * through the static identity factory, and the string serves as both its asString and toString
 * form.
 */
package com.taldezo.iam.common.domain.model.identity;

import com.taldezo.iam.base.api.domain.model.Entity;
import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.common.domain.model.AbstractDefaultIdentity;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.FieldDefaults;

/**
 * Generic string identity.
 *
 * @param <E> type of the identified entity
 */
@Getter
@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public final class DefaultStringIdentity<E extends Entity<E>> extends AbstractDefaultIdentity<E> {

    /**
     * NonNull makes the generated constructor reject a null id or type. Equality covers both
     * fields, so the same string under two entity classes gives unequal identities.
     */
    @NonNull String internalId;

    @NonNull Class<E> type;

    @Override
    public String asString() {
        return internalId;
    }

    @Override
    public String toString() {
        return asString();
    }

    public static <T extends Entity<T>> Identity<T> identity(final String id, final Class<T> type) {
        return new DefaultStringIdentity<>(id, type);
    }

}
