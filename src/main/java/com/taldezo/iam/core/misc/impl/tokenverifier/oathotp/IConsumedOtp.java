/*
 * Single-method contract for rejecting an OTP whose time slot was already consumed.
 */
package com.taldezo.iam.core.misc.impl.tokenverifier.oathotp;

import javax.crypto.Mac;

public interface IConsumedOtp {

    boolean ensureFreshness(String userId, long timeslot, String otp, Mac mac, long additionalData);
}
