/*
 * Applies a sort direction for one field to a shared proxy. ascending or descending asks the field
 * to register its criterion, then returns the orderable given at construction so callers can chain
 * more ordering.
 */
package com.taldezo.iam.core.infrastructure.store.user.persister.schema;

import com.taldezo.iam.base.api.domain.model.store.query.Order;
import com.taldezo.iam.base.api.domain.model.store.query.Orderable;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.infrastructure.store.user.persister.query.UserIteratorProxy;
import com.taldezo.iam.core.misc.persistency.SortOrderEnum;

/**
 * Models the sort order by a field of {@link UserPersisterUserStore}.
 * 
 * @param <T>
 *            the type of {@link OrderablePersistentUserField}
 */
public class PersistentUserOrder<T> implements Order<PersistentUser> {

	/**
	 * Shared with the query being built; sort criteria land on it as a side effect of ascending
	 * and descending.
	 */
	private final UserIteratorProxy proxy;
	private final AbstractPersistentUserField<T> field;
	private final Orderable<PersistentUser> orderable;

	public PersistentUserOrder(UserIteratorProxy proxy, AbstractPersistentUserField<T> field, Orderable<PersistentUser> orderable) {
		this.proxy = proxy;
		this.field = field;
		this.orderable = orderable;
	}

	public Orderable<PersistentUser> ascending() {
		// A field without sort support throws UnsupportedQueryException here, before orderable is
		// returned. Each call registers another criterion, so calling ascending then descending
		// adds two.
		field.useAsSortOrderCriterion(proxy, SortOrderEnum.ASCENDING);
		return orderable;
	}

	public Orderable<PersistentUser> descending() {
		field.useAsSortOrderCriterion(proxy, SortOrderEnum.DESCENDING);
		return orderable;
	}
}
