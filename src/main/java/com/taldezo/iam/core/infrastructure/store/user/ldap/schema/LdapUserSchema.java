/*
 * Maps the generic user schema onto LDAP attributes through a DirectoryConnector. The identity
 * field uses the connector's configured user id attribute, and custom fields become string or
 * boolean attributes named by the caller. Counting yields an LdapUserCount projection, while
 * statistics and lock fields have no LDAP form and throw UnsupportedQueryException.
 */
package com.taldezo.iam.core.infrastructure.store.user.ldap.schema;

import com.taldezo.iam.base.api.domain.model.store.exception.UnsupportedQueryException;
import com.taldezo.iam.base.api.domain.model.store.query.Field;
import com.taldezo.iam.base.api.domain.model.store.query.Projection;
import com.taldezo.iam.base.api.domain.model.store.query.StringField;
import com.taldezo.iam.common.api.domain.model.store.user.schema.CustomFieldsSchema;
import com.taldezo.iam.common.api.domain.model.store.user.schema.UserLockSchema;
import com.taldezo.iam.common.api.domain.model.store.user.schema.UserSchema;
import com.taldezo.iam.common.api.domain.model.store.user.schema.UserStatisticsSchema;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.infrastructure.store.user.ldap.proxy.DirectoryConnector;

public class LdapUserSchema implements UserSchema {

    private final DirectoryConnector connector;

    public LdapUserSchema(DirectoryConnector connector) {
        this.connector = connector;
    }

    @Override
    public StringField<PersistentUser> identity() {
        // The attribute name is fetched from the connector on each call, and a fresh field object
        // is returned every time.
        return new LdapStringAttribute(connector.getUserIdAttributeName(), connector);
    }

    @Override
    public CustomFieldsSchema customFields() {
        return new LdapCustomFieldsSchema();
    }

    @Override
    public UserStatisticsSchema statistics() {
        throw new UnsupportedQueryException("not supported by this store");
    }

    @Override
    public UserLockSchema lock() {
        throw new UnsupportedQueryException("not supported by this store");
    }

    @Override
    public Projection<PersistentUser, Integer> count() {
        return new LdapUserCount();
    }

    /**
     * Inner (non-static) class so its fields reuse the outer connector. String fields need it for
     * the substring-search check; boolean fields do not.
     */
    private class LdapCustomFieldsSchema implements CustomFieldsSchema {
        @Override
        public StringField<PersistentUser> string(String attribute) {
            return new LdapStringAttribute(attribute, connector);
        }

        @Override
        public Field<PersistentUser, Boolean> booleanField(String attribute) {
            return new LdapBooleanAttribute(attribute);
        }
    }
}
