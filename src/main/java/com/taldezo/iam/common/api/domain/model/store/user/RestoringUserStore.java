/*
 * Joins the user store with RestoringStore's operations for persistent users, keyed by String
 * identity and described by UserSchema.
 */
package com.taldezo.iam.common.api.domain.model.store.user;

import com.taldezo.iam.base.api.domain.model.store.RestoringStore;
import com.taldezo.iam.common.api.domain.model.store.user.schema.UserSchema;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;

public interface RestoringUserStore extends UserStore, RestoringStore<PersistentUser, String, UserSchema> {

}
