/*
 * Stores each secret question of a user as its own SECRETQUESTION token in the TokenDataProvider
 * taken from the settings, and rebuilds SecretQuestion values from those tokens on read. persist
 * creates and assigns a new token, update rewrites the single token whose key matches, and delete
 * finds the question through a query and then removes its token. Queries load every
 * secret-question token of one user, convert them, apply the collected filters in turn and sort by
 * key. Blocked and valid flags are not stored; they are recomputed from the settings on every
 * read.
 */
package com.taldezo.iam.common.domain.model.token.secretquestions;

import static com.taldezo.iam.base.api.domain.model.user.UserId.userId;

import com.taldezo.iam.base.api.domain.model.store.exception.StoreFailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.application.configuration.secretquestion.GeneralSecretQuestionsSettings;
import com.taldezo.iam.core.misc.persistency.store.UserStoreExceptionTranslator;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.token.KnownTokenTypes;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Repository to store, update, delete, get, remove Secret Question Tokens.
 * <p>
 *     If you have to modify or query some Secret Questions, you <i>must</i> use methods provided by this class in order to
 *     correctly extract the questions from the corresponding token.
 * </p>
 */
public class SecretQuestionsRepository {

	/**
	 * Supplies the configured question keys, used for isValid, and the allowed attempt count, used
	 * for isBlocked.
	 */
	private final GeneralSecretQuestionsSettings settings;
	private final TokenDataProvider tokenDataProvider;

	@Inject
	public SecretQuestionsRepository(GeneralSecretQuestionsSettings settings) {
		Preconditions.checkNotNull(settings);
		this.settings = settings;
		// Read once here, so every method uses the same provider instance.
		this.tokenDataProvider = settings.getTokenDataProvider();
	}

	/**
	 * Creates a new token on every call without checking for an existing one with the same key; if
	 * two tokens then share a key, update and delete fail with IllegalStateException.
	 */
	public void persist(String userId, String assigningUser, SecretQuestion secretQuestion) {
		Preconditions.checkNotNull(userId);
		Preconditions.checkNotNull(assigningUser);
		Preconditions.checkNotNull(secretQuestion);

		TokenBean tokenBean = createToken(userId(userId));
		tokenBean.assign(userId, assigningUser);

		// The inner call wraps the new bean, and the outer call copies the question's fields onto
		// it; getDelegate then hands that bean to updateToken.
		SecretQuestionToken token = toSecretQuestionToken(secretQuestion, toSecretQuestionToken(tokenBean));
		try {
			tokenDataProvider.updateToken(token.getDelegate());
		} catch (PersisterException e) {
			throw UserStoreExceptionTranslator.toRuntimeException(e, userId(userId));
		}
	}

	public void update(String userId, SecretQuestion secretQuestion) {
		Preconditions.checkNotNull(userId);
		Preconditions.checkNotNull(secretQuestion);

		// Key match here ignores case, and more than one match raises IllegalStateException.
		Optional<TokenBean> tokenBean = getTokenBean(userId, secretQuestion);
		// If no token matches, nothing is written and no error is raised.
		if (tokenBean.isPresent()) {
			SecretQuestionToken token = toSecretQuestionToken(secretQuestion, toSecretQuestionToken(tokenBean.get()));
			try {
				tokenDataProvider.updateToken(token.getDelegate());
			} catch (PersisterException e) {
				throw UserStoreExceptionTranslator.toRuntimeException(e, userId(userId));
			}
		}
	}

	/**
	 * Deletes the token with the given question resource key or return {@code false}.
	 */
	public boolean delete(String userId, String questionResourceKey) {
		// This lookup compares keys case-sensitively, while deleteToken repeats it ignoring case.
		// A blank key leaves no key filter, so getResult throws IllegalArgumentException.
		Optional<SecretQuestion> secretQuestion = query()
				.forUser(userId)
				.withQuestionResourceKey(questionResourceKey)
				.getResult();

		if (secretQuestion.isPresent()) {
			return deleteToken(userId, secretQuestion.get());
		} else {
			return false;
		}
	}

	/**
	 * Each call returns a fresh query, so filters never carry over between lookups.
	 */
	public SecretQuestionsQuery query() {
		return new SecretQuestionsQuery();
	}

	/**
	 * Non-static, so results can use the outer toSecretQuestion and the outer settings.
	 */
	public class SecretQuestionsQuery {

