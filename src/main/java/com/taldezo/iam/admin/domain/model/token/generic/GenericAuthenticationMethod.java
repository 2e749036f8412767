/*
 * Combines configured flags for one token type with the user's current state to decide whether the
 * authentication method may be active, newly added or shown. Every user-dependent check goes
 * through hasAuthMethodOrTokensOrOrders, which gathers the user's tokens, activation letter order
 * and stored authentication methods. Activation letters are ordered automatically when the method
 * is added or the user is created, if the matching flag is set.
 */
package com.taldezo.iam.admin.domain.model.token.generic;

import com.taldezo.iam.admin.api.domain.model.token.generic.ActivationLetterOrderStatus;
import com.taldezo.iam.admin.api.domain.model.token.generic.GenericToken;
import com.taldezo.iam.admin.api.domain.model.user.AuthenticationMethods;
import com.taldezo.iam.admin.api.domain.service.user.ManagedUserRepository;
import com.taldezo.iam.admin.application.service.token.generic.GenericTokenService;
import com.taldezo.iam.admin.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.admin.infrastructure.factory.TokenServiceFactory;
import com.taldezo.iam.base.api.domain.model.user.UserId;

import jakarta.inject.Provider;

import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.experimental.FieldDefaults;

@Builder
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class GenericAuthenticationMethod implements AuthenticationMethod {

    TokenType tokenType;
    Provider<TokenServiceFactory> tokenServiceFactory;
    ManagedUserRepository userRepository;
    boolean allowedAsActive;
    boolean allowedAsNew;
    boolean allowedForMigration;
    final boolean autoOrderOnAuthMethodAdd;
    final boolean autoOrderOnUserCreate;
    final boolean hasGenericUi;

    @Override
    public TokenType getTokenType() {
        return tokenType;
    }

    @Override
    public AuthenticationMethods.AuthenticationMethodId getConfiguredId() {
        return AuthenticationMethods.AuthenticationMethodId.authMethodId(tokenType.getId());
    }

    @Override
    public boolean isAllowedAsActiveAuthMethodForUser(final UserId userId) {
        // The flag is checked first, so when allowedAsActive is false no token service or
        // repository lookup happens.
        return allowedAsActive && hasAuthMethodOrTokensOrOrders(userId);
    }

    @Override
    public boolean isAllowedAsNextAuthMethod() {
        // Depends only on allowedForMigration, with no per-user lookup.
        return allowedForMigration;
    }

    @Override
    public boolean isAllowedAsNewAuthMethod(final UserId userId) {
        // The inverse of the active check: a user with even one existing token or a pending letter
        // order gets false here.
        return allowedAsNew && !hasAuthMethodOrTokensOrOrders(userId);
    }

    @Override
    public boolean isVisible(final UserId userId) {
        return hasGenericUi && hasAuthMethodOrTokensOrOrders(userId);
    }

    private boolean hasAuthMethodOrTokensOrOrders(final UserId userId) {
        // Each tokenService() call resolves the service again through the provider, so this method
        // performs two factory lookups per check.
        final List<GenericToken> tokens = tokenService().getTokens(userId);
        final ActivationLetterOrderStatus order = tokenService().getActivationLetterOrderStatus(userId);
        final AuthenticationMethods userAuthMethods = userRepository.getById(userId).getAuthenticationMethods();
        // True if any one of the three holds: an active method with this configured id, any token,
        // or an ordered activation letter.
        return userAuthMethods.hasActiveAuthMethod(getConfiguredId()) || !tokens.isEmpty() || order.isOrdered();
    }

    /**
     * Orders a new activation letter if auto-order on adding the authentication method is set.
     * Always returns empty, as no errors are checked on adding the authentication method.
     */
    @Override
    public Optional<AddAuthMethodErrorCode> addToUser(final UserId userId) {
        if (autoOrderOnAuthMethodAdd) {
            tokenService().orderNewActivationLetter(userId);
        }
        return Optional.empty();
    }

    @Override
    public void handleUserCreated(final UserId userId) {
        if (autoOrderOnUserCreate) {
            tokenService().orderNewActivationLetter(userId);
        }
    }

    @Override
    public boolean isGeneric() {
        return true;
    }

    private GenericTokenService tokenService() {
        // The service is chosen by this method's token type on every call and is not cached.
        return tokenServiceFactory.get().getServiceForType(getTokenType());
    }
}
