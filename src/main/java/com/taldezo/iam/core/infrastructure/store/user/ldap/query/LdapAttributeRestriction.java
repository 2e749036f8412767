package com.taldezo.iam.core.infrastructure.store.user.ldap.query;

import com.unboundid.ldap.sdk.Filter;

public class LdapAttributeRestriction implements LdapRestriction {

	public enum Operator {
		EQUAL, CONTAINS, NOT_EQUAL
	}


	private final String attrName;
	private final Operator operator;
	private final String value;


	/**
	 * A restriction on a simple single-valued non-binary user attribute.
	 *
	 * @param attrName the name of the attribute to compare
	 * @param operator the operator to apply
	 * @param value the value to compare to
	 */
	public LdapAttributeRestriction(String attrName, Operator operator, String value) {
		this.attrName = attrName;
		this.operator = operator;
		this.value = value;
	}



	@Override
	public Filter asFilter() {
		return switch (operator) {
			case EQUAL       -> Filter.createEqualityFilter(attrName, value);
			// Only the middle part of the substring filter is set. For example, value "ab" matches
			// any value containing "ab".
			case CONTAINS    -> Filter.createSubstringFilter(attrName, null, new String[]{this.value}, null);
			// Entries without the attribute at all also satisfy this negation.
			case NOT_EQUAL   -> Filter.createNOTFilter(Filter.createEqualityFilter(attrName, value));
			// Unreachable for the current constants. It guards against new operators added without
			// a filter mapping.
			default -> throw new IllegalStateException("unexpected operator:" + operator);
		};
	}

}
