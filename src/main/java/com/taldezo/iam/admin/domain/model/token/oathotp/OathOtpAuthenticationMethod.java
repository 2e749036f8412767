/*
 * Adapts OATH OTP tokens to the AuthenticationMethod contract by combining settings read from the
 * token controller with per-user checks and actions delegated to the admin token service.
 * Visibility of the method for a user comes from the service reporting that user as available for
 * administration. Adding the method or reacting to a new user creates a token first. An activation
 * letter is ordered after that only when the controller enables automatic credential ordering.
 */
package com.taldezo.iam.admin.domain.model.token.oathotp;

import com.taldezo.iam.admin.api.domain.model.user.AuthenticationMethods;
import com.taldezo.iam.admin.application.configuration.oathotp.OathOtpTokenController;
import com.taldezo.iam.admin.application.service.token.oathotp.AdminOathOtpTokenServiceImpl;
import com.taldezo.iam.admin.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.base.api.domain.model.user.UserId;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import java.util.Optional;

@Builder
@AllArgsConstructor
@EqualsAndHashCode
public class OathOtpAuthenticationMethod implements AuthenticationMethod {

    @EqualsAndHashCode.Include
    public static final TokenType TOKEN_TYPE = AuthenticationMethod.TokenType.tokenType("OATH_OTP");
    /**
     * Both instance fields are excluded from equals and hashCode.
     */
    @Getter
    @EqualsAndHashCode.Exclude
    private final OathOtpTokenController tokenController;
    @EqualsAndHashCode.Exclude
    private final AdminOathOtpTokenServiceImpl service;

    @Override
    public TokenType getTokenType() {
        return TOKEN_TYPE;
    }

    @Override
    public boolean isAllowedAsActiveAuthMethodForUser(UserId userId) {
        // Both conditions must hold: the configured setting must allow the method, and the service
        // must report the user as available for administration.
        return tokenController.getOathOtpSettings().isSelectableAsAuthMethod()
            && isVisible(userId);
    }

    @Override
    public boolean isAllowedAsNextAuthMethod() {
        return tokenController.getOathOtpSettings().isSelectableAsNextAuthMethod();
    }

    @Override
    public boolean isAllowedAsNewAuthMethod(UserId userId) {
        // This is the inverse of isVisible, so the method is offered as new only while the user is
        // not yet available for administration.
        return ! isVisible(userId);
    }

    @Override
    public Optional<AddAuthMethodErrorCode> addToUser(UserId userId) {
        // Always returns an empty error; the token is created before any activation letter is
        // ordered.
        service.createToken(userId);
        if (tokenController.isAutoOrderCredential()) {
            service.orderActivationLetter(userId);
        }
        return Optional.empty();
    }

    @Override
    public void handleUserCreated(UserId userId) {
        // Unlike addToUser, a new user gets a token only when auto-ordering for new users is
        // enabled, and the letter order follows the same credential setting.
        if (tokenController.isAutoOrderForNewUsers()) {
            service.createToken(userId);
            if (tokenController.isAutoOrderCredential()) {
                service.orderActivationLetter(userId);
            }
        }
    }

    @Override
    public boolean isVisible(UserId userId) {
        return service.isAvailableForAdministration(userId);
    }

    @Override
    public AuthenticationMethods.AuthenticationMethodId getConfiguredId() {
        return tokenController.getConfiguredId();
    }

}
