/*
 * Describes password as an authentication method for admin user management, with a fixed token
 * type, a configured id and two flags supplied through the builder or constructor. It can be
 * active for a user only when its flag allows it, it is never offered as a next or new method, it
 * is always visible, and adding it to a user reports no error. When a user is created, it can
 * order a password through the password admin service.
 */
package com.taldezo.iam.admin.domain.model.token.password;

import static com.taldezo.iam.admin.domain.model.authmethod.AuthenticationMethod.TokenType.tokenType;
import static java.util.Optional.empty;

import com.taldezo.iam.admin.api.domain.model.user.AuthenticationMethods.AuthenticationMethodId;
import com.taldezo.iam.admin.application.service.token.password.PasswordAdminService;
import com.taldezo.iam.admin.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.base.api.domain.model.user.UserId;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@AllArgsConstructor
@Builder
@EqualsAndHashCode(of = "TOKEN_TYPE")
public class PasswordAuthenticationMethod implements AuthenticationMethod {

	public static final TokenType TOKEN_TYPE = tokenType("PASSWORD");

	@Getter
	private final AuthenticationMethodId configuredId;
	private final boolean allowedAsActiveAuthMethod;
	private final boolean autoOrderOnUserCreate;
	private final PasswordAdminService passwordService;

	@Override
	public TokenType getTokenType() {
		return TOKEN_TYPE;
	}

	@Override
	public boolean isAllowedAsActiveAuthMethodForUser(UserId userId) {
		return allowedAsActiveAuthMethod;
	}

	@Override
	public boolean isAllowedAsNextAuthMethod() {
		return false;
	}

	@Override
	public boolean isAllowedAsNewAuthMethod(UserId userId) {
		return false;
	}

	@Override
	public boolean isVisible(UserId userId) {
		return true;
	}

	@Override
	public Optional<AddAuthMethodErrorCode> addToUser(UserId userId) {
		return empty();
	}

	@Override
	public void handleUserCreated(UserId userId) {
		// The password is ordered only when auto-ordering is configured; otherwise user creation
		// leaves this method untouched.
		if (autoOrderOnUserCreate) {
			passwordService.orderPassword(userId);
		}
	}
}
