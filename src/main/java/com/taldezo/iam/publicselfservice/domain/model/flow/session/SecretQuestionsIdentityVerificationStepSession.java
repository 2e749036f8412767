/*
 * Keeps the state of a secret questions verification step (the questions shown, a failed-attempt
 * count and a simulated flag) and converts it to MapifiedValues and back. mapify writes each
 * question through mapifySecretQuestion plus the two scalar fields. demapify reads the same keys,
 * rebuilds each question with demapifySecretQuestion and passes everything to the package-level
 * all-args constructor. The key constants are the contract between both directions.
 */
package com.taldezo.iam.publicselfservice.domain.model.flow.session;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapificationUtils;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.base.misc.util.Base64Util;
import com.taldezo.iam.common.domain.model.token.secretquestions.SecretQuestion;
import com.taldezo.iam.common.domain.model.token.secretquestions.SecretQuestionsNormalization;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

/**
 * Holds the state of the secret questions identity verification step.
 */
@Getter
@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@NoArgsConstructor
public final class SecretQuestionsIdentityVerificationStepSession implements StepSession {

    /**
     * Names the list of nested question maps; mapify leaves this key out entirely when there are
     * no questions.
     */
    private static final String QUESTIONS_KEY = "questions";

    /**
     * From here to TOUCH_DATE_KEY, these are the keys of each nested question map; renaming one
     * stops sessions mapified earlier from being read back.
     */
    private static final String QUESTION_RESOURCE_KEY_KEY = "questionResourceKey";

    private static final String IS_VALID_KEY = "isValid";

    private static final String CREATION_DATE_KEY = "creationDate";

    private static final String NUMBER_OF_FAILED_ATTEMPTS_KEY = "numberOfFailedAttempts";

    private static final String IS_BLOCKED_KEY = "isBlocked";

    private static final String LATEST_SUCCESSFUL_USAGE_DATE_KEY = "latestSuccessfulUsageDate";

    private static final String LATEST_USAGE_DATE_KEY = "latestUsageDate";

    private static final String ANSWER_KEY = "answer";

    private static final String NORMALIZATION_KEY = "normalization";

    private static final String TOUCH_DATE_KEY = "touchDate";

    /**
     * The questions shown to the user
     */
    @Setter
    private List<SecretQuestion> questions = Collections.emptyList();

    private static final String FAILED_ATTEMPTS_KEY = "failedAttempts";

    /**
     * Changed after construction only by increaseFailedAttempts, and stored under
     * FAILED_ATTEMPTS_KEY so the count survives a mapify/demapify round trip.
     */
    private int failedAttempts;

    private static final String SIMULATED_KEY = "simulated";

    /**
     * Once setSimulated has run, no method here sets it back to false; it is persisted alongside
     * the attempt count.
     */
    @Getter
    private boolean simulated;

    /**
     * Optional values (creation date, usage dates, answer, normalization) are left out of the map
     * when absent rather than stored as null. The answer bytes become a Base64 string, and the
     * normalization is stored by enum name. The touch date is always written.
     */
    private static MapifiedValues mapifySecretQuestion(SecretQuestion question) {
        return MapifiedValuesBuilder.mapifiedValues()
            .put(QUESTION_RESOURCE_KEY_KEY, question.getQuestionResourceKey())

            .put(IS_VALID_KEY, question.isValid())

            .putIfPresent(CREATION_DATE_KEY, Optional.ofNullable(question.getCreationDate()).map(MapificationUtils::mapifyDate))

            .put(NUMBER_OF_FAILED_ATTEMPTS_KEY, question.getNumberOfFailedAttempts())
            .put(IS_BLOCKED_KEY, question.isBlocked())

            .putIfPresent(LATEST_SUCCESSFUL_USAGE_DATE_KEY, question.getLatestSuccessfulUsageDate().map(MapificationUtils::mapifyDate))
            .putIfPresent(LATEST_USAGE_DATE_KEY, question.getLatestUsageDate().map(MapificationUtils::mapifyDate))
            .putIfPresent(ANSWER_KEY, Optional.ofNullable(question.getAnswer()).map(Base64Util::encodeToString))
            .putIfPresent(NORMALIZATION_KEY, Optional.ofNullable(question.getNormalization()).map(Enum::name))
            .put(TOUCH_DATE_KEY, MapificationUtils.mapifyDate(question.getTouchDate()))
            .build();

    }

    /**
     * Reverses mapifySecretQuestion: missing optional keys come back as null, the answer string is
     * Base64-decoded to bytes, and the stored name is turned back into a
     * SecretQuestionsNormalization. Arguments are positional, so their order must match the
     * SecretQuestion constructor. The touch date uses demapifyValue because mapify always writes
     * it.
     */
    private static SecretQuestion demapifySecretQuestion(MapifiedValues values) {
        return new SecretQuestion(
            values.get(QUESTION_RESOURCE_KEY_KEY),

            values.get(IS_VALID_KEY),

            values.<Date>demapifyOptional(CREATION_DATE_KEY, MapificationUtils::demapifyDate).orElse(null),

            values.get(NUMBER_OF_FAILED_ATTEMPTS_KEY),
            values.get(IS_BLOCKED_KEY),

            values.<Date>demapifyOptional(LATEST_SUCCESSFUL_USAGE_DATE_KEY, MapificationUtils::demapifyDate).orElse(null),
            values.<Date>demapifyOptional(LATEST_USAGE_DATE_KEY, MapificationUtils::demapifyDate).orElse(null),
            values.<String>getOptional(ANSWER_KEY).map(Base64Util::decode).orElse(null),
            values.<String>getOptional(NORMALIZATION_KEY)
                .map(n -> MapificationUtils.demapifyEnumOfClass(n, SecretQuestionsNormalization.class)).orElse(null),
            values.demapifyValue(TOUCH_DATE_KEY, MapificationUtils::demapifyDate));
    }

    @Override
    public MapifiedValues mapify() {
        // putIfNotEmpty drops the questions key for an empty list, so a fresh session with the
        // default empty list maps to just the two scalar entries.
        return MapifiedValuesBuilder.mapifiedValues()
            .putIfNotEmpty(QUESTIONS_KEY, questions.stream()
                .map(SecretQuestionsIdentityVerificationStepSession::mapifySecretQuestion)
                .toList())
            .put(FAILED_ATTEMPTS_KEY, failedAttempts)
            .put(SIMULATED_KEY, simulated).build();
    }

    /**
     * Creates the secret questions identity verification step session from the values previously retrieved from {@link SecretQuestionsIdentityVerificationStepSession#mapify()}.
     *
     * @param values the values for the session.
     * @return the demapified session.
     */
    public static SecretQuestionsIdentityVerificationStepSession demapify(MapifiedValues values) {
        // The Lombok all-args constructor takes the instance fields in declaration order
        // (questions, failedAttempts, simulated), so reordering those fields changes what each
        // argument here binds to.
        return new SecretQuestionsIdentityVerificationStepSession(
            values.demapifyList(QUESTIONS_KEY, SecretQuestionsIdentityVerificationStepSession::demapifySecretQuestion),
            values.get(FAILED_ATTEMPTS_KEY),
            values.get(SIMULATED_KEY));
    }

    public void setSimulated() {
        this.simulated = true;
    }

    /**
     * Called once per failed answer; this method applies no upper limit to the count.
     */
    public void increaseFailedAttempts() {
        this.failedAttempts++;
    }
}
