package com.taldezo.iam.core.infrastructure.store.user.ldap.query;

import com.taldezo.iam.base.api.domain.model.store.query.Restriction;
import com.unboundid.ldap.sdk.Filter;

import jakarta.annotation.Nullable;

/**
 * The LDAP/AD-specific implementation of a {@link Restriction} which combines a set of low-level {@link Filter}s.
 * Allows to conditionally turn this object into an LDAP filter.
 */
public interface LdapRestriction extends Restriction {

	/**
	 * Turn this restriction into an LDAP filter.
	 * @return the LDAP filter, or {@code null} if this restriction does not convert to a valid filter (because it is empty)
	 */
	@Nullable Filter asFilter();

}
