/*
 * Supplies HOTP counter challenges. constructChallengesWindows turns the stored counter into the
 * next windowsSize values to try, and after a match refreshUserData stores the matching value as
 * the new counter, so the next window starts just past it. ensureFreshness accepts every call, so
 * replay protection rests on the counter moving forward.
 */
package com.taldezo.iam.core.misc.impl.tokenverifier.oathotp;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;

import java.util.LinkedList;
import java.util.List;

import javax.crypto.Mac;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Handle the Challenges for HOTP. In this case the challenges are a small
 * number of incrementing counter values.
 */
@Plugin( //
		displayName = "OATH OTP Event-based Challenge Handler", //
		description = "Handle the Challenges for HOTP. " //
				+ "In this case the challenges are a small number of incrementing counter values. " //
)
@PluginLicenseRestriction ( moduleAffiliation={HotpChallengeHandler.MOBILE_OTP, "OathOtp"} )
@Builder  @NoArgsConstructor
@AllArgsConstructor
public class HotpChallengeHandler implements ChallengeHandler {

	// Also listed as a module in this class's license restriction.
	static final String MOBILE_OTP = "MobileOTP";

	// If nothing sets this field, it stays 0 and the challenge loop adds nothing.
	@IntegerProperty(//
			optional = true, //
			minValue = 1, maxValue = 1000000000, //
			defaultValue = 10, exampleValues = { 1, 10, 30 }, //
			description = "<p>The window size defines the number of codes that are allowed to be skipped. "
					+ "This is required if the user accidentally generated OTPs that he did not use. "
					+ "</p><p>This value cannot be to big for security reasons. If the value is too small, "
					+ "the convenience is not given, since the users must to often synchronize his token.</p>"
	)
	private int windowsSize;


	@Override
	public List<Long> constructChallengesWindows(OtpCredBeanData usrData) {
		long challenge = usrData.getCounter();
		List<Long> challenges = new LinkedList<>();
		// Starts at 1 so the current counter is never tried again; counter 5 with window 3 gives
		// 6, 7, 8.
		for (long i = 1; i <= windowsSize; i++) {
			challenges.add(challenge + i);
		}
		return challenges;
	}

	@Override
	public OtpCredBeanData refreshUserData(OtpCredBeanData usrData, List<Long> challenges, long challenge) {
		// Only the matched value is used here; the challenges list is ignored.
		usrData.setCounter(challenge);
		return usrData;
	}

	@Override
	public boolean ensureFreshness(String userId, long timeslot, String otp, Mac mac, long offset) {
		return true; // HOTP does not use time, each event as a next otp consumes it, so it is never consumed twice
	}

	@Override
	public String getAuthMethodShortDesc() {
		return "(H)OTP";
	}

	@Override
	public boolean isTimeBased() {
		return false;
	}
}
