package com.taldezo.iam.core.infrastructure.store.user.ldap.query;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.SearchResultEntry;

import java.util.Optional;

/**
 * The LDAP/AD-specific implementation of a {@link LdapProjection} for a single boolean attribute.
 */
public final class LdapBooleanAttributeProjection implements LdapProjection<Boolean> {

	private final String attrName;

	/**
	 * Return the value of the attribute with the given name.
	 */
	public LdapBooleanAttributeProjection(String attrName) {
		this.attrName = attrName;
	}

	@Override
	public Optional<Boolean> getResultFromEntry(SearchResultEntry entry) {
		// Empty when the attribute is missing or its value is not recognised as a boolean.
		return Optional.ofNullable(entry.getAttribute(attrName)).map(Attribute::getValueAsBoolean);
	}

}
