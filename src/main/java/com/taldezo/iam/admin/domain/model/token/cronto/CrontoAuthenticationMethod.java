/*
 * Models the Cronto token as an authentication method whose presence for a user depends on whether
 * the handler finds an account for that user. That visibility gates both the active check,
 * together with the handler's selectable flag, and the new check, which is its negation. Adding
 * goes through the admin service: a failed account add returns an error code, otherwise an
 * activation code with default printing may be ordered, depending on a construction flag.
 */
package com.taldezo.iam.admin.domain.model.token.cronto;

import com.taldezo.iam.admin.api.domain.model.user.AuthenticationMethods;
import com.taldezo.iam.admin.application.service.token.cronto.CrontoAdminService;
import com.taldezo.iam.admin.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Builder
@AllArgsConstructor
public class CrontoAuthenticationMethod implements AuthenticationMethod {

    public static final TokenType TOKEN_TYPE = AuthenticationMethod.TokenType.tokenType("CRONTO");

    @Getter
    private final AuthenticationMethods.AuthenticationMethodId configuredId;

    /**
     * When true, addToUser orders an activation code right after a successful account add.
     */
    private final boolean autoOrderOnAuthMethodAdd;

    private final CrontoHandler crontoHandler;

    private final CrontoAdminService service;

    @Override
    public TokenType getTokenType() {
        return TOKEN_TYPE;
    }

    @Override
    public boolean isAllowedAsActiveAuthMethodForUser(UserId userId) {
        // The handler flag is checked first, so the account lookup runs only when it is true.
        return crontoHandler.isSelectableAsAuthMethod() && isVisible(userId);
    }

    @Override
    public boolean isAllowedAsNextAuthMethod() {
        return crontoHandler.isSelectableAsNextAuthMethod();
    }

    @Override
    public boolean isAllowedAsNewAuthMethod(UserId userId) {
        return !isVisible(userId);
    }

    @Override
    public Optional<AddAuthMethodErrorCode> addToUser(UserId userId) {
        // A false result ends the add before any activation code is ordered and is reported as the
        // single error code this class defines.
        if (!service.addCrontoAccount(userId)) {
            return Optional.of(AddCrontoErrorCode.NO_VASCO_LICENSE_AVAILABLE);
        }
        if (autoOrderOnAuthMethodAdd) {
            service.createActivationCodeWithDefaultPrinting(userId);
        }
        return Optional.empty();
    }

    @Override
    public void handleUserCreated(UserId userId) {
        // nothing to do when a user is created
    }

    @Override
    public boolean isVisible(UserId userId) {
        return crontoHandler.getAccountForUser(userId).isPresent();
    }

    // equality is defined by the (constant) token type only
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof CrontoAuthenticationMethod other)) {
            return false;
        }
        // Calling canEqual on the other object keeps equality symmetric if a subclass narrows
        // canEqual.
        return other.canEqual(this);
    }

    protected boolean canEqual(Object other) {
        return other instanceof CrontoAuthenticationMethod;
    }

    @Override
    public int hashCode() {
        // Depends only on the constant, so every instance hashes alike, consistent with equals
        // ignoring all fields.
        return 59 + (TOKEN_TYPE == null ? 43 : TOKEN_TYPE.hashCode());
    }

    public enum AddCrontoErrorCode implements AddAuthMethodErrorCode {
        NO_VASCO_LICENSE_AVAILABLE
    }

}
