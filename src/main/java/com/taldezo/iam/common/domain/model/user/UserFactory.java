package com.taldezo.iam.common.domain.model.user;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.api.domain.model.user.User;

/**
 * Provides access to the creation logic.
 */
public interface UserFactory {

    /**
     * Builds a domain user from its persisted form.
     */
    User createUser(PersistentUser user);
}
