/*
 * Base for LDAP user-schema fields. It holds the attribute name that subclasses put into the
 * restrictions and projections they build.
 */
package com.taldezo.iam.core.infrastructure.store.user.ldap.schema;

import com.taldezo.iam.base.api.domain.model.store.query.Field;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;

public abstract class LdapAttribute<T> implements Field<PersistentUser, T> {

    private final String name;

    public LdapAttribute(String name) {
        this.name = name;
    }

    /**
     * Returns the name of this attribute.
     */
    public String name() {
        return name;
    }
}
