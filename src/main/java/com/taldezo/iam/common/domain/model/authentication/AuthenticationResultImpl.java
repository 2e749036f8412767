/*
 * Immutable outcome of an authentication attempt: the factor usages, the identity that was tried,
 * whether a factor check ran, whether a retry is allowed and, only on success, the authenticated
 * user. Static factories build the three base outcomes. The with... methods copy any
 * AuthenticationResult into a new one, replacing a single aspect and keeping the rest.
 */
package com.taldezo.iam.common.domain.model.authentication;

import com.taldezo.iam.common.api.domain.model.authentication.Authentee;
import com.taldezo.iam.common.api.domain.model.authentication.AuthenticationResult;
import com.taldezo.iam.common.api.domain.model.authentication.factor.AuthenticationFactorUsage;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;

import java.util.List;
import java.util.Optional;

public record AuthenticationResultImpl(List<AuthenticationFactorUsage> authenticationFactorUsages,
                                       UserIdentity userIdentity,
                                       boolean factorCheckPerformed,
                                       boolean retryPossible,
                                       Optional<Authentee> authentee)
        implements AuthenticationResult {

    /**
     * On success the identity comes from the authentee and both flags are true. The varargs usages
     * are copied into an immutable List.of, which rejects null elements.
     */
    public static AuthenticationResultImpl successfulAuthenticationWithFactorCheck(
            Authentee authentee, AuthenticationFactorUsage... authenticationFactorUsages
    ) {
        return new AuthenticationResultImpl(List.of(authenticationFactorUsages),
                authentee.userIdentity(), true, true, Optional.of(authentee));
    }

    /**
     * Failure after the factors were checked; the caller decides whether another attempt may
     * follow, and no authentee is set.
     */
    public static AuthenticationResultImpl failedAuthenticationWithFactorCheck(
            UserIdentity userIdentity, boolean retryPossible, AuthenticationFactorUsage... authenticationFactorUsages
    ) {
        return new AuthenticationResultImpl(List.of(authenticationFactorUsages),
                userIdentity, true, retryPossible, Optional.empty());
    }

    /**
     * Failure before any factor check, so factorCheckPerformed and retryPossible are both false.
     */
    public static AuthenticationResultImpl failedAuthenticationWithoutFactorCheck(
            UserIdentity userIdentity, AuthenticationFactorUsage... authenticationFactorUsages
    ) {
        return new AuthenticationResultImpl(List.of(authenticationFactorUsages),
                userIdentity, false, false, Optional.empty());
    }

    /**
     * Copies every field of authResult and replaces only the authentee, which may be empty; the
     * flags are left unchanged even then.
     */
    public static AuthenticationResultImpl withUser(AuthenticationResult authResult, Optional<Authentee> user) {
        return new AuthenticationResultImpl(authResult.authenticationFactorUsages(),
                authResult.userIdentity(), authResult.factorCheckPerformed(), authResult.retryPossible(), user);
    }

    /**
     * Keeps the usages, identity and factorCheckPerformed, but forces retryPossible to false and
     * drops the authentee.
     */
    public static AuthenticationResultImpl withoutRetryAndWithoutAuthneticatedUser(AuthenticationResult authResult) {
        return new AuthenticationResultImpl(
                authResult.authenticationFactorUsages(), authResult.userIdentity(),
                authResult.factorCheckPerformed(),false, Optional.empty());
    }

    /**
     * Replaces only the identity; the authentee is carried over as is and is not rebuilt from the
     * new identity.
     */
    public static AuthenticationResultImpl withIdentity(AuthenticationResult authResult, UserIdentity identity) {
        return new AuthenticationResultImpl(authResult.authenticationFactorUsages(), identity,
                authResult.factorCheckPerformed(), authResult.retryPossible(), authResult.authentee());
    }

}
