/*
 * Turns the outcome of a password reset, a password change or a bare policy check into a
 * ValidationResult. Each validate overload returns a valid result on success, and otherwise an
 * invalid one carrying ValidatorErrors bound to a form field name. Policy violations all go
 * through the shared static mapper, which resolves each violation's resource key to the nested
 * enum. That enum also decides whether the violation's parameters are passed on. The reset and
 * change overloads throw IllegalStateException when the result is neither a success nor a
 * recognised failure.
 */
package com.taldezo.iam.common.application.service.password;

import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResultType;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheckResult;
import com.taldezo.iam.core.misc.authen.result.PasswordChangeResult;
import com.taldezo.iam.core.misc.authen.result.PasswordResetResult;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class PasswordPolicyValidator {

    /**
     * Reset violations are always reported against the field "password". A failed reset that is
     * not a policy violation ends in the exception below, not in an invalid result.
     */
    public ValidationResult validate(PasswordResetResult passwordResetResult) {
        if (passwordResetResult.didPasswordChangeSucceed()) {
            return ValidationResult.valid();
        }
        if (passwordResetResult.isPasswordPolicyViolated()) {
            return getValidationResultForViolations(passwordResetResult.getPasswordPolicyViolations(),
                    "password");
        }
        throw new IllegalStateException("Unable to reset password");
    }

    /**
     * Unlike the other overloads, the caller chooses the field that the errors are bound to.
     */
    public ValidationResult validate(PasswordPolicyCheckResult passwordPolicyCheckResult, String fieldName) {
        if (passwordPolicyCheckResult.isValid()) {
            return ValidationResult.valid();
        }
        return getValidationResultForViolations(passwordPolicyCheckResult.getViolations(), fieldName);
    }

    public ValidationResult validate(PasswordChangeResult passwordChangeResult) {
        if (passwordChangeResult.didPasswordChangeSucceed()) {
            return ValidationResult.valid();
        }
        // The wrong-old-password check runs before the policy check. A result that reports both
        // therefore yields only the single "oldPassword" error.
        if (passwordChangeResult.isExistingPasswordWrong()) {
            return ValidationResult.invalid(ValidatorError.validatorError("oldPassword"));
        }
        if (passwordChangeResult.isPasswordPolicyViolated()) {
            return getValidationResultForViolations(passwordChangeResult.getPasswordPolicyViolations(), "newPassword");
        }
        throw new IllegalStateException("Unable to change password");
    }

    /**
     * Produces one ValidatorError per violation, in list order. An empty list still gives an
     * invalid result, just with no errors. A resource key that matches no enum constant makes get
     * throw, so the whole mapping fails rather than skipping that entry.
     */
    public static ValidationResult getValidationResultForViolations(List<PasswordPolicyViolation> policyViolations,
            String fieldName) {
        return ValidationResult.invalid(policyViolations
                .stream()
                .map(violation -> {
                    PasswordPolicyViolationType violationType = PasswordPolicyViolationType
                            .get(violation.getStringResourceKey());
                    return ValidatorError.validatorErrorBuilder(fieldName, violationType)
                            .parameters(violationType.propagateParameters ? violation.getParameters() : Maps.newHashMap())
                            .build();
                })
                .collect(Collectors.toList()));
    }

    /**
     * id is what getId exposes as the result type, while internalId is the key matched against a
     * violation's resource key.
     */
    public enum PasswordPolicyViolationType implements ValidationResultType {
        UNSPECIFIED("UNSPECIFIED", "new-password-backend-constraints", false),
        ON_BLACKLIST("ON_BLACKLIST", "pwd-on-blacklist", false),
        CHAR_FORBIDDEN("CONTAINS_FORBIDDEN_CHARS", "pwd-char-forbidden", true),
        REQUIRED_CHAR("REQUIRES_CHARS", "pwd-char-required", true),
        SAME_AS_OLD("SAME_AS_OLD", "new-same-as-old", false),
        TOO_LONG("TOO_LONG", "pwd-too-long", true),
        TOO_SHORT("TOO_SHORT", "pwd-too-short", true),
        TOO_SILLY("TOO_SILLY", "pwd-too-silly", false),
        TOO_YOUNG("TOO_YOUNG", "pwd-too-young", false),
        VALID_FLAG("VALID_FLAG_VIOLATION", "pwd-valid-flag-violation", false),
        EXPIRED("EXPIRED", "pwd-expired", false),
        IN_HISTORY("IN_HISTORY", "pwd-history-violation", false),
        NOT_UNIQUE("NOT_UNIQUE", "pwd-not-unique-violation", false);

        private final String id;
        private final String internalId;
        /**
         * Controls whether the violation's own parameters are copied into the error.
         */
        private final boolean propagateParameters;

        PasswordPolicyViolationType(String id, String internalId, boolean propagateParameters) {
            this.id = id;
            this.internalId = internalId;
            this.propagateParameters = propagateParameters;
        }

        @Override
        public String getId() {
            return id;
        }

        /**
         * Does a linear scan that matches on internalId, not on id or the constant name. For
         * example, "pwd-char-forbidden" resolves to CHAR_FORBIDDEN, whose id is
         * "CONTAINS_FORBIDDEN_CHARS". A null or unknown key matches nothing and throws.
         */
        public static PasswordPolicyViolationType get(String lookup) {
            Optional<PasswordPolicyViolationType> type = Lists.newArrayList(PasswordPolicyViolationType.values()).stream()
                    .filter(v -> v.internalId.equals(lookup)).findFirst();
            if (type.isPresent()) {
                return type.get();
            } else {
                throw new IllegalStateException("missing implementation of provided lookup id");
            }
        }
    }

}
