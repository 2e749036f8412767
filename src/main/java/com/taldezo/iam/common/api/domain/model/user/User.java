/*
 * Base user contract whose default getId builds the UserId from getName, so the id always follows
 * the current name.
 */
package com.taldezo.iam.common.api.domain.model.user;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextData;
import com.taldezo.iam.common.api.domain.model.role.Role;

import java.util.Set;

/**
 * Base interface for users.
 *
 * @see PersistentUser
 */
public interface User {

    default UserId getId() {
        return UserId.userId(getName());
    }

    String getName();

    boolean hasName();

    ContextData getContextData();

    void setContextData(ContextData contextData);

    Set<Role> getRoles();

}
