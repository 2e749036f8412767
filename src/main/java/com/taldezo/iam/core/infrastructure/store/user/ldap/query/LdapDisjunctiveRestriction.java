/*
 * Combines a list of sub-restrictions into one LDAP OR filter. The superclass holds the list, and
 * LdapRestrictionFactory creates instances for LdapQuery.
 */
package com.taldezo.iam.core.infrastructure.store.user.ldap.query;

import com.taldezo.iam.base.api.domain.model.store.query.Restriction;
import com.taldezo.iam.base.domain.model.store.common.query.CommonDisjunctiveRestriction;
import com.taldezo.iam.base.domain.model.store.common.query.RestrictionFactory;
import com.unboundid.ldap.sdk.Filter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * The LDAP/AD-specific implementation of a {@link DisjunctiveRestriction} which combines a list of sub-restrictions using the logical OR operator.
 */
public class LdapDisjunctiveRestriction extends CommonDisjunctiveRestriction implements LdapRestriction {

	protected LdapDisjunctiveRestriction(RestrictionFactory factory, List<Restriction> initialRestrictions) {
		super(factory, initialRestrictions);
	}

	/**
	 * The result depends on the list size: an empty list gives null, meaning no filter; one child
	 * returns its own filter unwrapped; two or more are wrapped, so [uid=a, uid=b] becomes
	 * (|(uid=a)(uid=b)). Every child must be an LdapRestriction, or the cast throws
	 * ClassCastException.
	 */
	@Override
	public Filter asFilter() {
		List<Restriction> restrictions = getRestrictions();
		if (CollectionUtils.isEmpty(restrictions)) {
			return null;
		} else if (restrictions.size() == 1) {
			return ((LdapRestriction)restrictions.getFirst()).asFilter();
		} else {
			List<Filter> filtersToOr = new ArrayList<>();
			for (Restriction restriction : restrictions) {
				filtersToOr.add(((LdapRestriction)restriction).asFilter());
			}
			return Filter.createORFilter(filtersToOr);
		}
	}

}
