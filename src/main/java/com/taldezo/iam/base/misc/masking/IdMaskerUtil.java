/*
 * Masks an identifier from the left by replacing letters and digits with '*' while keeping the
 * last visibleDigitsAtEnd of them. Other characters stay in place and are not counted, so
 * ("12-34-56", 2) gives "**-**-56".
 */
package com.taldezo.iam.base.misc.masking;

import org.apache.commons.lang3.StringUtils;

public final class IdMaskerUtil {

    private static final char MASK_CHARACTER = '*';

    private IdMaskerUtil() {
        // Make static class
    }

    public static String maskFromStart(final String inputToMask, final int visibleDigitsAtEnd) {
        // Blank input or a negative count is returned as given.
        if (StringUtils.isBlank(inputToMask) || (visibleDigitsAtEnd) < 0) {
            return inputToMask;
        }

        final char[] chars = inputToMask.toCharArray();
        int digitIndexFromRightStartingWithOne = 0;
        for (int i = chars.length - 1; i >= 0; i--) {
            final char c = chars[i];
            if (Character.isDigit(c) || Character.isLetter(c)) {
                digitIndexFromRightStartingWithOne++;
                if (digitIndexFromRightStartingWithOne > visibleDigitsAtEnd) {
                    chars[i] = MASK_CHARACTER;
                }
            }
        }
        return new String(chars);
    }
}
