/*
 * Parses a session termination cookie value of the form reason followed by colon-separated
 * key=value pairs into a reason string and an unmodifiable map. The constructor checks the whole
 * value against a pattern before splitting it. isPenaltyPointThresholdHit then compares the total
 * penalty points entry with a given maximum.
 */
package com.taldezo.iam.core.misc.util.airlock;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

@SuppressFBWarnings(value = "REDOS",
        justification = "Match of COOKIE_PATTERN is never against untrusted input and REDOS is only theoretical.")
public class AirlockSessionTerminationInfo {

    private static final String KEY_FOR_TOTAL_PENALTY_POINTS = "TOTAL_PENALTY_POINTS";
    private static final String CLIENT_FINGERPRINTING = "ClientFingerprinting";

    /**
     * The first part has no colons, and each later part has exactly one equals sign. This makes
     * every split at the constructor yield a two-element array.
     */
    private static final Pattern COOKIE_PATTERN = Pattern.compile("[^:]+(:[^:=]+=[^:=]+)*");

    public AirlockSessionTerminationInfo(String cookieValue) {
        assertCorrectFormOfSessionTerminationReasonCookie(cookieValue);
        this.reason = cookieValue.split(":")[0];
        // For example, "ClientFingerprinting:TOTAL_PENALTY_POINTS=12" gives the map
        // {TOTAL_PENALTY_POINTS=12}. A key that appears twice makes toUnmodifiableMap throw
        // IllegalStateException.
        this.extraMap = Arrays.asList(cookieValue.split(":"))
                .subList(1, cookieValue.split(":").length)
                .stream()
                .map(elem -> elem.split("="))
                .collect(Collectors.toUnmodifiableMap(
                        e -> e[0],
                        e -> e[1]
                ));
    }

    public boolean isPenaltyPointThresholdHit(Optional<Integer> maxScore) {
        if(maxScore.isPresent() && reason.equals(CLIENT_FINGERPRINTING)) {
            try {
                // A missing key yields null, which parseInt rejects like a non-numeric value. With
                // 12 points and a maximum of 10, this returns true.
                return Integer.parseInt(extraMap.get(KEY_FOR_TOTAL_PENALTY_POINTS)) >= maxScore.get();
            } catch (NumberFormatException e) {
                throw new IllegalStateException(String.format("The reason of the session termination is"
                        + " %s but %s does not contain a parsable integer.", CLIENT_FINGERPRINTING, KEY_FOR_TOTAL_PENALTY_POINTS), e);
            }
        }
        return false;
    }

    private void assertCorrectFormOfSessionTerminationReasonCookie(String cookieValue) {
        if (!COOKIE_PATTERN.matcher(cookieValue).matches()) {
            throw new IllegalStateException("The cookie value of the session termination reason is not of the correct form.");
        }
    }

    private final String reason;

    @SuppressFBWarnings(justification = "generated code")
    public String getReason() {
        return reason;
    }

    private final Map<String, String> extraMap;

    @SuppressFBWarnings(justification = "generated code")
    public Map<String, String> getExtraMap() {
        return extraMap;
    }
}
