/*
 * Directory operations needed on top of user persistence by LDAP queries, projections and schemas:
 * counting and searching entries with an UnboundID Filter, converting an entry into a
 * PersistentUser, and reporting the user id attribute and whether substring search is suppressed.
 */
package com.taldezo.iam.core.infrastructure.store.user.ldap.proxy;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.stream.Stream;

/**
 * Interface that abstracts from the actual directory types (LDAP directory vs Active Directory).
 */
public interface DirectoryConnector extends UserPersister {

	String getUserIdAttributeName();

	int countMatchingUsers(Filter filter) throws LDAPException;


	/**
	 * The stream is consumed lazily by LdapQuery.stream; LdapQuery.list closes it with
	 * try-with-resources.
	 */
	Stream<SearchResultEntry> getLdapEntriesBySearch(List<String> attrsToRead, Filter filter);


	@Nonnull
	PersistentUser convertToUser (SearchResultEntry entry);

	boolean isSuppressSubstringSearch();

}
