/*
 * Models certificate login as one authentication method, where a user counts as having it when the
 * certificate service returns at least one certificate for that user. That same check decides
 * visibility, is required (with a construction flag) for the active check, and is negated for the
 * new check. It is never offered as next method, adding does nothing and reports no error, and its
 * configured id is derived from the token type.
 */
package com.taldezo.iam.admin.domain.model.token.certificate;

import com.taldezo.iam.admin.api.domain.model.user.AuthenticationMethods;
import com.taldezo.iam.admin.application.service.certificate.CertificateService;
import com.taldezo.iam.admin.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.base.api.domain.model.user.UserId;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;

@Builder
@AllArgsConstructor
public class CertificateAuthenticationMethod implements AuthenticationMethod {

    /**
     * getConfiguredId builds its id from this constant's id, so the two always change together.
     */
    public static final TokenType TOKEN_TYPE = AuthenticationMethod.TokenType.tokenType("CERTIFICATE");

    private CertificateService service;

    private final boolean allowedAsActive;

    @Override
    public TokenType getTokenType() {
        return TOKEN_TYPE;
    }

    @Override
    public AuthenticationMethods.AuthenticationMethodId getConfiguredId() {
        // we assume that configured autMethodId == tokenType
        return AuthenticationMethods.AuthenticationMethodId.authMethodId(TOKEN_TYPE.getId());
    }

    @Override
    public boolean isAllowedAsActiveAuthMethodForUser(UserId userId) {
        // The flag is evaluated first, so when it is false the certificate service is not queried
        // at all.
        return allowedAsActive && targetUserHasCertificates(userId);
    }

    @Override
    public boolean isAllowedAsNextAuthMethod() {
        return false;
    }

    @Override
    public boolean isAllowedAsNewAuthMethod(UserId userId) {
        // Users who already have certificates see the method but are not offered it as a new one.
        return !isVisible(userId);
    }

    @Override
    public boolean isVisible(UserId userId) {
        return targetUserHasCertificates(userId);
    }

    @Override
    public Optional<AddAuthMethodErrorCode> addToUser(UserId userId) {
        return Optional.empty();
    }

    @Override
    public void handleUserCreated(UserId userId) {
        // tokens of this type cannot be added explicitly
    }

    private boolean targetUserHasCertificates(UserId userId) {
        // Each call queries the service afresh; no result is cached between the visibility, new
        // and active checks.
        return !service.getAll(userId).isEmpty();
    }

    // equality is defined by the (constant) token type only
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof CertificateAuthenticationMethod other)) {
            return false;
        }
        return other.canEqual(this);
    }

    protected boolean canEqual(Object other) {
        return other instanceof CertificateAuthenticationMethod;
    }

    @Override
    public int hashCode() {
        // The fields play no part, matching equals, so every instance yields the same hash.
        return 59 + (TOKEN_TYPE == null ? 43 : TOKEN_TYPE.hashCode());
    }

}
