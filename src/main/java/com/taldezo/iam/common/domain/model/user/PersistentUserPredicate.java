package com.taldezo.iam.common.domain.model.user;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;

/**
 * Has a single abstract method, so it can be given as a lambda.
 */
public interface PersistentUserPredicate {

    /**
     * @return true when {@link PersistentUserPredicate} fulfills requirements considering the {@link PersistentUser}.
     */
    boolean evaluate(PersistentUser user);

}
