/*
 * Pairs each search scope label with a UnboundID scope and an LdapSearchContext.SearchLevel, and
 * looks scopes up by label.
 */
package com.taldezo.iam.core.misc.util.ldap;

import org.apache.commons.lang3.Strings;

public enum SearchScope {
    ONE_LEVEL("immediate subordinates",
            com.unboundid.ldap.sdk.SearchScope.ONE,
            LdapSearchContext.SearchLevel.onelevel),
    /**
     * Only ONE_LEVEL maps to onelevel. SUBTREE, SUBORDINATE_SUBTREE and BASE all map to subtree,
     * so the level alone cannot tell them apart.
     */
    SUBTREE("subtree", com.unboundid.ldap.sdk.SearchScope.SUB, LdapSearchContext.SearchLevel.subtree),
    SUBORDINATE_SUBTREE("subordinate subtree", com.unboundid.ldap.sdk.SearchScope.SUBORDINATE_SUBTREE, LdapSearchContext.SearchLevel.subtree),
    BASE("base", com.unboundid.ldap.sdk.SearchScope.BASE, LdapSearchContext.SearchLevel.subtree);

    private final String label;
    private final com.unboundid.ldap.sdk.SearchScope scope;
    private final LdapSearchContext.SearchLevel level;

    SearchScope(String label, com.unboundid.ldap.sdk.SearchScope scope, LdapSearchContext.SearchLevel level) {
        this.label = label;
        this.scope = scope;
        this.level = level;
    }

    public com.unboundid.ldap.sdk.SearchScope getScope() {
        return scope;
    }

    public String getLabel() {
        return label;
    }

    public LdapSearchContext.SearchLevel getSearchLevel() {
        return level;
    }

    /**
     * Labels come back in declaration order.
     */
    public static String[] getAllowedLabels() {
        String[] res = new String[values().length];
        int i = 0;
        for (SearchScope s : SearchScope.values()) {
            res[i++] = s.getLabel();
        }
        return res;
    }

    /**
     * The match ignores case and returns null for null or unknown input. For example, "SUBTREE"
     * gives SUBTREE, but "onelevel" gives null because ONE_LEVEL's label is "immediate
     * subordinates".
     */
    public static SearchScope forLabel(String label) {
        for (SearchScope s : SearchScope.values()) {
            if (Strings.CI.equals(label, s.getLabel())) {
                return s;
            }
        }
        return null;
    }
}
