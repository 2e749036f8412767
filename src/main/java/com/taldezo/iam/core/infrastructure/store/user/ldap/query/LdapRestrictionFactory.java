package com.taldezo.iam.core.infrastructure.store.user.ldap.query;

import com.taldezo.iam.base.api.domain.model.store.query.Restriction;
import com.taldezo.iam.base.domain.model.store.common.query.CommonConjunctiveRestriction;
import com.taldezo.iam.base.domain.model.store.common.query.CommonDisjunctiveRestriction;
import com.taldezo.iam.base.domain.model.store.common.query.RestrictionFactory;

import java.util.List;

/**
 * The LDAP/AD-specific creator of a simple logical filters (conjunction or disjunction) for combining two or more less specific sub-restrictions.
 */
public final class LdapRestrictionFactory implements RestrictionFactory {

	/**
	 * Nested combinations are created as LDAP variants so that their asFilter casts hold. Passing
	 * this factory keeps deeper nesting LDAP-specific too.
	 */
	public CommonConjunctiveRestriction createConjunction(List<Restriction> initialRestrictions) {
		return new LdapConjunctiveRestriction(this, initialRestrictions);
	}

	public CommonDisjunctiveRestriction createDisjunction(List<Restriction> initialRestrictions) {
		return new LdapDisjunctiveRestriction(this, initialRestrictions);
	}

}
