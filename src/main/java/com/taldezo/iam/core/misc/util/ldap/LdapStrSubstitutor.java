package com.taldezo.iam.core.misc.util.ldap;

import com.unboundid.ldap.sdk.Filter;

import java.util.Map;

import org.apache.commons.text.StringSubstitutor;
import org.apache.commons.text.TextStringBuilder;

/**
 * String substitutor that encodes substituted values for use in LDAP filters.
 * 
 */
public class LdapStrSubstitutor extends StringSubstitutor {

	/**
	 * @param userSubstMap
	 *            a table which maps substitution variable names to values
	 */
	public LdapStrSubstitutor(Map<String, ?> userSubstMap) {
		// Raw cast because the superclass expects a Map of one value type. The values are only
		// read through the superclass.
		super((Map) userSubstMap);
	}

	/**
	 * Returns the resolved value, encoded for use in an LDAP filter.
	 */
	@Override
	protected String resolveVariable(String variableName, TextStringBuilder buf, int startPos, int endPos) {
		String resolvedVariable = super.resolveVariable(variableName, buf, startPos, endPos);
		// Null marks an unknown variable, which the superclass leaves unreplaced. Resolved values
		// have filter metacharacters such as '*', '(' and ')' escaped, so they cannot change the
		// filter structure.
		return resolvedVariable == null ? null : Filter.encodeValue(resolvedVariable);
	}
}
