/*
 * Converts Argon2id settings, salt and tag to and from one PHC-style text string, so the cost
 * settings are stored with each hash. createPhcFormattedString builds the string that
 * Argon2idHashCalculation returns. parsePhcString reads a stored string back into an
 * Argon2idArguments record so the hash can be recomputed. Both methods share the key constants and
 * the fixed version field, so a change on one side must be matched on the other.
 */
package com.taldezo.iam.core.misc.util.password.hash;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.base.misc.util.Base64Util;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.NonNull;

/**
 * Formats and parses Argon2id hashes as PHC strings.
 */
public final class Argon2Utils {

    private static final String ALGORITHM_NAME = "argon2id";
    private static final String SEPARATOR = "$";
    private static final String MEMORY_KEY = "m";
    private static final String ITERATION_KEY = "t";
    private static final String PARALLELISM_KEY = "p";
    private static final String SALT_KEY = "salt";
    private static final String HASH_KEY = "hash";

    /**
     * Matches the whole input with the fields in the fixed order m, t, p, where the version must
     * be exactly 19 and the salt and hash are any run of non-dollar characters, e.g.
     * $argon2id$v=19$m=19456,t=2,p=1$<salt>$<hash>.
     */
    private static final Pattern ARGON2ID_PATTERN = Pattern.compile(
        "\\$" + ALGORITHM_NAME + "\\$v=19\\$"
            + MEMORY_KEY + "=(?<" + MEMORY_KEY + ">\\d+)," + ITERATION_KEY + "=(?<" + ITERATION_KEY + ">\\d+),"
            + PARALLELISM_KEY + "=(?<" + PARALLELISM_KEY + ">\\d+)\\$(?<" + SALT_KEY + ">[^$]+)\\$(?<" + HASH_KEY + ">[^$]+)");

    static String createPhcFormattedString(Argon2idArguments args) {
        Objects.requireNonNull(args, "args must not be null");
        // Writes the parameters in the same order and with the same keys that ARGON2ID_PATTERN
        // expects, and Base64-encodes the salt and hash without padding.
        return SEPARATOR + ALGORITHM_NAME + SEPARATOR + "v=19" + SEPARATOR
            + MEMORY_KEY + "=" + args.m + "," + ITERATION_KEY + "=" + args.t + "," + PARALLELISM_KEY + "=" + args.p
            + SEPARATOR + Base64Util.encodeToStringWithoutPadding(args.salt)
            + SEPARATOR + Base64Util.encodeToStringWithoutPadding(args.passwordHash);
    }

    /**
     * Every RuntimeException becomes a failure Result instead of being thrown. That covers an
     * empty string, a non-matching string, a number too large for int in parseInt, and a decoding
     * error. This method rejects only m below 8 or t or p below 1; stricter limits are left to
     * Argon2idHashCalculation.
     */
    static Result<Argon2idArguments, RuntimeException> parsePhcString(@NonNull String phcFormattedString) {
        try {
            if (phcFormattedString.isEmpty()) {
                throw new IllegalArgumentException("PHC formated string must not be empty");
            }

            Matcher matcher = ARGON2ID_PATTERN.matcher(phcFormattedString);
            if (!matcher.matches()) {
                throw new IllegalArgumentException("Invalid or unsupported PHC string format");
            }

            int m = Integer.parseInt(matcher.group(MEMORY_KEY));
            int t = Integer.parseInt(matcher.group(ITERATION_KEY));
            int p = Integer.parseInt(matcher.group(PARALLELISM_KEY));

            // Perform basic checks for unsupported values
            if (m < 8 || t <= 0 || p <= 0) {
                throw new IllegalArgumentException(String.format("Invalid or unsupported Argon2id PHC parameters: m = %d, t = %d, p = %d", m, t, p));
            }

            byte[] salt = Base64Util.decode(matcher.group(SALT_KEY));
            byte[] passwordHash = Base64Util.decode(matcher.group(HASH_KEY));

            return Result.result(new Argon2idArguments(m, t, p, salt, passwordHash));
        } catch (RuntimeException e) {
            return Result.failure(e);
        }
    }


    /**
     * The record keeps the arrays as passed in, and its generated equals compares array fields by
     * reference, not by content.
     */
    public record Argon2idArguments(int m, int t, int p, byte[] salt, byte[] passwordHash) {
    }

    @SuppressFBWarnings(justification = "generated code")
    private Argon2Utils() {
    }
}
