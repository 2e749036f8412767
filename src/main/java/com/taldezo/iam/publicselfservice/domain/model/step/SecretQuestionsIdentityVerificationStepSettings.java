/*
 * Immutable settings for a secret-questions verification step. Lombok generates private final
 * fields, getters, an all-args constructor and a builder. Fields marked @NonNull reject null when
 * the object is built.
 */
package com.taldezo.iam.publicselfservice.domain.model.step;

import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

@Value
@Builder
@AllArgsConstructor
@SuppressFBWarnings(justification = "generated code")
public class SecretQuestionsIdentityVerificationStepSettings {

    boolean checkUsingLatin1Encoding;

    @NonNull
    List<String> questionResourceKeys;

    int numberOfRequiredQuestions;
    int maxFailedAttempts;

    @NonNull
    AuthenticationMethod authMethodId;

    PasswordHash passwordHash;
}
