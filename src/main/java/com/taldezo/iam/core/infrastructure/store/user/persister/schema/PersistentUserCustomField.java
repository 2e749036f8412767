/*
 * Turns queries on one named custom attribute into proxy calls. Equality and substring matches
 * become PersistentUserCustomFieldRestriction objects with EXACT or CONTAINS strategy. Sorting
 * registers a context-data criterion on the proxy.
 */
package com.taldezo.iam.core.infrastructure.store.user.persister.schema;

import com.taldezo.iam.base.api.domain.model.store.query.Restriction;
import com.taldezo.iam.core.infrastructure.store.user.persister.query.UserIteratorProxy;
import com.taldezo.iam.core.misc.persistency.SearchStrategy;
import com.taldezo.iam.core.misc.persistency.SortOrderEnum;

/**
 * Breaks down how {@link UserRestriction user restrictions} on the custom fields are modelled by
 * {@link UserPersisterUserStore}.
 */
class PersistentUserCustomField extends AbstractPersistentUserStringField {

	private final String attribute;

	public PersistentUserCustomField(String attribute) {
		this.attribute = attribute;
	}

	@Override
	void useAsSortOrderCriterion(UserIteratorProxy proxy, SortOrderEnum sortOrder) {
		proxy.addContextDataSortOrderCriterion(attribute, sortOrder);
	}

	/**
	 * The inherited equalIgnoreCase delegates here, so a case-insensitive equality yields this
	 * same case-sensitive EXACT restriction.
	 */
	@Override
	public Restriction equal(String value) {
		return new PersistentUserCustomFieldRestriction(attribute, value, SearchStrategy.EXACT);
	}

	/**
	 * The inherited containsIgnoreCase ends here too. notEqual is not overridden and still throws
	 * UnsupportedQueryException.
	 */
	@Override
	public Restriction contains(String value) {
		return new PersistentUserCustomFieldRestriction(attribute, value, SearchStrategy.CONTAINS);
	}

}
