package com.taldezo.iam.core.infrastructure.store.user.persister.schema;

import com.taldezo.iam.base.api.domain.model.store.exception.UnsupportedQueryException;
import com.taldezo.iam.base.api.domain.model.store.query.DateField;
import com.taldezo.iam.base.api.domain.model.store.query.Restriction;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.persistency.UserSortOrderEntry;

import java.util.Date;

/**
 * Models {@link DateField dates} on a {@link PersistentUser}.
 * <p>
 * The implementation of {@link UserPersisterUserStore#search} does not support
 * restrictions on {@link DateField dates}, sorting them can be supported.
 */
public class PersistentUserDateField extends OrderablePersistentUserField<Date> implements DateField<PersistentUser> {

	/**
	 * Create a {@link PersistentUserDateField}.
	 * 
	 * @param df
	 *            which {@link UserSortOrderEntry.UserAttribute} is to be added to the sort order criteria
	 */
	public PersistentUserDateField(UserSortOrderEntry.UserAttribute df) {
		// The attribute becomes the sort column; these dates can be ordered but not filtered.
		super(df);
	}

	/**
	 * Both comparisons throw while the restriction is built, so callers may order by these dates
	 * but must not restrict on them.
	 */
	public Restriction before(Date other) {
		throw new UnsupportedQueryException("UserPersisterUserStore cannot compare dates");
	}

	public Restriction after(Date other) {
		throw new UnsupportedQueryException("UserPersisterUserStore cannot compare dates");
	}

}
