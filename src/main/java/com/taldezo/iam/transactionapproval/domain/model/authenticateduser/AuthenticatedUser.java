/*
 * Record holding the non-null id of a user who has authenticated.
 */
package com.taldezo.iam.transactionapproval.domain.model.authenticateduser;

import com.taldezo.iam.base.api.domain.model.user.UserId;

import java.util.Objects;

import lombok.NonNull;

/**
 * A user that has successfully authenticated.
 */
public record AuthenticatedUser(@NonNull UserId id) {

    /**
     * Relies on UserId equality, and a null other throws when other.id() is called.
     */
    public boolean hasSameId(AuthenticatedUser other) {
        return Objects.equals(id, other.id());
    }
}
