package com.taldezo.iam.admin.domain.model.authmethod;

import com.taldezo.iam.admin.api.domain.model.user.AuthenticationMethods;
import com.taldezo.iam.base.api.domain.model.user.UserId;

import java.util.Optional;

import lombok.Value;

/**
 * Authentication method representation, which defines how a user may authenticate and whether
 * it may be added to a user.
 */
public interface AuthenticationMethod {

    TokenType getTokenType();

    AuthenticationMethods.AuthenticationMethodId getConfiguredId();

    boolean isAllowedAsActiveAuthMethodForUser(UserId userId);

    boolean isAllowedAsNextAuthMethod();

    boolean isAllowedAsNewAuthMethod(UserId userId);

    boolean isVisible(UserId userId);

    /**
     * A present value carries the reason the method could not be added.
     */
    Optional<AddAuthMethodErrorCode> addToUser(UserId userId);

    void handleUserCreated(UserId userId);

    /**
     * Any enum satisfies this interface, since every enum already provides name().
     */
    interface AddAuthMethodErrorCode {
        String name();
    }

    enum GenericAddAuthMethodErrorCodes implements AddAuthMethodErrorCode {
        NO_SUCH_AUTH_METHOD
    }

    /**
     * Identifies the type of token behind an authentication method.
     */
    @Value
    class TokenType {
        /**
         * Value semantics: two token types with the same id are equal.
         */
        String id;

        public static TokenType tokenType(String id) {
            return new TokenType(id);
        }
    }

    /**
     * Implementations that do not override these defaults answer false.
     */
    default boolean allowMigrationToSameToken() {
        return false;
    }

    default boolean isGeneric() {
        return false;
    }
}
