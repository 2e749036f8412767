/*
 * Serves secret-question login for a user: it lists the configured questions, builds challenges
 * from the user's stored answers, verifies submitted answers and stores new ones. Most public
 * operations first ask the common service whether the feature is enabled for the user and throw
 * FeatureDisabledException if not. getAvailableQuestions, getImpersonalChallenge, status and the
 * three pass-through queries skip that check. Challenge questions come from a repository query
 * that drops removed questions and blocked answers, then go through a shuffle and a trim to the
 * configured size. Writes are validated, hashed into a SecretQuestion, replace any earlier answer,
 * and are recorded through the signing logger.
 */
package com.taldezo.iam.authentication.domain.service.secretquestions;

import com.taldezo.iam.authentication.domain.model.secretquestions.SecretQuestionStatus;
import com.taldezo.iam.authentication.domain.model.secretquestions.SecretQuestionStatusList;
import com.taldezo.iam.authentication.domain.model.secretquestions.SecretQuestionsProvision;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.application.configuration.secretquestion.GeneralSecretQuestionsSettings;
import com.taldezo.iam.common.domain.model.token.secretquestions.SecretQuestion;
import com.taldezo.iam.common.domain.model.token.secretquestions.SecretQuestionAnswer;
import com.taldezo.iam.common.domain.model.token.secretquestions.SecretQuestionsRepository;
import com.taldezo.iam.common.domain.service.exception.FeatureDisabledException;
import com.taldezo.iam.common.domain.service.secretquestions.SecretQuestionsService;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.inject.Inject;

import lombok.Builder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.stream.Collectors;

public class SecretQuestionsLoginService {
    /**
     * Used only by register, to debug-log rejected answer sets; audit entries go through
     * signingLogger.
     */
    private static final ELogger LOGGER = ELoggerFactory.getLogger(SecretQuestionsLoginService.class);

    /**
     * Answers whether the feature is enabled, counts missing answers and verifies single answers;
     * verifyChallengeAnswers relies on it for each answer it checks.
     */
    private final SecretQuestionsService commonService;
    private final SecretQuestionHashService hashService;
    private final GeneralSecretQuestionsSettings secretQuestionsSettings;
    private final SecretQuestionsRepository secretQuestionsRepository;
    private final SecretQuestionAnswerValidator secretQuestionAnswerValidator;

    private final SigningLogger signingLogger;

    /**
     * Keeps every collaborator exactly as injected; unlike the builder constructor, it builds
     * nothing itself.
     */
    @Inject
    public SecretQuestionsLoginService(
            SecretQuestionsService commonService,
            SecretQuestionHashService hashService,
            GeneralSecretQuestionsSettings generalSecretQuestionsSettings,
            SecretQuestionsRepository secretQuestionsRepository,
            SecretQuestionAnswerValidator secretQuestionAnswerValidator,
            SigningLogger signingLogger) {
        this.commonService = commonService;
        this.hashService = hashService;

        this.secretQuestionsSettings = generalSecretQuestionsSettings;
        this.secretQuestionsRepository = secretQuestionsRepository;
        this.secretQuestionAnswerValidator = secretQuestionAnswerValidator;
        this.signingLogger = signingLogger;
    }

    /**
     * Creates the service; if no common service is given, one is built from the given user store, settings,
     * repository and logger.
     */
    @Builder
    public SecretQuestionsLoginService(Optional<SecretQuestionsService> commonService,
            GeneralSecretQuestionsSettings secretQuestionsSettings, SecretQuestionsRepository secretQuestionsRepository,
            UserStore userStore, SecretQuestionAnswerValidator secretQuestionAnswerValidator, SigningLogger logger,
            SecretQuestionHashService hashService) {
        this.hashService = hashService;
        // A null Optional and an empty one both lead to building a common service from the same
        // settings, repository and logger passed here.
        if (commonService != null && commonService.isPresent()) {
            this.commonService = commonService.get();
        } else {
            this.commonService = SecretQuestionsService.builder().userStore(userStore)
                    .secretQuestionsSettings(secretQuestionsSettings)
                    .secretQuestionsRepository(secretQuestionsRepository).signingLogger(logger).build();
        }
        this.secretQuestionsSettings = secretQuestionsSettings;
        this.secretQuestionsRepository = secretQuestionsRepository;
        this.secretQuestionAnswerValidator = secretQuestionAnswerValidator;
        // The builder's logger parameter becomes the signing logger both here and in a common
        // service built above.
        this.signingLogger = logger;
    }

