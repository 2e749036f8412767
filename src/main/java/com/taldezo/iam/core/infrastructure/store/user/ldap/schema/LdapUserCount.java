/*
 * Integer projection returned for user counts. It cannot read a value from a search entry, and any
 * such call throws IllegalStateException.
 */
package com.taldezo.iam.core.infrastructure.store.user.ldap.schema;

import com.taldezo.iam.core.infrastructure.store.user.ldap.query.LdapProjection;
import com.unboundid.ldap.sdk.SearchResultEntry;

import java.util.Optional;

public final class LdapUserCount implements LdapProjection<Integer> {

    @Override
    public Optional<Integer> getResultFromEntry(SearchResultEntry entry) {
        throw new IllegalStateException("should never be called");
    }
}
