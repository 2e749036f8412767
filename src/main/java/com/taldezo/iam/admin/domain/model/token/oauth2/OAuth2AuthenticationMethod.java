/*
 * Presents OAuth 2.0 tokens as an authentication method that can be shown but never selected or
 * added. All three allowed checks return false, and adding the method or handling a created user
 * does nothing. Visibility is the only per-user decision. It is made from the admin service's
 * token count for the user and the consent flag in the settings record, which also supplies the
 * configured id.
 */
package com.taldezo.iam.admin.domain.model.token.oauth2;

import com.taldezo.iam.admin.api.domain.model.user.AuthenticationMethods;
import com.taldezo.iam.admin.application.service.user.OAuth2AdminService;
import com.taldezo.iam.admin.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.base.api.domain.model.user.UserId;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;

import java.util.Optional;

@Builder
@AllArgsConstructor
@EqualsAndHashCode
public class OAuth2AuthenticationMethod implements AuthenticationMethod {

    @EqualsAndHashCode.Include
    public static final TokenType TOKEN_TYPE = AuthenticationMethod.TokenType.tokenType("OAUTH2");
    @EqualsAndHashCode.Exclude
    private final OAuth2AdminService service;
    @EqualsAndHashCode.Exclude
    private final OAuth2TokenControllerSettings settings;

    @Override
    public TokenType getTokenType() {
        return TOKEN_TYPE;
    }

    @Override
    public AuthenticationMethods.AuthenticationMethodId getConfiguredId() {
        return settings.id();
    }

    @Override
    public boolean isAllowedAsActiveAuthMethodForUser(UserId userId) {
        // OAuth 2.0 cannot be selected as active authentication method.
        return false;
    }

    @Override
    public boolean isAllowedAsNextAuthMethod() {
        // OAuth 2.0 cannot be selected as next authentication method.
        return false;
    }

    @Override
    public boolean isAllowedAsNewAuthMethod(UserId userId) {
        // OAuth 2.0 cannot be added as new authentication method.
        return false;
    }

    @Override
    public boolean isVisible(UserId userId) {
        // The method is visible if the user holds at least one OAuth 2.0 token, or for every user
        // when consent is enabled; for example, zero tokens with consent disabled hides it.
        return service.getNumberOfOAuth2Tokens(userId) > 0 || settings.hasConsentEnabled();
    }

    @Override
    public Optional<AddAuthMethodErrorCode> addToUser(UserId userId) {
        // Reports success with an empty error without doing anything, since
        // isAllowedAsNewAuthMethod always returns false.
        return Optional.empty();
    }

    @Override
    public void handleUserCreated(UserId userId) {
        // Nothing to be done
    }

}
