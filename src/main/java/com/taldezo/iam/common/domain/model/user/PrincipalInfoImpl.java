/*
 * Immutable PrincipalInfo holding an optional authenticated and an optional tentative identity,
 * created through three static factories that each set at most one of them. Lombok @Value
 * generates getAuthenticatedIdentity and getTentativeIdentity.
 */
package com.taldezo.iam.common.domain.model.user;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * The package-private constructor lets package code set both identities together, which none of
 * the factories do.
 */
@Value
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class PrincipalInfoImpl implements PrincipalInfo {

    Optional<UserIdentity> authenticatedIdentity;

    Optional<UserIdentity> tentativeIdentity;

    @Override
    public UserIdentity tryGetAuthenticatedIdentity() {
        return authenticatedIdentity.orElseThrow(
            () -> new FailureException("No authenticated user available."));
    }

    @Override
    public Optional<UserIdentity> getKnownIdentity() {
        // Falls back to the tentative identity only when no authenticated one is present; both
        // empty gives an empty result.
        return authenticatedIdentity.or(() -> tentativeIdentity);
    }

    public static PrincipalInfo forUnknownIdentity() {
        return new PrincipalInfoImpl(Optional.empty(), Optional.empty());
    }

    public static PrincipalInfo forAuthenticatedIdentity(UserIdentity authenticatedIdentity) {
        return new PrincipalInfoImpl(Optional.of(authenticatedIdentity), Optional.empty());
    }

    public static PrincipalInfo forTentativeIdentity(UserIdentity tentativeIdentity) {
        return new PrincipalInfoImpl(Optional.empty(), Optional.of(tentativeIdentity));
    }

}
