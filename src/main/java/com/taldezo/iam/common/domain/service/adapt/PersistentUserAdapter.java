package com.taldezo.iam.common.domain.service.adapt;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;

/**
 * User adapter between external and {@code PersistentUser}.
 * @param <T> external user
 */
public interface PersistentUserAdapter<T> {
    /**
     * Transform persistent user into the external representation.
     * @return transformed instance
     */
    T to(PersistentUser user);

    /**
     * Transform external instance into persistent user.
     * @return transformed instance
     */
    PersistentUser from(T entity);
}
