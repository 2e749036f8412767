package com.taldezo.iam.common.domain.model.token.secretquestions;

import com.taldezo.iam.core.misc.util.password.hash.PasswordCheckerWithLegacyLatin1Support;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import java.util.Date;
import java.util.Optional;

/**
 * A secret question. It is identified by a resource key pointing to the question text.
 */
@Getter
@Builder(toBuilder = true)
@AllArgsConstructor
@ToString
@EqualsAndHashCode(of = {"questionResourceKey", "creationDate", "normalization"})
public class SecretQuestion
{
    /**
     * The resource key pointing to the question text known to the application.
     */
    private final String questionResourceKey;

    /**
     * Indicates the state of the secret question.
     */
    private final boolean isValid;

    /**
     * Date of creation.
     */
    private final Date creationDate;

    /**
     * Number of times the user did not provide the correct answer.
     */
    private final int numberOfFailedAttempts;

    /**
     * Indicates if the answer of this question is blocked.
     */
    private final boolean isBlocked;

    /**
     * Stores the date of the last successful usage of this question.
     */
    private final Date latestSuccessfulUsageDate;

    /**
     * Stores the date of the last usage of this question.
     */
    private final Date latestUsageDate;

    /**
     * The hashed answer to the secret question.
     */
    private final byte[] answer;

    /**
     * Information about the normalization applied to the answer before hashing.
     */
    private final SecretQuestionsNormalization normalization;

    /**
     * The timestamp used when touching the usage dates; set to the current time on first access if missing.
     */
    @Nullable
    private Date touchDate;

    /**
     * Returns the date of the last successful usage.
     * @see #latestSuccessfulUsageDate
     *
     * @return the date
     */
    public Optional<Date> getLatestSuccessfulUsageDate()
    {
        return Optional.ofNullable(this.latestSuccessfulUsageDate);
    }

    /**
     * Returns the date of the last usage.
     *
     * @return the date
     * @see #latestUsageDate
     */
    public Optional<Date> getLatestUsageDate()
    {
        return Optional.ofNullable(this.latestUsageDate);
    }

    /**
     * Creates a new Question with zero failed attempts.
     *
     * @return the modified question
     */
    public SecretQuestion withoutFailedAttempts() {
        // Modifiers return a copy built via toBuilder and leave this instance unchanged.
        return toBuilder().numberOfFailedAttempts(0).build();
    }

    /**
     * Creates a new Question with one failed attempt added.
     *
     * @return the modified question
     */
    public SecretQuestion incrementFailedAttempts() {
        // No upper bound is applied; the count simply grows by one, e.g. 2 becomes 3.
        return toBuilder().numberOfFailedAttempts(numberOfFailedAttempts + 1).build();
    }

    /**
     * Updates the answer with a hash algorithm.
     *
     * @param newAnswer the answer to be hashed and set
     * @return the modified question
     */
    public SecretQuestion updateAnswerHash(SecretQuestionAnswer newAnswer, final PasswordHash hash) {
        // The answer is normalized with this question's own normalization, the same one
        // isEqualAnswer applies, so the stored hash can match later.
        final String normalizedAnswer = normalization.normalize(newAnswer.getAnswer());
        return toBuilder().answer(hash.getPasswordHash(normalizedAnswer)).build();
    }

    /**
     * Unblocks the question.
     *
     * @see #isBlocked
     * @return the modified question
     */
    public SecretQuestion withoutBlock() {
        return toBuilder().isBlocked(false).build();
    }

    /**
     * Touches the latest successful usage date with the touch date.
     *
     * @see #latestSuccessfulUsageDate
     * @return the modified question
     */
    public SecretQuestion touchSuccessfulUsageDate()
    {
        // toBuilder() runs before getTouchDate(), so it copies a touchDate that may still be null;
        // setting it explicitly carries the generated instant into the copy, and chained touches
        // then share one timestamp.
        return toBuilder().latestSuccessfulUsageDate(getTouchDate()).touchDate(getTouchDate()).build();
    }

    public SecretQuestion touchLatestUsageDate()
    {
        return toBuilder().latestUsageDate(getTouchDate()).touchDate(getTouchDate()).build();
    }

    /**
     * Checks if the given answer is equal to the stored answer.
     *
     * @param userAnswer the given answer
     * @param checkUsingLatin1Encoding needs to be true if it is allowed to check a legacy hash
     * @return true if the hashes are equal
     */
    public boolean isAnsweredBy(final SecretQuestionAnswer userAnswer, boolean checkUsingLatin1Encoding, PasswordHash hash) {
        // An unset answer fails without computing any hash.
        if (!userAnswer.isSet()) {
            return false;
        }

        return isEqualAnswer(userAnswer.getAnswer(), checkUsingLatin1Encoding, hash);
    }

    public boolean isEqualAnswer(final String newAnswer, boolean checkUsingLatin1Encoding, PasswordHash hash) {
        // A question with no stored hash never accepts an answer.
        if (newAnswer == null || answer == null)
        {
            return false;
        }

        PasswordCheckerWithLegacyLatin1Support passwordChecker = PasswordCheckerWithLegacyLatin1Support.builder()
                .hashFunction(hash)
                .passwordToCheck(normalization.normalize(newAnswer))
                .storedPasswordHash(answer)
                .build();

        // The Latin-1 legacy check runs only if the current check fails and the caller allows it.
        return passwordChecker.isPasswordValid() || (checkUsingLatin1Encoding && passwordChecker.areLegacyPasswordsValid());
    }

    public Date getTouchDate() {
        if (this.touchDate == null)
        {
            // Created once on first access and reused afterwards; this is the only mutation of an
            // existing instance, and touchDate is not part of equality.
            this.touchDate = new Date();
        }

        return this.touchDate;
    }
}