    /**
     * Returns the available secret questions as resource keys. The order is shuffled.
     *
     * @return all available secret question IDs
     */
    public List<String> getAvailableQuestions() {
        // Shuffling works on a fresh copy, so the settings' own list keeps its configured order
        // and each call may return a different order.
        List<String> questions = new ArrayList<>(secretQuestionsSettings.getQuestionResourceKeys());
        Collections.shuffle(questions);
        return questions;
    }

    /**
     * Returns the configured keys that have no active answer. Example: keys A, B, C, D, with A
     * answered and B's answer blocked, give C, D and B in random order, because the blocked answer
     * is filtered out of the internal query.
     */
    public List<String> getQuestionsToBeAnswered(String userId) {
        Preconditions.checkNotNull(userId);
        checkSecretQuestionsEnabled(userId);

        List<String> questions = getAvailableQuestions();
        for (SecretQuestion question : getQuestionsForChallengeInternal(userId)) {
            // remove(Object) drops only the first matching key; a stored key that is not
            // configured changes nothing.
            questions.remove(question.getQuestionResourceKey());
        }
        return questions;
    }

    /**
     * @return all provisioned questions that are neither removed nor blocked. Might be an empty list.
     */
    public List<SecretQuestion> getQuestionsForChallenge(String userId) {
        checkSecretQuestionsEnabled(userId);
        return getQuestionsForChallengeInternal(userId);
    }

    /**
     * Creates a challenge from all configured secret questions, independent of the user's provisioned answers. The
     * order is deterministic but based on the hash of the user ID.
     *
     * @return the questions for the challenge, or an empty list if not enough are configured.
     */
    public List<SecretQuestion> getImpersonalChallenge(String userId) {
        // Builds a challenge from the configured keys, not from the user's stored answers, and
        // skips the enablement check. Each entry is marked valid, and the seeded shuffle gives the
        // same user ID the same questions in the same order while the configured keys stay the
        // same.
        List<SecretQuestion> secretQuestions = new ArrayList<>();
        for (String resourceKey : secretQuestionsSettings.getQuestionResourceKeys()) {
            SecretQuestion secretQuestion = SecretQuestion.builder().questionResourceKey(resourceKey).isValid(true)
                    .build();
            secretQuestions.add(secretQuestion);
        }
        return shuffleAndTrimChallenge(secretQuestions, userId);
    }

    /**
     * Returns the SecretQuestions to display in a challenge to the given user. If there are not enough (valid) questions
     * provisioned, an empty list is returned.
     *
     * @return All questions for a challenge, or an empty list if not enough are available.
     */
    public List<SecretQuestion> getChallenge(String userId) {
        Preconditions.checkNotNull(userId);
        checkSecretQuestionsEnabled(userId);

        List<SecretQuestion> secretQuestions = getQuestionsForChallengeInternal(userId);
        return shuffleAndTrimChallenge(secretQuestions);

    }

    private List<SecretQuestion> shuffleAndTrimChallenge(List<SecretQuestion> secretQuestions) {
        // Shuffles the given list in place with default randomness, so each call for the same user
        // may pick a different subset.
        Collections.shuffle(secretQuestions);
        return trimChallenge(secretQuestions);
    }

    @SuppressFBWarnings(value = "PREDICTABLE_RANDOM", justification = "Random solely used once for unpredictable but deterministic ordering based on username.")
    private List<SecretQuestion> shuffleAndTrimChallenge(List<SecretQuestion> secretQuestions, String userId) {
        // String.hashCode is fixed by the language for a given string, so the seeded Random
        // repeats its sequence; user IDs with equal hash codes get the same order, and a null ID
        // throws here.
        int seed = userId.hashCode();
        Random pseudoRandom = new Random(seed);
        Collections.shuffle(secretQuestions, pseudoRandom);
        return trimChallenge(secretQuestions);
    }

    /**
     * A configured number of challenge questions takes precedence over the required number of
     * provisioned answers. Example: five questions with a challenge size of three return the first
     * three; two questions return an empty list. The result is a subList view of the shuffled
     * list.
     */
    private List<SecretQuestion> trimChallenge(List<SecretQuestion> secretQuestions) {
        Optional<Integer> numberOfChallengeQuestions = secretQuestionsSettings.getNumberOfChallengeQuestions();
        int requiredNumberOfProvisionedAnswers = secretQuestionsSettings.getRequiredNumberOfProvisionedAnswers();

        if (numberOfChallengeQuestions.isPresent()) {
            if (secretQuestions.size() >= numberOfChallengeQuestions.get()) {
                return secretQuestions.subList(0, numberOfChallengeQuestions.get());
            }
        } else {
            if (secretQuestions.size() >= requiredNumberOfProvisionedAnswers) {
                return secretQuestions.subList(0, requiredNumberOfProvisionedAnswers);
            }
        }
        // Too few questions give no challenge at all rather than a partial one.
        return Collections.emptyList();
    }

