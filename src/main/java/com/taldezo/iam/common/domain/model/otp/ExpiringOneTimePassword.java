/*
 * Holds a one-time code with an expiry instant, which is computed from a validity duration and a
 * clock, and checks candidate codes against it. verify checks expiry first, so an expired code
 * reports EXPIRED even when the candidate matches. Only after that does the equality strategy
 * choose between SUCCESS and WRONG_VALUE. renewValidity builds a new instance with the same value
 * and validity, so the window starts again from the current time.
 */
package com.taldezo.iam.common.domain.model.otp;

import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.otp.OneTimePassword;
import com.taldezo.iam.common.api.domain.model.otp.Otp;
import com.taldezo.iam.common.api.domain.model.otp.OtpEqualityStrategy;
import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import java.time.Duration;
import java.time.Instant;

@Getter
@EqualsAndHashCode
@AllArgsConstructor
public final class ExpiringOneTimePassword implements OneTimePassword {

    private final Otp value;
    
    private final Instant expiresAt;
    private final Duration validity;
    
    /**
     * The clock is left out of equals and hashCode, so codes with the same value, expiry and
     * validity are equal whatever clock they use.
     */
    @EqualsAndHashCode.Exclude
    private final TimeProvider timeProvider;


    ExpiringOneTimePassword(Otp value, Duration validity, TimeProvider timeProvider) {
        this.value = value;
        this.validity = validity;
        this.timeProvider = timeProvider;
        
        // Expiry is fixed once, at construction: a clock reading of T with a 5-minute validity
        // gives expiresAt T+5min.
        this.expiresAt = timeProvider.getCurrentInstant().plus(validity);
    }


    @Override
    public OneTimeCodeVerificationResult verify(final UnverifiedOtp otherValue, OtpEqualityStrategy strategy) {
        if (isExpired()) {
            return OneTimeCodeVerificationResult.EXPIRED;
        } else if (strategy.equals(value, otherValue)) {
            return OneTimeCodeVerificationResult.SUCCESS;
        } else {
            return OneTimeCodeVerificationResult.WRONG_VALUE;
        }
    }

    private boolean isExpired() {
        // isAfter is strict, so a check made at exactly expiresAt still counts as valid.
        return now().isAfter(expiresAt);
    }

    @Override
    public ExpiringOneTimePassword renewValidity() {
        return new ExpiringOneTimePassword(value, validity, timeProvider);
    }

    /**
     * Returns the current value of the one-time code.
     *
     * @return the value
     */
    public Otp value() {
        return value;
    }

    private Instant now() {
        return timeProvider.getCurrentInstant();
    }
}
