/*
 * Exposes the lock flag as a field that can only be sorted. locked() returns a new
 * OrderablePersistentUserField on LOCKED, so equal, notEqual and selector throw
 * UnsupportedQueryException.
 */
package com.taldezo.iam.core.infrastructure.store.user.persister.schema;

import com.taldezo.iam.base.api.domain.model.store.query.Field;
import com.taldezo.iam.common.api.domain.model.store.user.schema.UserLockSchema;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.persistency.UserSortOrderEntry;

/**
 * Implements {@link UserLockSchema} for {@link UserPersisterUserStore}.
 */
public class PersistentUserLockSchema implements UserLockSchema {

	public Field<PersistentUser, Boolean> locked() {
		return new OrderablePersistentUserField<>(UserSortOrderEntry.UserAttribute.LOCKED);
	}
}
