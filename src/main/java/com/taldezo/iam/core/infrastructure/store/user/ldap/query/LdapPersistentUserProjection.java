/*
 * The default projection of LdapQuery: each search entry becomes a full PersistentUser through the
 * connector's convertToUser.
 */
package com.taldezo.iam.core.infrastructure.store.user.ldap.query;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.infrastructure.store.user.ldap.proxy.DirectoryConnector;
import com.unboundid.ldap.sdk.SearchResultEntry;

import java.util.Optional;

/**
 * The LDAP/AD-specific implementation of a projection over the full user entity containing all attributes.
 */
public final class LdapPersistentUserProjection implements LdapProjection<PersistentUser> {

	private final DirectoryConnector proxy;

	public LdapPersistentUserProjection(DirectoryConnector proxy) {
		this.proxy = proxy;
	}


	@Override
	public Optional<PersistentUser> getResultFromEntry(SearchResultEntry entry) {
		// Optional.of is used because convertToUser is declared @Nonnull; a null return would
		// throw NullPointerException here rather than yield an empty result.
		return Optional.of(proxy.convertToUser(entry));
	}
}
