package com.taldezo.iam.common.api.domain.model.store.user.schema;

import com.taldezo.iam.base.api.domain.model.store.query.Field;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;

/**
 * Provides access to the account locking flag.
 */
public interface UserLockSchema {

    /**
     * Boolean lock-state field of a user, usable in store queries.
     */
    Field<PersistentUser, Boolean> locked();

}
