package com.taldezo.iam.core.infrastructure.store.user.persister.schema;

import com.taldezo.iam.base.api.domain.model.store.exception.UnsupportedQueryException;
import com.taldezo.iam.base.api.domain.model.store.query.Restriction;
import com.taldezo.iam.base.api.domain.model.store.query.StringField;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;

/**
 * Implementation of {@link StringField} for {@link PersistentUser}.
 * <p>
 * Basically does not support any callback method of {@link Field}.
 */
abstract class AbstractPersistentUserStringField extends AbstractPersistentUserField<String>
        implements StringField<PersistentUser> {

    public Restriction contains(String value) {
        throw new UnsupportedQueryException();
    }

    /**
     * This falls back to the case-sensitive equal, so case is ignored only where a subclass
     * overrides this, as PersistentUserIdField does.
     */
    public Restriction equalIgnoreCase(String value) {
        return equal(value);
    }

    /**
     * Same fallback for contains; with the inherited contains this still throws.
     */
    public Restriction containsIgnoreCase(String value) {
        return contains(value);
    }
}
