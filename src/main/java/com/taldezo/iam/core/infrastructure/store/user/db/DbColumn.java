/*
 * Generic field for one named column. equal and notEqual pass the column name, a pattern with a ?
 * placeholder and the value to DbColumnRestriction. selector reads the same column through a
 * DbColumnProjection, with a raw cast to the typed Projection.
 */
package com.taldezo.iam.core.infrastructure.store.user.db;

import com.taldezo.iam.base.api.domain.model.store.query.Field;
import com.taldezo.iam.base.api.domain.model.store.query.Projection;
import com.taldezo.iam.base.api.domain.model.store.query.Restriction;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;

class DbColumn<T> implements Field<PersistentUser, T>
{

	private final String name;

	public DbColumn(final String name)
	{
		this.name = name;
	}

	public String name()
	{
		return name;
	}

	public Restriction equal(final T value)
	{
		return new DbColumnRestriction(name, "%s = ?", value);
	}

	public Restriction notEqual(final T value)
	{
		return new DbColumnRestriction(name, "%s <> ?", value);
	}

	public Projection<PersistentUser, T> selector()
	{
		return (Projection) new DbColumnProjection(name);
	}

}