    /**
     * This method and the next two delegate straight to the common service without the enablement
     * check.
     */
    public boolean isSecretQuestionsEnabled(String userId) {
        return commonService.isSecretQuestionsEnabled(userId);
    }

    public int getNumberOfMissingAnswers(String userId) {
        return commonService.getNumberOfMissingAnswers(userId);
    }

    public boolean isProvisioningRequired(String userId) {
        return commonService.isProvisioningRequired(userId);
    }

    /**
     * Checks whether the answers are correct. Each question is verified at most once and the first wrong answer fails
     * the whole challenge.
     *
     * All answers must have the same user ID. An empty list is not accepted.
     */
    public boolean verifyChallengeAnswers(List<SecretQuestionAnswer> answers) {
        Preconditions.checkNotNull(answers);
        // An empty list fails before the user ID or enablement checks and logs nothing.
        if (answers.isEmpty()) {
            return false;
        }
        // Answers from different users throw ViolationException; the first answer's user ID must
        // not be null.
        checkAnswersHaveSameUserId(answers);
        String userId = answers.get(0).getUserId();
        checkSecretQuestionsEnabled(userId);

        // a list of question resource keys to make sure every answer was only checked once
        List<String> alreadyVerified = new ArrayList<>();
        int counter = 0;

        for (SecretQuestionAnswer answer : answers) {
            // Unset answers and repeated keys are skipped and not counted. Example: correct
            // answers to A, A and B give a counter of two, so a repeated answer cannot reach the
            // threshold.
            if (answer.isSet() && !alreadyVerified.contains(answer.getQuestionResourceKey())) {
                alreadyVerified.add(answer.getQuestionResourceKey());
                if (commonService.verifyAnswer(answer)) {
                    counter++;
                } else {
                    // The first wrong answer ends verification; later answers are not checked.
                    signingLogger.log("Could not verify challenge for user \"%s\"", userId);
                    return false;
                }
            }
        }
        // The threshold is the configured number of challenge answers if set, otherwise the
        // required number of provisioned answers. Example: with a threshold of two, three correct
        // distinct answers pass and one does not.
        Optional<Integer> numberOfChallengeAnswers = secretQuestionsSettings.getNumberOfChallengeAnswers();
        if (numberOfChallengeAnswers.isPresent()) {
            boolean challengeVerified = counter >= numberOfChallengeAnswers.get();
            signingLogger.log("%s challenge for user \"%s\"", challengeVerified ? "Verified" : "Could not verify",
                    userId);
            return challengeVerified;
        } else if (counter >= secretQuestionsSettings.getRequiredNumberOfProvisionedAnswers()) {
            signingLogger.log("Verified challenge for user \"%s\"", userId);
            return true;
        } else {
            signingLogger.log("Could not verify challenge for user \"%s\"", userId);
            return false;
        }
    }

    /**
     * Validates the answer and replaces any existing answer to the same question of the user with it.
     *
     * @param answer the new answer to this secret question
     * @throws ViolationException if the answer is not valid
     */
    public void setAnswer(SecretQuestionAnswer answer)
            throws ViolationException {
        Preconditions.checkNotNull(answer);
        Preconditions.checkNotNull(answer.getUserId());
        checkSecretQuestionsEnabled(answer.getUserId());

        // Validation runs before anything is deleted, so an invalid answer leaves the stored one
        // in place.
        ValidationResult validationResult = secretQuestionAnswerValidator.validate(answer);
        if (!validationResult.isValid()) {
            throw new ViolationException("The secret question answer is not valid: " + validationResult.getFailure());
        }
        // Hashing happens before the delete, so a failure here also keeps the previous answer.
        SecretQuestion secretQuestion = hashService.convertToSecretQuestion(answer);
        // Deleting first keeps at most one stored answer per question; a false result means no
        // earlier answer existed, which is fine for a first answer.
        deleteAnswerInternal(answer.getUserId(), answer.getQuestionResourceKey());
        secretQuestionsRepository.persist(answer.getUserId(), answer.getUserId(), secretQuestion);
        signingLogger.log("Set new answer to secret question \"%s\" for user \"%s\"", answer.getQuestionResourceKey(),
                answer.getUserId());
    }

