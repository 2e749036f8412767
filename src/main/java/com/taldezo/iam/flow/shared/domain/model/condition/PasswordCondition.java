/*
 * Holds when the current user principal refers to an existing user whose persistent record carries
 * a password hash that is not null.
 */
package com.taldezo.iam.flow.shared.domain.model.condition;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.core.misc.persistency.PersistentUserWithPassword;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.shared.application.configuration.condition.PasswordConditionConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

@LogicForConfig(PasswordConditionConfig.class)
public final class PasswordCondition implements FlowCondition {

    private final Provider<UserPrincipal> user;

    @Inject
    public PasswordCondition(Provider<UserPrincipal> user) {
        this.user = user;
    }

    @Override
    public boolean isFulfilled() {
        // The existence check comes first, so the persistent user is only read for a principal
        // that exists.
        if (!user.get().exists()) {
            return false;
        }

        // check that the user has a password that is filled
        PersistentUser persistentUser = user.get().user();
        // The instanceof test makes user types without password support return false instead of
        // throwing ClassCastException. Only a null hash is rejected.
        return persistentUser instanceof PersistentUserWithPassword &&
                ((PersistentUserWithPassword) persistentUser).getPasswordHash() != null;
    }

    @Override
    public String displayName() {
        return "Has Password";
    }
}
