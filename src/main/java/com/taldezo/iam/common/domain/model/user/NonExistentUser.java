/*
 * Null-object User for when no user exists: it has no name, empty context data and no roles, and
 * ignores any attempt to set context data.
 */
package com.taldezo.iam.common.domain.model.user;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextData;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataImpl;

import java.util.Collections;
import java.util.Set;

/**
 * Represents a non-existing user. Just for convenience.
 */
public final class NonExistentUser implements User {

    @Override
    public String getName() {
        // Throws FailureException instead of returning null; callers should check hasName first.
        throw new FailureException("User has no name");
    }

    public boolean hasName() {
        return false;
    }

    @Override
    public ContextData getContextData() {
        // Returns empty context data on each call, since setContextData below discards whatever is
        // passed.
        return ContextDataImpl.emptyContextData();
    }

    public void setContextData(final ContextData newContextData) {
        // complete null-Operation, we cannot set context data for a non-existent user
    }

    public Set<Role> getRoles() {
        return Collections.emptySet();
    }

}
