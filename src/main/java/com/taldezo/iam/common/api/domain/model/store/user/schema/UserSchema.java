package com.taldezo.iam.common.api.domain.model.store.user.schema;

import com.taldezo.iam.base.api.domain.model.store.query.Projection;
import com.taldezo.iam.base.api.domain.model.store.query.StringField;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;

/**
 * <br>
 * All fields are mapped to {@link com.taldezo.iam.common.api.domain.model.user.PersistentUser PersistentUser} as the user entity
 * model.<br>
 * Custom fields are accessible via {@link #customFields()}.
 */
public interface UserSchema {

    /**
     * The user's unique username as stored in the store.
     */
    StringField<PersistentUser> identity();

    /**
     * Access to various statistics-related fields.
     */
    UserStatisticsSchema statistics();

    /**
     * Access to account locking fields.
     */
    UserLockSchema lock();

    /**
     * Access to custom fields.
     */
    CustomFieldsSchema customFields();

    /**
     * Projection counting the matching users.
     */
    Projection<PersistentUser, Integer> count();

}
