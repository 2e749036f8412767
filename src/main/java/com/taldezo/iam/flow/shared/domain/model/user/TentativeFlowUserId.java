package com.taldezo.iam.flow.shared.domain.model.user;

import com.taldezo.iam.common.api.domain.model.user.UserIdentity;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.inject.Inject;

import java.util.Optional;

/**
 * Holds the tentative user identity of a flow. It is empty until an identity has been set.
 */
public final class TentativeFlowUserId {
    private Optional<UserIdentity> userIdentity = Optional.empty();

    @Inject
    public TentativeFlowUserId() {
    }

    public void setUserIdentity(final UserIdentity userIdentity) {
        // Optional.of throws NullPointerException for null. Each call replaces the previous
        // identity, and nothing here resets it to empty.
        this.userIdentity = Optional.of(userIdentity);
    }

    @SuppressFBWarnings(justification = "generated code")
    public Optional<UserIdentity> getUserIdentity() {
        return userIdentity;
    }
}
