/*
 * Decides whether the current login comes from a new device for the identified user. isFulfilled
 * asks the reader for the known users sent with the request, with expired entries already removed.
 * It then looks up the principal's user id among them and reports true when no entry matches. The
 * principal must already have a known identity, so this condition only works after the user has
 * been identified.
 */
package com.taldezo.iam.flow.shared.domain.service.newdevice;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.shared.application.configuration.newdevice.NewDeviceConditionConfig;
import com.taldezo.iam.flow.shared.domain.model.newdevice.LoginFromNewDeviceKnownUsers;
import com.taldezo.iam.flow.shared.domain.model.newdevice.LoginFromNewDeviceUserInfo;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/**
 * This condition is fulfilled if the user has not logged in before from the current device.
 */
@LogicForConfig(NewDeviceConditionConfig.class)
public final class LoginFromNewDeviceCondition implements FlowCondition {
    /**
     * Both dependencies are resolved through their providers on each call rather than captured
     * once at construction.
     */
    private final Provider<PrincipalInfo> principalInfo;
    private final Provider<LoginFromNewDeviceKnownUsersReader> knownUsersReader;

    @Inject
    public LoginFromNewDeviceCondition(Provider<PrincipalInfo> principalInfo, Provider<LoginFromNewDeviceKnownUsersReader> knownUsersReader) {
        this.principalInfo = principalInfo;
        this.knownUsersReader = knownUsersReader;
    }

    @Override
    public boolean isFulfilled() {
        // Entries whose last login is older than the configured validity are already gone here, so
        // a user who logged in on this device long ago counts as new again.
        LoginFromNewDeviceKnownUsers knownUsers = knownUsersReader.get().getValidKnownUsers();
        Optional<LoginFromNewDeviceUserInfo> previousLogin = knownUsers.findUser(userId());
        // No valid previous login from this device means the condition is fulfilled.
        return previousLogin.isEmpty();
    }

    private UserId userId() {
        // A principal without a known identity ends the evaluation with a FailureException instead
        // of treating the device as new or known.
        return principalInfo.get().getKnownIdentity()
                             .map(UserIdentity::id)
                             .orElseThrow(() -> new FailureException("User must be known for this condition."));
    }

    @Override
    public String displayName() {
        return "Logged in from a new device";
    }
}
