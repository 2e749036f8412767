/*
 * Boolean LDAP attribute field. It turns equality tests into attribute restrictions and reads
 * values back through a boolean projection keyed by the same attribute name.
 */
package com.taldezo.iam.core.infrastructure.store.user.ldap.schema;

import com.taldezo.iam.base.api.domain.model.store.query.Projection;
import com.taldezo.iam.base.api.domain.model.store.query.Restriction;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.infrastructure.store.user.ldap.query.LdapAttributeRestriction;
import com.taldezo.iam.core.infrastructure.store.user.ldap.query.LdapBooleanAttributeProjection;

import java.util.Locale;
import java.util.Objects;

public class LdapBooleanAttribute extends LdapAttribute<Boolean> {

    public LdapBooleanAttribute(final String name) {
        super(name);
    }

    @Override
    public Restriction equal(Boolean value) {
        // A null value is rejected with a NullPointerException, because there is no restriction
        // form for an absent value and toString below needs a non-null Boolean.
        Objects.requireNonNull(value, "value must not be null");
        return new LdapAttributeRestriction(
                name(),
                LdapAttributeRestriction.Operator.EQUAL,
                // boolean attribute values are written in upper case in search filters
                value.toString().toUpperCase(Locale.ENGLISH));
    }

    @Override
    public Restriction notEqual(Boolean value) {
        Objects.requireNonNull(value, "value must not be null");
        // Uses the same text form as equal: Boolean.FALSE becomes "false" and then "FALSE". The
        // fixed locale keeps the result independent of the JVM default locale.
        return new LdapAttributeRestriction(
                name(),
                LdapAttributeRestriction.Operator.NOT_EQUAL,
                value.toString().toUpperCase(Locale.ENGLISH));
    }

    @Override
    public Projection<PersistentUser, Boolean> selector() {
        return new LdapBooleanAttributeProjection(name());
    }
}
