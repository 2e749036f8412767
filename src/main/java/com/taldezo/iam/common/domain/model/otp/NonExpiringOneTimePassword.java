/*
 * Wraps a one-time code that has no time limit. Verification depends only on the given equality
 * strategy, so the result is SUCCESS or WRONG_VALUE and never EXPIRED. Instances are created
 * through the public static factory method or the package-private constructor, which the factory
 * and mapifier use.
 */
package com.taldezo.iam.common.domain.model.otp;

import com.taldezo.iam.common.api.domain.model.otp.OneTimePassword;
import com.taldezo.iam.common.api.domain.model.otp.Otp;
import com.taldezo.iam.common.api.domain.model.otp.OtpEqualityStrategy;
import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public final class NonExpiringOneTimePassword implements OneTimePassword {

    private final Otp value;


    public static NonExpiringOneTimePassword nonExpiringOneTimeCode(Otp value) {
        return new NonExpiringOneTimePassword(value);
    }

    @Override
    public OneTimeCodeVerificationResult verify(final UnverifiedOtp otherValue, OtpEqualityStrategy strategy) {
        if (strategy.equals(value, otherValue)) {
            return OneTimeCodeVerificationResult.SUCCESS;
        } else {
            return OneTimeCodeVerificationResult.WRONG_VALUE;
        }
    }
    
    @Override
    public NonExpiringOneTimePassword renewValidity() {
        // There is no deadline to reset, so renewing just returns an equal copy that holds the
        // same value.
        return new NonExpiringOneTimePassword(value);
    }

    /**
     * Returns the current value of the one-time code.
     *
     * @return the value
     */
    public Otp value() {
        return value;
    }
}
