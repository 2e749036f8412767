package com.taldezo.iam.core.infrastructure.store.user.persister.schema;

import com.taldezo.iam.base.api.domain.model.store.exception.UnsupportedQueryException;
import com.taldezo.iam.base.api.domain.model.store.query.Field;
import com.taldezo.iam.base.api.domain.model.store.query.Projection;
import com.taldezo.iam.base.api.domain.model.store.query.Restriction;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.infrastructure.store.user.persister.query.UserIteratorProxy;
import com.taldezo.iam.core.misc.persistency.SortOrderEnum;

/**
 * Implementation of {@link Field} for {@link PersistentUser}.
 * <p>
 * Basically does not support any callback method of {@link Field}.
 */
public class AbstractPersistentUserField<T> implements Field<PersistentUser, T> {

    /**
     * Apply this as sort order criterion.
     */
    void useAsSortOrderCriterion(UserIteratorProxy proxy, SortOrderEnum sortOrder) {
        // Fields without a sort column reject ordering here; OrderablePersistentUserField,
        // PersistentUserIdField and PersistentUserCustomField override this.
        throw new UnsupportedQueryException();
    }

    /**
     * {@inheritDoc}
     * <p>
     * {@link UserPersisterUserStore} does not support equality comparison on
     * arbitrary {@link Field}s.
     */
    public Restriction equal(T value) {
        // Subclasses that map to an iterator filter override this; every other field throws while
        // the restriction is being built.
        throw new UnsupportedQueryException();
    }

    /**
     * {@inheritDoc}
     * <p>
     * {@link UserPersisterUserStore} does not support comparison on arbitrary
     * {@link Field}s.
     */
    public Restriction notEqual(T value) {
        throw new UnsupportedQueryException();
    }

    /**
     * {@inheritDoc}
     * <p>
     * Should not be used as {@link UserPersisterUserStore} only supports very
     * limited functionality.
     */
    public Projection<PersistentUser, T> selector() {
        // PersistentUserIdField overrides this to select user names; other fields cannot be
        // projected.
        throw new UnsupportedQueryException();
    }

}
