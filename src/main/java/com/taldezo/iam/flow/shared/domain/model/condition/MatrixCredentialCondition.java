/*
 * Checks whether the current user holds a matrix card token by passing the user's name to the TAN
 * service from the configuration. The user is taken from the provider on each call.
 */
package com.taldezo.iam.flow.shared.domain.model.condition;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.shared.application.configuration.condition.MatrixCredentialConditionConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

@LogicForConfig(MatrixCredentialConditionConfig.class)
public class MatrixCredentialCondition implements FlowCondition {

    private final Provider<User> user;
    private final MatrixCredentialConditionConfig config;

    @Inject
    public MatrixCredentialCondition(final Provider<User> user, final MatrixCredentialConditionConfig config) {
        this.user = user;
        this.config = config;
    }

    private User user() {
        return user.get();
    }

    @Override
    public boolean isFulfilled() {
        // The result is the service's hasToken answer unchanged, and nothing is caught here, so a
        // runtime failure in the service reaches the caller.
        return config.getTanService().hasToken(user().getName());
    }

    @Override
    public String displayName() {
        return "Has Matrix Card";
    }
}
