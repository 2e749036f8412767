/*
 * Answers questions about a user's secret questions and verifies submitted answers: it reads the
 * user's feature flag from the user store, queries stored questions through the repository's
 * fluent query, compares answers using the configured hash function and encoding setting, and
 * writes the changed question back. The answer-count and verification paths are gated by
 * FeatureDisabledException.checkTrue on the user's flag.
 */
package com.taldezo.iam.common.domain.service.secretquestions;

import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.application.configuration.secretquestion.GeneralSecretQuestionsSettings;
import com.taldezo.iam.common.domain.model.token.secretquestions.SecretQuestion;
import com.taldezo.iam.common.domain.model.token.secretquestions.SecretQuestionAnswer;
import com.taldezo.iam.common.domain.model.token.secretquestions.SecretQuestionsRepository;
import com.taldezo.iam.common.domain.service.exception.FeatureDisabledException;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;

import lombok.Builder;
import lombok.RequiredArgsConstructor;

/**
 * Holds no mutable state of its own; every call works only through the four injected
 * collaborators.
 */
@Builder
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class SecretQuestionsService {
    private final UserStore userStore;
    private final GeneralSecretQuestionsSettings secretQuestionsSettings;
    private final SecretQuestionsRepository secretQuestionsRepository;
    private final SigningLogger signingLogger;

    public boolean isSecretQuestionsEnabled(String userId) {
        Preconditions.checkNotNull(userId);

        // The store must return a PersistentUser. Any other type throws
        // ClassCastException.
        PersistentUser user = userStore.getByIdentity(userId);
        return user.isSecretQuestionsEnabled();
    }

    public boolean isProvisioningRequired(String userId) {
        // Short-circuits, so for a disabled user this returns false without calling
        // getNumberOfMissingAnswers and its enabled check; when enabled, the user is fetched a
        // second time inside that call.
        return isSecretQuestionsEnabled(userId)
                && getNumberOfMissingAnswers(userId) > 0;
    }

    /**
     * Removed questions and blocked answers are excluded, so a blocked answer counts as missing
     * when provisioning is computed.
     */
    private List<SecretQuestion> getQuestionsForChallengeInternal(String userId) {
        return secretQuestionsRepository.query()
                .forUser(userId)
                .withoutRemovedQuestions()
                .withoutBlockedAnswers()
                .getResults();
    }

    /**
     * Returns the number of answers that the user is missing.
     *
     * @param userId user id
     * @return number of missing answers
     */
    public int getNumberOfMissingAnswers(String userId) {
        Preconditions.checkNotNull(userId);
        checkSecretQuestionsEnabled(userId);

        int numberOfAnsweredQuestions = getQuestionsForChallengeInternal(userId).size();
        int numberOfMissingAnswers = secretQuestionsSettings.getRequiredNumberOfProvisionedAnswers()
                - numberOfAnsweredQuestions;
        // Clamped at zero: with 3 required and 5 answered the difference is -2, reported as 0.
        return Math.max(numberOfMissingAnswers, 0);
    }

    public boolean verifyAnswer(SecretQuestionAnswer answer) {
        Preconditions.checkNotNull(answer);
        Preconditions.checkNotNull(answer.getUserId());
        checkSecretQuestionsEnabled(answer.getUserId());

        // find the question for the given resource key
        Optional<SecretQuestion> secretQuestionOptional = secretQuestionsRepository.query()
                .forUser(answer.getUserId())
                .withQuestionResourceKey(answer.getQuestionResourceKey())
                .withoutBlockedAnswers()
                .withoutRemovedQuestions()
                .getResult();
        // An unknown, removed or blocked question returns false before any update, so no failed
        // attempt is recorded for it.
        if (secretQuestionOptional.isEmpty()) {
            signingLogger.log("could not verify answer for user \"%s\"", answer.getUserId());
            return false;
        }

        // compare answers
        SecretQuestion secretQuestion = secretQuestionOptional.get().touchLatestUsageDate();
        boolean isAnswerCorrect =
                secretQuestion.isAnsweredBy(answer,
                        secretQuestionsSettings.isCheckUsingLatin1Encoding(),
                        secretQuestionsSettings.getHashFunctionPlugin());
        if (isAnswerCorrect) {
            // On success the failed-attempt count resets, the success date is touched and the
            // stored hash is recomputed from the supplied answer with the configured hash
            // function.
            secretQuestion = secretQuestion.withoutFailedAttempts()
                    .touchSuccessfulUsageDate()
                    .updateAnswerHash(answer,
                            secretQuestionsSettings.getHashFunctionPlugin());
        } else {
            secretQuestion = secretQuestion.incrementFailedAttempts();
        }
        // Persisted on both paths, so the failed-attempt counter and dates survive; the log line
        // is written whatever the outcome.
        secretQuestionsRepository.update(answer.getUserId(), secretQuestion);

        signingLogger.log("verified answer for user \"%s\"", answer.getUserId());
        return isAnswerCorrect;
    }

    @VisibleForTesting
    boolean isForbiddenDuplicate(String userId, String newAnswer) {
        // When the setting allows duplicates, this returns false without querying the repository.
        if (!secretQuestionsSettings.areDuplicateAnswersForbidden()) {
            return false;
        }

        // Queries without the removed-question and blocked-answer filters used by the challenge
        // queries.
        List<SecretQuestion> existingSecretQuestions = secretQuestionsRepository.query()
                .forUser(userId).getResults();
        // Returns true on the first matching answer; an empty list yields false.
        for (SecretQuestion existingSecretQuestion : existingSecretQuestions) {
            if (existingSecretQuestion.isEqualAnswer(newAnswer,
                    secretQuestionsSettings.isCheckUsingLatin1Encoding(),
                    secretQuestionsSettings.getHashFunctionPlugin())) {
                return true;
            }
        }
        return false;
    }

    private void checkSecretQuestionsEnabled(String userId) {
        boolean enabled = isSecretQuestionsEnabled(userId);
        FeatureDisabledException.checkTrue(enabled, userId,
                "Secret Questions are not enabled for user '" + userId + "'");
    }
}
