/*
 * Supplies the time-based challenge candidates, replay checks and offset tracking that
 * OathTokenVerifierDelegate uses for TOTP codes. constructChallengesWindows lists the server's
 * current slot first and then the slots around the user's stored offset. The delegate measures a
 * matched slot against that first entry, and refreshUserData may store the difference as the new
 * offset. Used codes are tracked in a list held by this instance, so replay detection covers only
 * codes checked through the same handler.
 */
package com.taldezo.iam.core.misc.impl.tokenverifier.oathotp;

import com.taldezo.iam.core.misc.util.oathotp.OathOtpUtilities;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;

import java.util.LinkedList;
import java.util.List;

import javax.crypto.Mac;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * <p>
 * Handle TOTP Challenges (Timeslots).
 * </p>
 *
 */
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Plugin(displayName = "OATH OTP Time-based Challenge Handler",
        description = "Handle TOTP Challenges (Timeslots).")
@PluginLicenseRestriction(moduleAffiliation = {"MobileOTP", "OathOtp"})
public class TotpChallengeHandler implements ChallengeHandler {
    static final String MOBILE_OTP = "MobileOTP";

    @IntegerProperty(description = "<p>The window size defines how many time slots before and after the"
            + " current time slot that are allowed for the OTP verification. The length of a time slot is 30s."
            + " The window is symmetric. For a window size of 1, the time slots before and after the current time slot are"
            + " allowed, in addition to the current time slot."
            + " Extending the time-window is required if the client's clock is not in perfect sync with the server"
            + " clock (e.g. for hardware tokens).</p><p>This value must be as small as possible for security reasons."
            + " On the other"
            + " hand, if the value is too small, usability may be impacted.</p>",
            optional = true,
            minValue = 0, maxValue = 500_000_000,
            defaultValue = 1,
            exampleValues = {1, 5, 20})
    private int windowsSize;

    @BooleanProperty(description = "This property enables automatic clock sync. This can be handy in case of"
            + " slowly diverging clocks. If enabled, when the user provided a correct OTP, the concerning time-slot"
            + " is considered as the user's current time-slot. (this may be different from the servers"
            + " current time-slot, because the window-size is usually &gt; 0. )",
            optional = true,
            defaultValue = "true")
    private boolean autoTimeShift;

    // One list per handler instance, shared by all users verified through it.
    private final IConsumedOtp consumedTimeslots = new ConsumedTimestampsList();

    @Override
    public List<Long> constructChallengesWindows(final OtpCredBeanData userData) {
        // The server's current slot number must stay first in the list, since the delegate and
        // refreshUserData compute offsets relative to challenges.getFirst().
        long challenge = OathOtpUtilities.calcTotpSequenceNumber(System.currentTimeMillis());
        List<Long> challenges = new LinkedList<>();
        //current server time challenge
        challenges.add(challenge);

        //last used timeslot (this can be early in the future, or very long ago)
        if (userData.getOffset() != 0L) {
            challenges.add(challenge + userData.getOffset());
        }

        // windows challenges
        for (long i = 1; i <= windowsSize; i++) {
            // user's current timeslot + windows
            challenges.add(challenge + userData.getOffset() + i);
            // user's current timeslot - windows
            challenges.add(challenge + userData.getOffset() - i);
        }
        return challenges;
    }

    @Override
    public OtpCredBeanData refreshUserData(final OtpCredBeanData userData, final List<Long> challenges,
                                           final long challenge) {
        // A match at slot 1004 with server slot 1000 stores offset 4. With auto shift off the
        // offset never changes here, so drift is tolerated only within the window around the old
        // offset.
        if (autoTimeShift) {
            //challenge is the user's new current challenge
            //calculate new actual offset to the server
            userData.setOffset(challenge - challenges.getFirst());
        }
        return userData;
    }

    @Override
    public String getAuthMethodShortDesc() {
        return "(T)OTP";
    }


    @Override
    public boolean ensureFreshness(final String userId, final long timeslot, final String otp, final Mac mac,
            final long offset) {
        return consumedTimeslots.ensureFreshness(userId, timeslot, otp, mac, offset);
    }

    @Override
    public boolean isTimeBased() {
        return true;
    }

    public int getWindowsSize() {
        return windowsSize;
    }
}
