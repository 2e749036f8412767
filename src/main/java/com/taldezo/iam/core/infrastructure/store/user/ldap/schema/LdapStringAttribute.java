/*
 * String LDAP attribute field. Every query method builds an LdapAttributeRestriction on the
 * attribute name. The connector is consulted only to decide whether substring matching may be
 * used.
 */
package com.taldezo.iam.core.infrastructure.store.user.ldap.schema;

import com.taldezo.iam.base.api.domain.model.store.query.Projection;
import com.taldezo.iam.base.api.domain.model.store.query.Restriction;
import com.taldezo.iam.base.api.domain.model.store.query.StringField;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.infrastructure.store.user.ldap.proxy.DirectoryConnector;
import com.taldezo.iam.core.infrastructure.store.user.ldap.query.LdapAttributeProjection;
import com.taldezo.iam.core.infrastructure.store.user.ldap.query.LdapAttributeRestriction;

public class LdapStringAttribute extends LdapAttribute<String> implements StringField<PersistentUser> {

    /**
     * Read on every contains call, so a change in the connector's substring flag affects
     * restrictions built later, not ones already built.
     */
    private final DirectoryConnector proxy;

    public LdapStringAttribute(String name, DirectoryConnector proxy) {
        super(name);
        this.proxy = proxy;
    }

    @Override
    public Restriction equal(String value) {
        return new LdapAttributeRestriction(name(), LdapAttributeRestriction.Operator.EQUAL, value);
    }

    @Override
    public Restriction contains(String value) {
        // falls back to an exact match when substring search is suppressed
        if (proxy.isSuppressSubstringSearch())
            return equal(value);
        else
            return new LdapAttributeRestriction(name(), LdapAttributeRestriction.Operator.CONTAINS, value);
    }

    @Override
    public Restriction equalIgnoreCase(String value) {
        // No case-insensitive operator is produced. equalIgnoreCase("Bob") yields the same EQUAL
        // restriction as equal("Bob"), so case handling depends on how the restriction is later
        // evaluated.
        return equal(value);
    }

    @Override
    public Restriction containsIgnoreCase(String value) {
        // Delegates to contains, so it also degrades to an exact match when substring search is
        // suppressed.
        return contains(value);
    }

    @Override
    public Restriction notEqual(String value) {
        return new LdapAttributeRestriction(name(), LdapAttributeRestriction.Operator.NOT_EQUAL, value);
    }

    @Override
    public Projection<PersistentUser, String> selector() {
        return new LdapAttributeProjection(name());
    }
}
