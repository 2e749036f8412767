package com.taldezo.iam.publicselfservice.domain.service;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.domain.model.token.secretquestions.SecretQuestion;
import com.taldezo.iam.publicselfservice.domain.model.step.SecretQuestionsIdentityVerificationStepSettings;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

public class SecretQuestionSimulationService {

    private final SecretQuestionsIdentityVerificationStepSettings settings;

    public SecretQuestionSimulationService(SecretQuestionsIdentityVerificationStepSettings settings) {
        this.settings = settings;
    }

    /**
     * Determine the secret questions for the given user.
     * The secret questions for a user are deterministic, based on the user id.
     *
     * @param userId The user id
     * @return list of secret questions that the user needs to answer
     */
    @SuppressFBWarnings(value = "PREDICTABLE_RANDOM", justification = "Random solely used once for unpredictable but deterministic ordering based on username.")
    public List<SecretQuestion> getPseudoRandomQuestions(UserId userId) {
        // Seeding from the id's hash makes the same user always get the same questions in the same
        // order, e.g. on repeated attempts.
        int seed = userId.getValue().hashCode();
        Random pseudoRandom = new Random(seed);

        // The list is collected fresh on each call, so shuffling never reorders the configured
        // keys.
        List<SecretQuestion> allPossibleQuestions = getAllPossibleQuestions();
        Collections.shuffle(allPossibleQuestions, pseudoRandom);

        // only return the first X questions
        return trimQuestions(allPossibleQuestions);
    }

    private List<SecretQuestion> trimQuestions(List<SecretQuestion> secretQuestions) {
        // subList throws IndexOutOfBoundsException if the required count exceeds the number of
        // configured keys. The result is a view backed by the shuffled list.
        return secretQuestions.subList(0, settings.getNumberOfRequiredQuestions());
    }

    private List<SecretQuestion> getAllPossibleQuestions() {
        return settings.getQuestionResourceKeys().stream().map(this::secretQuestionWithKey).collect(Collectors.toList());
    }

    private SecretQuestion secretQuestionWithKey(String key) {
        // Simulated questions are always marked valid.
        return SecretQuestion.builder() //
                .isValid(true) //
                .questionResourceKey(key) //
                .build();
    }

}
