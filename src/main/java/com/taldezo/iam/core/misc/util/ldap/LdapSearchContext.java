package com.taldezo.iam.core.misc.util.ldap;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * An LDAP search context consists of an LDAP search tree DN and a search level.
 * 
 */
@Plugin(description = "An LDAP search context consists of an LDAP search tree DN and a search level.", displayName = "LDAP Search Context")
@Getter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class LdapSearchContext {

	/**
	 * @return The LDAP search tree DN within which to search for the attribute. (not null).
	 */
	@StringProperty(description = "Distinguished names of the contexts (or subtrees) of the directories with the users.", optional = false, exampleValues = "CN=users,dc=exchangetest,dc=company,dc=com")
	private String searchTree;

	/**
	 * @return The search level (not null).
	 */
	@EnumProperty(description = "Specifies whether the search should also include subtrees or only the trees specified by the configuration properties search-base. <p>\tValid values are <code>onelevel</code> and <code>subtree</code>. The default is <code>onelevel</code>. </p>", optional = true, defaultValue = "onelevel")
	private SearchLevel searchLevel;

	/**
	 * Scope of the search.
	 * 
	 */
	public enum SearchLevel {

		// 1 = one level, 2 = subtree
		onelevel(1),
		/**
		 * The scope numbers are exposed through getScope.
		 */
		subtree(2);

		private final int scope;

		SearchLevel(int scope) {
			this.scope = scope;
		}

		public int getScope() {
			return scope;
		}

		public com.unboundid.ldap.sdk.SearchScope getSearchScope() {
			// Every value other than 2 maps to a one-level search.
			if (scope == 2) {
				return com.unboundid.ldap.sdk.SearchScope.SUB;
			}
			return com.unboundid.ldap.sdk.SearchScope.ONE;
		}
	}

	/**
	 * @return scope of the search level (one level deep or sub tree).
	 */
	public com.unboundid.ldap.sdk.SearchScope getSearchScope() {
		// Throws NullPointerException if searchLevel was never set, since the field has no
		// initializer.
		return searchLevel.getSearchScope();
	}

	/**
	 * @return string representation of the search context.
	 */
	@Override
	public String toString() {
		// Prints the enum constant name, e.g. "dc=x (subtree)".
		return searchTree + " (" + searchLevel + ")";
	}
}
