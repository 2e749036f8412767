/*
 * Maps queries on the user id onto the proxy. The four string matchers build
 * PersistentUserIdRestriction objects that pair EXACT or CONTAINS with a case flag. Sorting
 * registers the USERNAME attribute, and selector returns the id-only projection. notEqual is not
 * overridden, so it still throws UnsupportedQueryException.
 */
package com.taldezo.iam.core.infrastructure.store.user.persister.schema;

import com.taldezo.iam.base.api.domain.model.store.query.Projection;
import com.taldezo.iam.base.api.domain.model.store.query.Restriction;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.infrastructure.store.user.persister.query.UserIteratorProxy;
import com.taldezo.iam.core.misc.persistency.SearchStrategy;
import com.taldezo.iam.core.misc.persistency.SortOrderEnum;
import com.taldezo.iam.core.misc.persistency.UserSortOrderEntry;

/**
 * Models conditions on user ids (names).
 */
public class PersistentUserIdField extends AbstractPersistentUserStringField {

	/**
	 * Overrides the throwing default. Unlike custom fields, id sorting goes through the user
	 * attribute criterion rather than context data.
	 */
	@Override
	void useAsSortOrderCriterion(UserIteratorProxy proxy, SortOrderEnum sortOrder) {
		proxy.addUserAttributeSortOrderCriterion(UserSortOrderEntry.UserAttribute.USERNAME, sortOrder);
	}

	@Override
	public Restriction equal(String value) {
		return new PersistentUserIdRestriction(value, SearchStrategy.EXACT, false);
	}

	/**
	 * Overridden because the inherited version would call equal and drop case-insensitivity; here
	 * the flag is true.
	 */
	@Override
	public Restriction equalIgnoreCase(String value) {
		return new PersistentUserIdRestriction(value, SearchStrategy.EXACT, true);

	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * The {@link PersisterUserStore} provides also a {@link #selector()} for
	 * user ids.
	 * 
	 * @return the selector
	 */
	@Override
	public Projection<PersistentUser, String> selector() {
		// Returns a new selector each call; the selector class has no state.
		return new PersistentUserNameSelector();
	}

	@Override
	public Restriction contains(String value) {
		return new PersistentUserIdRestriction(value, SearchStrategy.CONTAINS, false);
	}

	/**
	 * Needed for the same reason as equalIgnoreCase, since the inherited version would fall back
	 * to contains with the flag false.
	 */
	@Override
	public Restriction containsIgnoreCase(String value) {
		return new PersistentUserIdRestriction(value, SearchStrategy.CONTAINS, true);
	}

}
