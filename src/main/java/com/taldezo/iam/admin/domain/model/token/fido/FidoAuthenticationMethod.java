/*
 * Exposes FIDO credentials as an authentication method: a user has it when the credential
 * repository finds at least one credential, and a failed lookup is logged and treated as none. Two
 * construction flags decide whether it may be the next method and, given a credential, the active
 * one. It is never offered as a new method, adding is a no-op that reports no error, and user
 * creation needs no action.
 */
package com.taldezo.iam.admin.domain.model.token.fido;

import com.taldezo.iam.admin.api.domain.model.user.AuthenticationMethods;
import com.taldezo.iam.admin.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.factor.domain.model.fido.FidoUserCredentialRepository;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

@Builder
@AllArgsConstructor
public final class FidoAuthenticationMethod implements AuthenticationMethod {

    private static final ELogger LOG = ELoggerFactory.getLogger(FidoAuthenticationMethod.class);

    public static final String AUTH_METHOD_ID = "FIDO";
    /**
     * Built from AUTH_METHOD_ID, so the public string and the token type id stay in step.
     */
    private static final TokenType TOKEN_TYPE = AuthenticationMethod.TokenType.tokenType(AUTH_METHOD_ID);

    /**
     * Lombok's NonNull makes the constructor and builder throw when no repository is given.
     */
    @NonNull
    private final FidoUserCredentialRepository repository;
    private final boolean selectableAsNextAuthMethod;
    private final boolean selectableAsActiveAuthMethod;
    @Getter
    private final AuthenticationMethods.AuthenticationMethodId configuredId;

    @Override
    public TokenType getTokenType() {
        return TOKEN_TYPE;
    }

    @Override
    public boolean isAllowedAsActiveAuthMethodForUser(UserId userId) {
        // The flag short-circuits, so the repository is only queried when the method is selectable
        // as active.
        return selectableAsActiveAuthMethod && isVisible(userId);
    }

    @Override
    public boolean isAllowedAsNextAuthMethod() {
        return selectableAsNextAuthMethod;
    }

    @Override
    public boolean isAllowedAsNewAuthMethod(UserId userId) {
        return false;
    }

    @Override
    public boolean isVisible(UserId userId) {
        return hasAtLeastOneFidoCredential(userId);
    }

    private boolean hasAtLeastOneFidoCredential(UserId userId) {
        try {
            return !repository.findBy(userId).isEmpty();
        } catch (RuntimeException runtimeException) {
            LOG.warn(LogTypes.SERVER_INFO_SYS,
                    String.format("Exception while determining whether user '%s' has any FIDO credentials", userId),
                    runtimeException);
            // treat a failed lookup as having no FIDO credentials
            return false;
        }
    }

    @Override
    public Optional<AddAuthMethodErrorCode> addToUser(UserId userId) {
        // Not supported
        return Optional.empty();
    }

    @Override
    public void handleUserCreated(UserId userId) {
        // token type cannot be explicitly added to a new user
    }
}
