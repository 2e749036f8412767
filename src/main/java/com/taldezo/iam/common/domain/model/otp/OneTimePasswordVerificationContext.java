/*
 * Pairs a non-empty hash with an expiration time and answers whether it has expired at a given
 * time.
 */
package com.taldezo.iam.common.domain.model.otp;

import com.google.common.base.Preconditions;

import lombok.Builder;
import lombok.Value;

import java.util.Arrays;
import java.util.Date;

@Builder
@Value
public class OneTimePasswordVerificationContext {

    byte[] hash;

    Date expirationTime;


    public OneTimePasswordVerificationContext(byte[] hash, Date expirationTime) {
        Preconditions.checkArgument(hash != null && hash.length > 0);

        // The array is copied, so later changes to the caller's array do not change the stored
        // hash.
        this.hash = Arrays.copyOf(hash, hash.length);
        this.expirationTime = expirationTime;
    }


    public boolean isExpiredAt(Date time) {
        Preconditions.checkNotNull(time);

        // Expiry is inclusive here: at exactly expirationTime this returns true, since after() is
        // false for equal times.
        return !expirationTime.after(time);
    }
}
