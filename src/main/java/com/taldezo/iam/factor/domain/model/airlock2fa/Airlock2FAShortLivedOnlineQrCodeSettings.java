package com.taldezo.iam.factor.domain.model.airlock2fa;

import java.time.Duration;

/**
 * Domain model for the settings used for short-lived online QR codes.
 *
 * @param validity
 *     validity of a single online QR Code
 * @param validityOverlap
 *     overlap with previously displayed QR Code
 * @param sessionTimeout
 *     session timeout
 */
public record Airlock2FAShortLivedOnlineQrCodeSettings(Duration validity, Duration validityOverlap, Duration sessionTimeout) {

    /**
     * The integers are taken as seconds.
     */
    public static Airlock2FAShortLivedOnlineQrCodeSettings shortLivedOnlineQrCodeSettings(int validity, int validityOverlap, int sessionTimeout) {
        return new Airlock2FAShortLivedOnlineQrCodeSettings(
            Duration.ofSeconds(validity),
            Duration.ofSeconds(validityOverlap),
            Duration.ofSeconds(sessionTimeout));
    }

    /**
     * @return exchange token lifetime
     */
    public Duration tokenLifetime() {
        // The casts to int truncate durations longer than Integer.MAX_VALUE seconds.
        return Duration.ofSeconds(
            computeTokenLifetime(
                (int) validity.toSeconds(),
                (int) validityOverlap.toSeconds()));
    }

    /**
     * @return number of exchange tokens to generate for this session
     */
    public int exchangeTokenCount() {
        return computeNumberOfExchangeTokens(
                (int) validity.toSeconds(),
                (int) validityOverlap.toSeconds(),
                (int) sessionTimeout.toSeconds());
    }

    /**
     * @return token's lifetime in seconds
     */
    public static int computeTokenLifetime(int validity, int overlap) {
        if(validity <= overlap) {
            throw new IllegalArgumentException("Validity must be strictly larger than the overlap.");
        }
        // Example: validity 30 and overlap 10 give a token lifetime of 20 seconds.
        return validity - overlap;
    }

    /**
     * @return total number of token that should be generated
     */
    public static int computeNumberOfExchangeTokens(int validity, int overlap, int sessionTimeout) {
        int tokenLifetime = computeTokenLifetime(validity, overlap);
        // Taken together with the check above, this requires validity to be greater than twice the
        // overlap. For example, 30 and 15 is rejected.
        if(tokenLifetime <= overlap) {
            throw new IllegalArgumentException("Token lifetime must be strictly larger than overlap.");
        }
        // This is ceiling division. With a lifetime of 20, a timeout of 300 gives 15 tokens and a
        // timeout of 310 gives 16.
        int numTokens = sessionTimeout / tokenLifetime;
        if(sessionTimeout % tokenLifetime != 0) {
            numTokens += 1;
        }
        return numTokens;
    }

}
