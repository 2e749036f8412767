/*
 * Describes secret questions as an authentication method whose visibility per user comes from the
 * secret questions admin service. It is never active or offered as a next method. It is offered as
 * a new method exactly when it is not visible, so the two answers are always opposite for a given
 * user.
 */
package com.taldezo.iam.admin.domain.model.token.secretquestion;

import static com.taldezo.iam.admin.api.domain.model.user.AuthenticationMethods.AuthenticationMethodId.authMethodId;
import static com.taldezo.iam.admin.domain.model.authmethod.AuthenticationMethod.TokenType.tokenType;
import static java.util.Optional.empty;

import com.taldezo.iam.admin.api.domain.model.user.AuthenticationMethods.AuthenticationMethodId;
import com.taldezo.iam.admin.application.service.token.secretquestions.SecretQuestionsAdminService;
import com.taldezo.iam.admin.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.base.api.domain.model.user.UserId;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;

@AllArgsConstructor
@Builder
@EqualsAndHashCode(of = "TOKEN_TYPE")
public class SecretQuestionAuthenticationMethod implements AuthenticationMethod {

	public static final TokenType TOKEN_TYPE = tokenType("SECRET_QUESTIONS");

	private final SecretQuestionsAdminService secretQuestionsService;

	@Override
	public TokenType getTokenType() {
		return TOKEN_TYPE;
	}

	@Override
	public AuthenticationMethodId getConfiguredId() {
		// The id is built from the token type's own id rather than taken from configuration.
		return authMethodId(TOKEN_TYPE.getId());
	}

	@Override
	public boolean isAllowedAsActiveAuthMethodForUser(UserId userId) {
		return false;
	}

	@Override
	public boolean isAllowedAsNextAuthMethod() {
		return false;
	}

	@Override
	public boolean isAllowedAsNewAuthMethod(UserId userId) {
		// For example, a user with the feature disabled and no answers gets true here, while a
		// user with one stored answer gets false.
		return !isVisible(userId);
	}

	@Override
	public boolean isVisible(UserId userId) {
		// Visible if the feature is enabled for the user or at least one question is answered; the
		// answered questions are fetched only when the feature is disabled, because of the
		// short-circuit.
		return secretQuestionsService.isSecretQuestionsEnabled(userId.getValue()) ||
				!secretQuestionsService.getAnsweredQuestions(userId.getValue()).isEmpty();
	}

	@Override
	public Optional<AddAuthMethodErrorCode> addToUser(UserId userId) {
		return empty();
	}

	@Override
	public void handleUserCreated(UserId userId) {
		//secret question specific handling not needed
	}
}
