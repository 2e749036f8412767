/*
 * Adapts matrix cards to the general authentication-method contract. Visibility and eligibility
 * depend on whether the user's MatrixCards, fetched through the lazily resolved service, hold a
 * current card, a next card or an order. Adding the method or creating a user can order cards in
 * the current administrator's name when the matching flag is set.
 */
package com.taldezo.iam.admin.domain.model.token.matrixcard;

import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.admin.api.domain.model.user.AuthenticationMethods;
import com.taldezo.iam.admin.application.service.matrixcard.MatrixCardAdminService;
import com.taldezo.iam.admin.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.base.api.domain.model.user.UserId;

import jakarta.inject.Provider;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import java.util.Optional;

@Builder
@AllArgsConstructor
public class MatrixAuthenticationMethod implements AuthenticationMethod {
    public static final TokenType TOKEN_TYPE = AuthenticationMethod.TokenType.tokenType("MATRIX");

    @Getter
    private final AuthenticationMethods.AuthenticationMethodId configuredId;
    /**
     * When true, addToUser places a card order, and it still reports no error either way.
     */
    private final boolean autoOrderOnAuthMethodAdd;
    /**
     * When true, handleUserCreated places a card order for the new user.
     */
    private final boolean autoOrderOnUserCreate;
    private final boolean selectableAsAuthMethod;
    private final boolean selectableAsNextAuthMethod;
    /**
     * Resolved with get() on every use, so each visibility check or order goes through the
     * provider.
     */
    private final Provider<MatrixCardAdminService> service;
    private final CurrentAdministrator administrator;

    @Override
    public TokenType getTokenType() {
        return TOKEN_TYPE;
    }

    @Override
    public boolean isAllowedAsActiveAuthMethodForUser(UserId userId) {
        // Short-circuits, so no card lookup happens when the method is not selectable.
        return selectableAsAuthMethod && isVisible(userId);
    }

    @Override
    public boolean isAllowedAsNextAuthMethod() {
        return selectableAsNextAuthMethod;
    }

    @Override
    public boolean isAllowedAsNewAuthMethod(UserId userId) {
        // Offered as new only when nothing card-related exists yet; for example, a user with just
        // a pending order is already visible and is not offered it again.
        return !isVisible(userId);
    }

    @Override
    public boolean isVisible(UserId userId) {
        // Each call performs a fresh lookup of the user's cards.
        MatrixCards matrixCards = service.get().get(userId);
        return matrixCards.getCurrentCard().isPresent()
                || matrixCards.getNextCard().isPresent()
                || matrixCards.getOrder().isPresent();
    }

    @Override
    public Optional<AddAuthMethodErrorCode> addToUser(UserId userId) {
        if (autoOrderOnAuthMethodAdd) {
            orderMatrixCards(userId);
        }
        // Always empty, so ordering never turns into an error code here.
        return Optional.empty();
    }

    @Override
    public void handleUserCreated(UserId userId) {
        if (autoOrderOnUserCreate) {
            orderMatrixCards(userId);
        }
    }

    private void orderMatrixCards(UserId userId) {
        // The order is recorded under the administrator's name.
        service.get().order(userId, administrator.getName());
    }

    // Equality is based on the token type only, which all instances share.
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof MatrixAuthenticationMethod other)) {
            return false;
        }
        return other.canEqual(this);
    }

    protected boolean canEqual(Object other) {
        return other instanceof MatrixAuthenticationMethod;
    }

    @Override
    public int hashCode() {
        // Depends only on the static token type, so every instance hashes alike, which is
        // consistent with equals.
        return 59 + (TOKEN_TYPE == null ? 43 : TOKEN_TYPE.hashCode());
    }
}
