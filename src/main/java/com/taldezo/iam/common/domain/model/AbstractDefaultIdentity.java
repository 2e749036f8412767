package com.taldezo.iam.common.domain.model;

import com.taldezo.iam.base.api.domain.model.Entity;
import com.taldezo.iam.base.api.domain.model.identity.Identity;

/**
 * Base identity whose string representation is its {@code asString()} value.
 *
 * @param <T> the type of the entity this identity points to.
 */
public abstract class AbstractDefaultIdentity<T extends Entity<T>> implements Identity<T> {

    /**
     * Logging or concatenating any identity yields its asString() value.
     */
    @Override
    public String toString() {
        return asString();
    }
}