		/**
		 * Every predicate must pass; they are applied one after another in getResults.
		 */
		private final List<Predicate<SecretQuestion>> predicates = new ArrayList<>();
		private String userId;
		private boolean isQuestionKeyAvailable;

		public SecretQuestionsQuery withoutRemovedQuestions() {
			predicates.add(SecretQuestion::isValid);
			return this;
		}

		public SecretQuestionsQuery withoutBlockedAnswers() {
			predicates.add(secretQuestion -> !secretQuestion.isBlocked());
			return this;
		}

		/**
		 * Only the first call that gives a non-blank key takes effect; later calls are ignored.
		 * With ("a", " ", "b"), questions keyed "a" or "b" match. If every key is blank, no filter
		 * is added and getResults returns all questions.
		 */
		public SecretQuestionsQuery withQuestionResourceKey(String... questionResourceKeys) {
			if (!isQuestionKeyAvailable) {
				Predicate<SecretQuestion> resourceKeyPredicate = q -> false;
				for (String questionResourceKey : questionResourceKeys) {
					if (StringUtils.isNotBlank(questionResourceKey)) {
						// Never null on the question side, because toSecretQuestion substitutes ""
						// for a missing key.
						resourceKeyPredicate = resourceKeyPredicate.or(question -> question.getQuestionResourceKey().equals(questionResourceKey));
						isQuestionKeyAvailable = true;
					}
				}

				if (isQuestionKeyAvailable) {
					predicates.add(resourceKeyPredicate);
				}
			}
			return this;
		}

		public SecretQuestionsQuery forUser(String forUserId) {
			Preconditions.checkNotNull(forUserId);
			this.userId = forUserId;
			return this;
		}

		/**
		 * forUser must have been called first.
		 */
		public List<SecretQuestion> getResults() {
			Objects.requireNonNull(userId, "Cannot get Secret Questions because there is no user defined.");

			List<SecretQuestionToken> tokens = getSecretQuestionTokensForUser(this.userId);
			List<SecretQuestion> questions = tokens.stream()
					.map(SecretQuestionsRepository.this::toSecretQuestion)
					.collect(Collectors.toList());

			for (Predicate<SecretQuestion> predicate : predicates) {
				questions = questions.stream().filter(predicate).collect(Collectors.toList());
			}

			// Sorting by key is safe because keys are never null after conversion.
			return questions.stream().sorted(Comparator.comparing(SecretQuestion::getQuestionResourceKey)).collect(Collectors.toList());
		}

		public Optional<SecretQuestion> getResult() {
			Preconditions.checkArgument(isQuestionKeyAvailable, "Cannot get a specific Secret Question because there is no question resource key defined.");

			List<SecretQuestion> secretQuestions = getResults();

			// Two results can come from several requested keys or from duplicate tokens for one
			// key.
			Preconditions.checkState(secretQuestions.size() <= 1, "There is more than one result. Maybe you tried to get more than one question resource key in this query " +
					"or the user '" + this.userId + "' has more than one Secret Question with the same key.");

			if (secretQuestions.isEmpty()) {
				return Optional.empty();
			} else {
				return Optional.of(secretQuestions.getFirst());
			}
		}

	}



	private TokenBean createToken(UserId userId) {
		try {
			return tokenDataProvider.createNewToken(KnownTokenTypes.SECRETQUESTION.getId());
		} catch (PersisterException e) {
			throw UserStoreExceptionTranslator.toRuntimeException(e, userId);
		}
	}

