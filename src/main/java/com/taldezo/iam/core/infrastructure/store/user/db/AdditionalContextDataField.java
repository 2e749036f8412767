/*
 * Field for a custom attribute that names an additional context data entry rather than a queryable
 * column. Every comparison (contains, equal, equalIgnoreCase, containsIgnoreCase, notEqual)
 * returns an IgnoreRestriction instead of a column condition, and selector throws
 * UnsupportedQueryException. DatabaseUserStore returns this field for such attributes and passes
 * the same constructor arguments a DbStringField takes.
 */
package com.taldezo.iam.core.infrastructure.store.user.db;

import com.taldezo.iam.base.api.domain.model.store.exception.UnsupportedQueryException;
import com.taldezo.iam.base.api.domain.model.store.query.Projection;
import com.taldezo.iam.base.api.domain.model.store.query.Restriction;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.database.infrastructure.DatabaseEscaping;

class AdditionalContextDataField extends DbStringField
{

	public AdditionalContextDataField(final String columnName, final DbStringMatching matching, final DatabaseEscaping escaping)
	{
		super(columnName, matching, escaping);
	}

	/**
	 * The value is never inspected, so every string passed in yields the same kind of restriction.
	 */
	@Override
	public Restriction contains(final String value)
	{
		return new IgnoreRestriction();
	}

	@Override
	public Restriction equalIgnoreCase(String value)
	{
		return new IgnoreRestriction();
	}

	@Override
	public Restriction containsIgnoreCase(final String value)
	{
		return new IgnoreRestriction();
	}

	@Override
	public Restriction equal(final String value)
	{
		return new IgnoreRestriction();
	}

	@Override
	public Restriction notEqual(final String value)
	{
		return new IgnoreRestriction();
	}

	@Override
	public Projection<PersistentUser, String> selector()
	{
		throw new UnsupportedQueryException("cannot select additional context data");
	}
}
