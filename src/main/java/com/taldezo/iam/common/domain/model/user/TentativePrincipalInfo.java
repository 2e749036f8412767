/*
 * Mutable holder for a tentative identity that can be set only once; Lombok generates
 * getTentativeIdentity.
 */
package com.taldezo.iam.common.domain.model.user;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;

import java.util.Optional;

import lombok.Getter;

@Getter
public final class TentativePrincipalInfo {

    private Optional<UserIdentity> tentativeIdentity = Optional.empty();

    public void setTentativeIdentity(UserIdentity tentativeIdentity) {
        // A second set throws FailureException, even for the same identity, as there is no way to
        // clear it.
        if (this.tentativeIdentity.isPresent()) {
            throw new FailureException("Unexpected authentication process while session already authenticating.");
        }
        // Optional.of throws NullPointerException when given null.
        this.tentativeIdentity = Optional.of(tentativeIdentity);
    }
}
