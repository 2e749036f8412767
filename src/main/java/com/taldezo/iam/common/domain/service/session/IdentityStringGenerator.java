package com.taldezo.iam.common.domain.service.session;

import com.taldezo.iam.security.util.SeededSecureRandom;

import java.security.SecureRandom;

/**
 * Generate the identity string. Uses {@link SeededSecureRandom}.
 *
 */
public final class IdentityStringGenerator {

    /**
     * Random values come from [GSID_OFFSET, GSID_RANGE), i.e. 100000000 to 899999999, so each part
     * always has exactly nine digits.
     */
    private static final int GSID_OFFSET = 100_000_000;
    private static final int GSID_RANGE = 900_000_000;


    private IdentityStringGenerator() {
    }

    /**
     * Generates a identity String that does not contain any information about a user, his agent, etc.
     * It is just the concatenation of two random numbers.
     *
     * @return the identity string
     */
    public static String generateIdentityString() {
        SecureRandom secureRandom = SeededSecureRandom.getInstance();
        int s1 = secureRandom.nextInt(GSID_OFFSET, GSID_RANGE);
        int s2 = secureRandom.nextInt(GSID_OFFSET, GSID_RANGE);
        // Because both parts are nine digits, the result is always 18 digits, e.g. "123456789" +
        // "876543210".
        return Integer.toString(s1) + s2;
    }
}
