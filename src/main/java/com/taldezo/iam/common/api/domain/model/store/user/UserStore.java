/*
 * Stores persistent users keyed by String identity and described by UserSchema. The default
 * methods accept a UserId and delegate to the String-keyed lookups by passing its value.
 */
package com.taldezo.iam.common.api.domain.model.store.user;

import com.taldezo.iam.base.api.domain.model.store.Store;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.store.user.exception.UserEntityNotFoundException;
import com.taldezo.iam.common.api.domain.model.store.user.schema.UserSchema;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;

import java.util.Optional;

public interface UserStore extends Store<PersistentUser, String, UserSchema> {

    /**
     * A null identity throws NullPointerException at getValue. This method declares
     * UserEntityNotFoundException, while findByIdentity below returns an Optional instead.
     */
    default PersistentUser getByIdentity(UserId identity) throws UserEntityNotFoundException {
        return getByIdentity(identity.getValue());
    }

    default Optional<PersistentUser> findByIdentity(UserId identity) {
        return findByIdentity(identity.getValue());
    }

}
