package com.taldezo.iam.core.infrastructure.store.user.ldap.query;

import com.taldezo.iam.base.api.domain.model.store.query.Projection;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.unboundid.ldap.sdk.SearchResultEntry;

import java.util.Optional;

/**
 * The LDAP/AD-specific implementation of a {@link Projection} that consumes an LDAP {@link SearchResultEntry} and constructs a query result out of it.
 */
public interface LdapProjection<T> extends Projection<PersistentUser,T> {

	/**
	 * Creates the result object of type <T> based on a single LDAP search result entry.
	 * @param entry the LDAP search result entry representing the entity of type <T>
	 * @return the result object of type <T>, or {@code empty} if this particular {@code entry} cannot have this type, e.g. the decoding failed.
	 */
	Optional<T> getResultFromEntry(SearchResultEntry entry);

}
