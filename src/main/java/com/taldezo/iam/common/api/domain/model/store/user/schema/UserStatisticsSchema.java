/*
 * Exposes two login timestamps of a PersistentUser as date fields, reached through
 * UserSchema.statistics() when building queries.
 */
package com.taldezo.iam.common.api.domain.model.store.user.schema;

import com.taldezo.iam.base.api.domain.model.store.query.DateField;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;

/**
 * Login statistics fields of a user.
 */
public interface UserStatisticsSchema {

    DateField<PersistentUser> latestSuccessfulLogin();

    DateField<PersistentUser> latestLoginAttempt();

}
