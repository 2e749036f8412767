package com.taldezo.iam.core.misc.impl.tokenverifier.oathotp;

import java.util.List;

import javax.crypto.Mac;

/**
 * Interface that needs to be implemented for special handling of time-based and
 * event-based challenges. A time-based challenge is used e.g. for TOTP, and an
 * event based challenge is used e.g. for HOTP or mOTP.
 */
public interface ChallengeHandler {

	/**
	 * Construct the challenges (time slots or challenge windows) that the OTP
	 * value supplied by the user will be checked against.
	 *
	 * @param usrData
	 *            token related user data
	 * @return list of challenge values
	 */
	List<Long> constructChallengesWindows(OtpCredBeanData usrData);

	/**
	 * Update the token related user data after a successful verification.
	 *
	 * @param usrData
	 *            token related user data
	 * @param challenges
	 *            challenges used for token verification
	 * @param usedchallenge
	 *            challenge of the token that was used for verification
	 * @return The updated user data.
	 */
    OtpCredBeanData refreshUserData(OtpCredBeanData usrData, List<Long> challenges, long usedchallenge);

	/**
	 * @return String that describes the type of an authenticator
	 */
	String getAuthMethodShortDesc();

    /**
     * @param userId
     * @param timeslot
     * @return true if it is the first time this time slot is used
     */
    boolean ensureFreshness(String userId, long timeslot, String otp, Mac mac, long additionalData);

    /**
     * True when the challenges are time slots, as for TOTP. The event-based HOTP handler returns
     * false and accepts every freshness check, because storing the used counter in refreshUserData
     * already blocks reuse.
     */
    boolean isTimeBased();
}
