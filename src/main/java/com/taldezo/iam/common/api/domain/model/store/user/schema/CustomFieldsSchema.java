package com.taldezo.iam.common.api.domain.model.store.user.schema;

import com.taldezo.iam.base.api.domain.model.store.query.Field;
import com.taldezo.iam.base.api.domain.model.store.query.StringField;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;

/**
 * Access to the custom fields of a user.
 */
public interface CustomFieldsSchema {

    /**
     * Get the custom string field with the given name.
     */
    StringField<PersistentUser> string(String name);

    /**
     * Get the custom boolean field with the given name.
     */
    Field<PersistentUser, Boolean> booleanField(String name);

}
