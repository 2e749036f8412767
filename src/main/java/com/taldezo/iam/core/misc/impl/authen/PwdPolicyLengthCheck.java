/*
 * Rejects a password whose character count lies outside a configured range, and reports both the
 * limit and the actual length in the violation. minRequiredLength and maxAllowedLength are set
 * through the plugin properties or the generated builder and constructor, and validatePassword
 * reads them through the package-private getters. A password that passes yields null.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheck;
import com.taldezo.iam.core.misc.authen.PasswordServiceException;
import com.taldezo.iam.core.misc.authen.result.PasswordTooLongViolation;
import com.taldezo.iam.core.misc.authen.result.PasswordTooShortViolation;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "A password policy check that tests a new password against a configured"
        + " minimum required and maximum allowed length.",
        displayName = "Password Length Policy")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public final class PwdPolicyLengthCheck implements PasswordPolicyCheck {

    /**
     * Unlike the history check, isSuitableFor also returns true for LOGIN and RESET_BY_ADMIN.
     */
    private final List<PolicyCheckContext> suitableContexts =
            Lists.newArrayList(PolicyCheckContext.LOGIN, PolicyCheckContext.RESET_BY_USER,
                    PolicyCheckContext.RESET_BY_ADMIN, PolicyCheckContext.MANDATORY_CHANGE,
                    PolicyCheckContext.VOLUNTARY_CHANGE);

    /**
     * Mandatory lower bound; with the value 0, every password, including an empty one, passes the
     * minimum test.
     */
    @IntegerProperty(description = "The minimum required length (in number of characters) of a password."
            + " Shorter passwords are rejected.",
            optional = false, minValue = 0, exampleValues = {4, 6, 8})
    private int minRequiredLength;

    /**
     * The Integer.MAX_VALUE default cannot be exceeded by any String length, so it switches the
     * maximum test off. A builder or constructor call that leaves the field unset keeps the Java
     * default 0 instead, which rejects every non-empty password.
     */
    @IntegerProperty(description = "The maximum allowed length (in number of characters) of a password."
            + " Longer passwords are rejected.",
            defaultValue = Integer.MAX_VALUE,
            optional = true,
            minValue = 0,
            exampleValues = {12, 50, 100})
    private int maxAllowedLength;

    @Override
    public PasswordPolicyViolation validatePassword(
            final String passwordToValidate, final String oldPassword,
            final PasswordHash usedPasswordHashFunction, final AuthUserBean userData)
            throws PasswordServiceException {
        // Length here is String.length(), which counts UTF-16 code units, so a character outside
        // the Basic Multilingual Plane counts as two.
        Objects.requireNonNull(passwordToValidate, "passwordToValidate must not be null");
        // The minimum is tested first. With min 8, "secret" yields TooShort(8, 6). With a
        // misconfigured min 8 and max 6, a 5-character password gets TooShort(8, 5) and a
        // 7-character one gets TooLong(6, 7).
        if (passwordToValidate.length() < getMinRequiredLength()) {
            return new PasswordTooShortViolation(getMinRequiredLength(), passwordToValidate.length());
        }
        // Both bounds are inclusive: with max 12, a 12-character password passes and a
        // 13-character one yields TooLong(12, 13).
        if (passwordToValidate.length() > getMaxAllowedLength()) {
            return new PasswordTooLongViolation(getMaxAllowedLength(), passwordToValidate.length());
        }
        return null;
    }

    /**
     * These package-private accessors let code in the same package read and change the limits;
     * they are not part of the PasswordPolicyCheck interface.
     */
    int getMinRequiredLength() {
        return minRequiredLength;
    }

    void setMinRequiredLength(int minRequiredLength) {
        this.minRequiredLength = minRequiredLength;
    }

    int getMaxAllowedLength() {
        return maxAllowedLength;
    }

    void setMaxAllowedLength(int maxAllowedLength) {
        this.maxAllowedLength = maxAllowedLength;
    }

    @Override
    public boolean isSuitableFor(final PolicyCheckContext context) {
        return this.suitableContexts.contains(context);
    }
}
