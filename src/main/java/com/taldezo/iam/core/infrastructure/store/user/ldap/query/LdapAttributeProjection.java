package com.taldezo.iam.core.infrastructure.store.user.ldap.query;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.SearchResultEntry;

import java.util.Optional;

/**
 * The LDAP/AD-specific implementation of a {@link LdapProjection} for a single attribute.
 */
public final class LdapAttributeProjection implements LdapProjection<String> {

	private final String attrName;

	/**
	 * Return the value of the attribute with the given name.
	 */
	public LdapAttributeProjection(String attrName) {
		this.attrName = attrName;
	}

	@Override
	public Optional<String> getResultFromEntry(SearchResultEntry entry) {
		// Empty when the entry lacks the attribute. For a multi-valued attribute only the first
		// value is returned.
		return Optional.ofNullable(entry.getAttribute(attrName)).map(Attribute::getValue);
	}

}
