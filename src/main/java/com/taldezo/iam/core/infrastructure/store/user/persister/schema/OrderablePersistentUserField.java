/*
 * Makes one user attribute sortable on the iterator proxy. It stores the attribute and, when asked
 * to sort, registers that attribute with the direction. Restrictions and selector still throw
 * UnsupportedQueryException from the base field.
 */
package com.taldezo.iam.core.infrastructure.store.user.persister.schema;

import com.taldezo.iam.core.infrastructure.store.user.persister.query.UserIteratorProxy;
import com.taldezo.iam.core.misc.persistency.SortOrderEnum;
import com.taldezo.iam.core.misc.persistency.UserSortOrderEntry;

/**
 * Cares for {@link AbstractPersistentUserField fields} orderable by the {@link PersisterUserIterator} of
 * {@link UserPersisterUserStore}.
 */
public class OrderablePersistentUserField<T> extends AbstractPersistentUserField<T> {

	/**
	 * Fixed at construction and never checked for null, so it reaches the proxy as given.
	 */
	private final UserSortOrderEntry.UserAttribute attribute;

	public OrderablePersistentUserField(UserSortOrderEntry.UserAttribute userAttribute) {
		attribute = userAttribute;
	}

	@Override
	void useAsSortOrderCriterion(UserIteratorProxy proxy, SortOrderEnum sortOrder) {
		proxy.addUserAttributeSortOrderCriterion(attribute, sortOrder);
	}

}