    /**
     * Validates the answer with the configured validator. It does not check whether the question is valid.
     */
    public ValidationResult validateAnswer(SecretQuestionAnswer answer) {
        // Only the validator's result is returned; nothing is stored, and a null answer throws on
        // getUserId.
        checkSecretQuestionsEnabled(answer.getUserId());
        return secretQuestionAnswerValidator.validate(answer);
    }

    /**
     * Deletes one provisioned answer
     */
    private boolean deleteAnswerInternal(String userId, String questionResourceKey) {
        // Logs only when the repository reports that it removed something.
        if (secretQuestionsRepository.delete(userId, questionResourceKey)) {
            signingLogger.log("Deleted Secret Question token for user \"%s\"", userId);
            return true;
        }
        return false;
    }

    /**
     * Returns the user's provisioned questions, excluding removed questions and blocked answers.
     */
    private List<SecretQuestion> getQuestionsForChallengeInternal(String userId) {
        // This query is the source for challenges, for getQuestionsToBeAnswered and for
        // getQuestionsForChallenge, and the order of its results is left to the repository.
        return secretQuestionsRepository.query().forUser(userId).withoutRemovedQuestions().withoutBlockedAnswers()
                .getResults();
    }

    private void checkSecretQuestionsEnabled(String userId) {
        boolean enabled = isSecretQuestionsEnabled(userId);
        // Throws FeatureDisabledException carrying the user ID when the feature is off.
        FeatureDisabledException.checkTrue(enabled, userId,
                "Secret Questions are not enabled for user '" + userId + "'");
    }

    private void checkAnswersHaveSameUserId(List<SecretQuestionAnswer> answers) {
        // Rejects an empty list with ViolationException before reading the first answer.
        if (answers.isEmpty()) {
            throw new ViolationException("At least one answer to a challenge is required");
        }
        String userId = answers.get(0).getUserId();
        Preconditions.checkNotNull(userId);
        for (SecretQuestionAnswer answer : answers) {
            if (!userId.equals(answer.getUserId())) {
                throw new ViolationException("The user IDs in the list of secret question answers are not identical");
            }
        }
    }

    /**
     * Reports the count of missing answers plus one entry per configured key, without an
     * enablement check.
     */
    public SecretQuestionStatusList status(String userId) {
        return SecretQuestionStatusList.builder().missingAnswers(commonService.getNumberOfMissingAnswers(userId))
                .secretQuestions(statusOfSecretQuestions(userId)).build();
    }

    private List<SecretQuestionStatus> statusOfSecretQuestions(String userId) {
        return secretQuestionsSettings.getQuestionResourceKeys().stream()
                .map(questionKey -> statusOfSecretQuestion(userId, questionKey)).collect(Collectors.toList());
    }

    private SecretQuestionStatus statusOfSecretQuestion(String userId, String questionResourceKey) {
        // Unlike the challenge query, no removed-question or blocked-answer filter is applied
        // here, so presence alone sets answerProvisioned.
        Optional<SecretQuestion> secretQuestion = secretQuestionsRepository.query().forUser(userId)
                .withQuestionResourceKey(questionResourceKey).getResult();
        return SecretQuestionStatus.builder().id(questionResourceKey).answerProvisioned(secretQuestion.isPresent())
                .build();
    }

    /**
     * Validates each answer against the whole submitted set and stores answers only when every one
     * passes, so one invalid answer means none is stored.
     */
    public ValidationResult register(String userId, SecretQuestionsProvision provision) {
        checkSecretQuestionsEnabled(userId);
        List<SecretQuestionAnswer> answers = provision.getProvisionedQuestions().stream()
                .map(questionProvision -> SecretQuestionAnswer.builder().userId(userId)
                        .questionResourceKey(questionProvision.getId()).answer(questionProvision.getAnswer()).build())
                .collect(Collectors.toList());
        // mergeWith accumulates into this single result, which is why the lambda can use it and
        // why its return value is ignored.
        ValidationResult validationResult = ValidationResult.valid();
        answers.forEach(answer -> validationResult.mergeWith(secretQuestionAnswerValidator.validate(answer, answers)));
        if (!validationResult.isValid()) {
            LOGGER.debug(String.format("User %s provided invalid secret question answers: %s", userId, validationResult));
        } else {
            // Each setAnswer checks enablement again, validates the answer on its own and replaces
            // any earlier answer to that question.
            answers.forEach(this::setAnswer);
        }
        return validationResult;
    }
}
