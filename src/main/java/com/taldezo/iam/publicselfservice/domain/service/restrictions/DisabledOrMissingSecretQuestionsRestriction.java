/*
 * Blocks public self-service for an existing user whose secret questions are turned off, or who
 * has fewer non-removed questions than the settings require. An unknown user gets no violation
 * here, so that case is left to other restrictions. The principal and the repository come through
 * providers and are fetched again on each call. Both violations pass true as the flag that other
 * restrictions take from their config's feedback setting.
 */
package com.taldezo.iam.publicselfservice.domain.service.restrictions;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.common.domain.model.token.secretquestions.SecretQuestionsRepository;
import com.taldezo.iam.publicselfservice.api.domain.model.PublicSelfServiceRestriction;
import com.taldezo.iam.publicselfservice.application.configuration.restrictions.DisabledOrMissingSecretQuestionsRestrictionConfig;
import com.taldezo.iam.publicselfservice.domain.model.restrictions.DisabledOrMissingSecretQuestionsRestrictionSettings;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

@LogicForConfig(DisabledOrMissingSecretQuestionsRestrictionConfig.class)
public class DisabledOrMissingSecretQuestionsRestriction implements PublicSelfServiceRestriction {

	private final Provider<UserPrincipal> userPrincipal;
	private final DisabledOrMissingSecretQuestionsRestrictionSettings settings;
	private final Provider<SecretQuestionsRepository> repository;

	@Inject
	public DisabledOrMissingSecretQuestionsRestriction(
			Provider<UserPrincipal> userPrincipal,
			DisabledOrMissingSecretQuestionsRestrictionSettings settings,
			Provider<SecretQuestionsRepository> repository) {
		this.userPrincipal = userPrincipal;
		this.settings = settings;
		this.repository = repository;
	}

	@Override
	public Optional<RestrictionViolation> getViolation() {
		// Comes first so that user() and the repository query are reached only when a persistent
		// user exists.
		if (!userPrincipal.get().exists()) {
			return Optional.empty();
		}

		if (!userPrincipal.get().user().isSecretQuestionsEnabled()) {
			return restriction(NoSecretQuestionsRestrictionCode.SECRET_QUESTIONS_DISABLED);
		}

		// Example: with two required questions, one provisioned question gives
		// NOT_ENOUGH_SECRET_QUESTIONS, and two pass.
		if (numProvisionedQuestions() < settings.getNumRequiredQuestions()) {
			return restriction(NoSecretQuestionsRestrictionCode.NOT_ENOUGH_SECRET_QUESTIONS);
		}

		return Optional.empty();
	}

	private static Optional<RestrictionViolation> restriction(NoSecretQuestionsRestrictionCode code) {
		return Optional.of(new RestrictionViolation(code, true));
	}

	private int numProvisionedQuestions() {
		// Counts the principal's questions but leaves out those marked removed, so deleted
		// questions never count toward the required number.
		return repository.get().query()
				.forUser(userPrincipal.get().getName())
				.withoutRemovedQuestions()
				.getResults()
				.size();
	}

	public enum NoSecretQuestionsRestrictionCode implements ViolationCode {

		NOT_ENOUGH_SECRET_QUESTIONS,
		SECRET_QUESTIONS_DISABLED;
	}
}
