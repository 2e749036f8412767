/*
 * Numeric column read as a boolean: equal and notEqual render fixed SQL with no bound argument,
 * treating 0 as false and any other value as true, so equal(true) gives "col <> 0" and
 * notEqual(true) gives "col = 0".
 */
package com.taldezo.iam.core.infrastructure.store.user.db;

import com.taldezo.iam.base.api.domain.model.store.query.BooleanField;
import com.taldezo.iam.base.api.domain.model.store.query.Restriction;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;

class DbBooleanField extends DbColumn<Boolean> implements BooleanField<PersistentUser>
{

	public DbBooleanField(final String name)
	{
		super(name);
	}

	@Override
	public Restriction equal(final Boolean value)
	{
		// A null value fails here with NullPointerException when unboxed.
		return value ? isTrue() : isFalse();
	}

	@Override
	public Restriction notEqual(final Boolean value)
	{
		return value ? isFalse() : isTrue();
	}

	private DbQueryRestriction isFalse()
	{
		return new DbQueryRestriction(name() + " = 0");
	}

	private DbQueryRestriction isTrue()
	{
		return new DbQueryRestriction(name() + " <> 0");
	}

}