	/**
	 * A persister failure yields false, but getTokenBean can still throw StoreFailureException or
	 * IllegalStateException.
	 */
	private boolean deleteToken(String userId, SecretQuestion secretQuestion) {
		Optional<TokenBean> tokenBean = getTokenBean(userId, secretQuestion);

		if (tokenBean.isPresent()) {
			try {
				tokenDataProvider.removeToken(tokenBean.get());
				return true;
			} catch (PersisterException e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Type and user are filtered by the provider, and the optional predicates are then applied in
	 * memory; with no predicates, every token of the user is returned.
	 */
	private List<TokenBean> getSecretQuestionTokenBeansForUser(String userId, Predicate<TokenBean>... predicates) {
		TokenDataProvider.TokenFilter filter = new TokenDataProvider.TokenFilter();
		filter = filter.filterType(KnownTokenTypes.SECRETQUESTION.getId()).filterSingleUser(userId);

		List<TokenBean> tokenBeans;
		try {
			tokenBeans = tokenDataProvider.get(filter);
		} catch (PersisterException e) {
			// Read failures are wrapped directly rather than translated per user as writes are.
			throw new StoreFailureException(e);
		}
		for(Predicate<TokenBean> predicate: predicates) {
			tokenBeans = tokenBeans.stream().filter(predicate).collect(Collectors.toList());
		}
		return tokenBeans;
	}

	private List<SecretQuestionToken> getSecretQuestionTokensForUser(String userId) {
		List<TokenBean> tokenBeans = getSecretQuestionTokenBeansForUser(userId);
		return toSecretQuestionTokens(tokenBeans);
	}

	/**
	 * Tokens without a stored key never match.
	 */
	private Optional<TokenBean> getTokenBean(String userId, SecretQuestion secretQuestion) {
		List<TokenBean> tokenBeans = getSecretQuestionTokenBeansForUser(userId, tokenBean -> {
			Optional<String> tokenQuestionResourceKey = toSecretQuestionToken(tokenBean).getQuestionResourceKey();
			if (tokenQuestionResourceKey.isPresent()) {
				return tokenQuestionResourceKey.get().equalsIgnoreCase(secretQuestion.getQuestionResourceKey());
			}
			return false;
		});


		if (tokenBeans.size() > 1) {
			throw new IllegalStateException("The secret question for user '" + userId + "' with resource key '" + secretQuestion.getQuestionResourceKey()
					+ "' does not have a unique token.");
		} else if (tokenBeans.isEmpty()) {
			return Optional.empty();
		} else {
			return Optional.of(tokenBeans.getFirst());
		}
	}

	private SecretQuestion toSecretQuestion(SecretQuestionToken token) {
		// A token without a key becomes "", which counts as valid only if the settings list "".
		String questionResourceKey = token.getQuestionResourceKey().orElse("");
		// A missing normalization defaults to TRIM_CASEINSENSITIVE. isBlocked uses >=, so with 3
		// allowed attempts, 3 failures block the answer and 2 do not.
		SecretQuestion.SecretQuestionBuilder secretQuestionBuilder = SecretQuestion.builder()
                .questionResourceKey(questionResourceKey)
                .isValid(settings.getQuestionResourceKeys().contains(questionResourceKey))
                .answer(token.getAnswer())
                .creationDate(token.getGenerationDate())
                .numberOfFailedAttempts(token.getNumberOfFailedAttempts())
                .normalization(token.getNormalization().orElse(SecretQuestionsNormalization.TRIM_CASEINSENSITIVE))
                .latestSuccessfulUsageDate(token.getLatestSuccessfulUsageDate().orElse(null))
                .latestUsageDate(token.getLatestUsageDate())
                .isBlocked(token.getNumberOfFailedAttempts() >= settings.getAllowedNumberOfAttempts());
		return secretQuestionBuilder.build();
	}


	@VisibleForTesting
	SecretQuestionToken toSecretQuestionToken(SecretQuestion secretQuestion, SecretQuestionToken token) {
		token.setQuestionResourceKey(secretQuestion.getQuestionResourceKey());
		token.setAnswer(secretQuestion.getAnswer());
		token.setGenerationDate(secretQuestion.getCreationDate());
		token.setNumberOfFailedAttempts(secretQuestion.getNumberOfFailedAttempts());
		token.setNormalization(secretQuestion.getNormalization());

		if(secretQuestion.getLatestSuccessfulUsageDate().isPresent()) {
			token.setLatestSuccessfulUsageDate(secretQuestion.getLatestSuccessfulUsageDate().get());
		}

		if(secretQuestion.getLatestUsageDate().isPresent()) {
			token.setLatestUsageDate(secretQuestion.getLatestUsageDate().get());
		}
		return token;
	}

	private List<SecretQuestionToken> toSecretQuestionTokens(List<TokenBean> tokenBeans) {
		return tokenBeans.stream().map(this::toSecretQuestionToken).collect(Collectors.toList());
	}

	private SecretQuestionToken toSecretQuestionToken(TokenBean bean) {
		return new SecretQuestionToken(bean);
	}
}
