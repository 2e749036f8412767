/*
 * Holds a secret-question key and its answer, plus a user id that starts as null when the
 * two-argument constructor is used. isSet and hasQuestionResourceKey treat null, empty or
 * whitespace-only text as unset. withUserId returns a changed copy through the builder rather than
 * mutating this object. toSecretQuestion seeds a SecretQuestion builder but leaves the answer for
 * the caller to add.
 */
package com.taldezo.iam.common.domain.model.token.secretquestions;

import java.util.Date;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;
import lombok.experimental.NonFinal;

import org.apache.commons.lang3.StringUtils;

@Builder(toBuilder = true)
@AllArgsConstructor
@ToString @EqualsAndHashCode
@Getter
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class SecretQuestionAnswer {

    String questionResourceKey;
    String answer;
    @NonFinal String userId;

    /**
     * Leaves userId null; it can be set later only through withUserId, which returns a new
     * instance.
     */
    public SecretQuestionAnswer(String questionResourceKey, String answer) {
        this.questionResourceKey = questionResourceKey;
        this.answer = answer;
    }

    public boolean isSet() {
        return StringUtils.isNotBlank(answer);
    }

    public boolean hasQuestionResourceKey() {
        return StringUtils.isNotBlank(questionResourceKey);
    }

    public SecretQuestionAnswer withUserId(String newUserId) {
        return toBuilder().userId(newUserId).build();
    }

    /**
     * Starts each question unblocked with zero failed attempts and the current time as creation
     * date; only the key is copied from this object.
     */
    public SecretQuestion.SecretQuestionBuilder toSecretQuestion() {
        return SecretQuestion.builder()
                .questionResourceKey(questionResourceKey)
                .numberOfFailedAttempts(0)
                .creationDate(new Date())
                .isBlocked(false);
    }
}
