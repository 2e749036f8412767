package com.taldezo.iam.common.domain.model.password.reset;

import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * This class holds the password policy violations and optionally password decryption failure, that was encountered
 * during {@link com.taldezo.iam.common.domain.model.password.UserPassword#setPassword}.
 */
@AllArgsConstructor(onConstructor_ = {@SuppressFBWarnings(justification = "generated code")})
@Getter(onMethod_ = {@SuppressFBWarnings(justification = "generated code")})
public class PasswordResetResult {
    /**
     * True, if the password to decrypt could not be decrypted.
     */
    private final boolean decryptionFailed;
    /**
     * List of the policy violations.
     */
    private final List<PasswordPolicyViolation> policyViolations;

    /**
     * Returns true if no violations happened and decryption did not fail.
     */
    public boolean isSuccessful() {
        // Both conditions must hold. A decryption failure with no violations is still
        // unsuccessful.
        return policyViolations.isEmpty() && !decryptionFailed;
    }

    public static PasswordResetResult success() {
        return new PasswordResetResult(false, Collections.emptyList());
    }

    public static PasswordResetResult failure(PasswordPolicyViolation... violations) {
        // List.of throws NullPointerException if the array or any element is null.
        return failure(List.of(violations));
    }

    public static PasswordResetResult failure(List<PasswordPolicyViolation> violations) {
        // Passing an empty list gives a result that isSuccessful reports as successful.
        return new PasswordResetResult(false, violations);
    }

    public static PasswordResetResult decryptionFailed() {
        // A decryption failure carries no policy violations.
        return new PasswordResetResult(true, Collections.emptyList());
    }

    public static PasswordResetResult resetResultOf(com.taldezo.iam.core.misc.authen.result.PasswordResetResult result) {
        // Only the policy violations carry over. The decryption flag of the result is always
        // false.
        return result.isPasswordPolicyViolated() ?
                failure(result.getPasswordPolicyViolations()) :
                success();
    }
}
