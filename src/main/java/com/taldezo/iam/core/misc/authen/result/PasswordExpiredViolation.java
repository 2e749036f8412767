/*
 * A password-policy violation for a password older than its allowed age. It stores both ages in
 * seconds as parameters so that demapify can rebuild it.
 */
package com.taldezo.iam.core.misc.authen.result;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;

import org.apache.commons.lang3.Validate;

/**
 * Indicates that a password has been expired, because it is older than max age.
 */

public final class PasswordExpiredViolation extends PasswordPolicyViolation {

    private static final String ACTUAL_AGE = "actualAgeSeconds";
    private static final String MAX_AGE = "maxAllowedAgeSeconds";

    public PasswordExpiredViolation(int maxAllowedAgeSeconds, int actualAgeSeconds) {
        // Only a strictly older password counts: equal ages, e.g. 3600 and 3600, fail
        // Validate.isTrue with an IllegalArgumentException.
        Validate.isTrue(actualAgeSeconds > maxAllowedAgeSeconds, "The actual password age must be higher than the maximum allowed age.");
        setDescription("Password expired: The password is " + actualAgeSeconds + " seconds old. The maximum age of the password was " + maxAllowedAgeSeconds + " seconds.");
        setStringResourceKey("pwd-expired");
        addParameter(ACTUAL_AGE, actualAgeSeconds);
        addParameter(MAX_AGE, maxAllowedAgeSeconds);
    }

    public static PasswordExpiredViolation demapify(MapifiedValues values) {
        // The constructor takes the maximum age first, so MAX_AGE is read before ACTUAL_AGE; a
        // missing key yields null, which fails on unboxing.
        return new PasswordExpiredViolation((Integer) parameters(values).get(MAX_AGE), (Integer) parameters(values).get(ACTUAL_AGE));
    }

}
