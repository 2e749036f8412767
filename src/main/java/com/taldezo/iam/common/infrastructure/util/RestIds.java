package com.taldezo.iam.common.infrastructure.util;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.collection.Pair;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.security.util.SeededSecureRandom;

import java.util.Random;

/**
 * Helper methods to combine prefixes with Ids.
 * <p>
 * Some REST resources do not get their own wrapper objects. Those IDs start with the userId followed by a colon.
 */
public final class RestIds {

    private static final Random RANDOM_GENERATOR = SeededSecureRandom.getInstance();

    private RestIds() {
    }

    public static String combineIds(final UserId userId, final String elementId) {
        return String.format("%s:%s", userId.getValue(), elementId);
    }

    public static String combineIds(final UserIdentity userId, final String elementId) {
        return combineIds(userId.id(), elementId);
    }

    public static Pair<String, String> splitId(final String id) {
        // The last colon is used, so a user id that contains colons stays whole. For example,
        // "a:b:c" gives ("a:b", "c").
        final int lastColon = id.lastIndexOf(':');
        final String userId = id.substring(0, lastColon == -1 ? id.length() : lastColon);
        // Without a colon, the whole input becomes the user id and the element id is empty.
        final String elementId = lastColon == -1 ? "" : id.substring(lastColon + 1);
        return Pair.pair(userId, elementId);
    }

    /**
     * Generate an id that is comprised of the current time in milliseconds (modulo 10000) and a random number to
     * avoid collisions.
     *
     * @return generated id
     */
    public static String generateId() {
        // Keeps only the last four digits of the clock. For example, 1700000001234 gives 1234.
        final long time = System.currentTimeMillis() % 10000;
        // The remainder lies between -9999 and 9999, so abs always yields 0..9999. For example,
        // -42 becomes 0042, giving "1234:0042".
        final long random = Math.abs(RANDOM_GENERATOR.nextInt() % 10000);
        return String.format("%04d:%04d", time, random);
    }

}
