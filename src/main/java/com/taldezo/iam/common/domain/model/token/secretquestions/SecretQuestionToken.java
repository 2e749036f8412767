package com.taldezo.iam.common.domain.model.token.secretquestions;

import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.token.AbstractToken;
import com.taldezo.iam.core.misc.token.KnownTokenTypes;

import java.text.ParseException;
import java.util.Date;
import java.util.Optional;

/**
 * Represents a token associated with a Secret Question against a user.
 * <p>
 *  A Secret Question consists of
 *      <ul>
 *          <li>the question, referenced by a resource key</li>
 *          <li>the answer to the respective question</li>
 *      </ul>
 *
 * </p>
 *
 */
public class SecretQuestionToken extends AbstractToken {

    public SecretQuestionToken(TokenBean delegate) {
        super(delegate, KnownTokenTypes.SECRETQUESTION);
    }

    /**
     *  Sets the answer of the Secret Question.
     * @param answer The answer of the Secret Question.
     */
    public void setAnswer(byte[] answer) {
        // The answer goes into the token data, not a generic data element.
        setTokenData(byteArrayToGenericDataValue(answer));
    }

    public byte[] getAnswer() {
        return byteArrayFromGenericDataValue(getTokenData());
    }

    public void setQuestionResourceKey(String qResourceKey) {
        // Element 1 holds the key, 2 the translated question, 3 its language key, 4 the
        // normalization, 5 the failure count and 6 the latest successful usage date. Changing this
        // mapping breaks reading stored tokens.
        setGenericDataElement1(qResourceKey);
    }

    public Optional<String> getQuestionResourceKey() {
        // Empty when the element was never set.
        return Optional.ofNullable(getGenericDataElement1());
    }

    public void setTranslatedQuestion(String translatedQuestion) {
        setGenericDataElement2(translatedQuestion);
    }

    public Optional<String> getTranslatedQuestion() {
        return Optional.ofNullable(getGenericDataElement2());
    }

    public void setTranslationLangKey(String translationLangKey) {
        setGenericDataElement3(translationLangKey);
    }

    public Optional<String> getTranslationLangKey() {
        return Optional.ofNullable(getGenericDataElement3());
    }
    
    public void setNormalization(SecretQuestionsNormalization normalization) {
    	setGenericDataElement4(enumToGenericDataValue(normalization));
    }
    
    public Optional<SecretQuestionsNormalization> getNormalization() {
		return Optional.ofNullable(enumFromGenericDataValue(getGenericDataElement4(), SecretQuestionsNormalization.class));
	}

    /**
     * Reads and writes back the stored count; it has no upper bound here.
     */
    public void incrementFailedAttempts() {
        int numberOfFailedAttempts = getNumberOfFailedAttempts();
        numberOfFailedAttempts++;
        setNumberOfFailedAttempts(numberOfFailedAttempts);
    }

    public void resetFailedAttempts() {
        setNumberOfFailedAttempts(0);
    }

    public void setNumberOfFailedAttempts(int numberOfFailedAttempts) {
        setGenericDataElement5(integerToGenericDataValue(numberOfFailedAttempts));
    }

    public int getNumberOfFailedAttempts() {
        Integer failedAttempts = integerFromGenericDataValue(getGenericDataElement5());
        // A token that never stored a count reads as zero failures.
        return failedAttempts == null ? 0 : failedAttempts;
    }

    public void setLatestSuccessfulUsageDate(Date date) {
        setGenericDataElement6(dateToGenericDataValue(date));
    }

    public Optional<Date> getLatestSuccessfulUsageDate() {
        try {
            // A stored date that cannot be parsed reads as absent instead of failing the whole
            // read.
            return Optional.ofNullable(dateFromGenericDataValue(getGenericDataElement6()));
        } catch (ParseException e) {
            return Optional.empty();
        }
    }

    /**
     * Sets the latest usage date. Note that this method behaves equal to {@link #handleLatestUsage(Date)}.
     * @param date The date to be stored.
     */
    public void setLatestUsageDate(Date date) {
        handleLatestUsage(date);
    }

}
