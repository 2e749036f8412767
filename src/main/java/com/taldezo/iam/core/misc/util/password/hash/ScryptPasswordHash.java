/*
 * Hashes passwords with scrypt and stores the result as the decimal iteration count, a '|' byte, a
 * random 32-byte salt and the 32-byte derived key. getPasswordHash computes the iteration count as
 * 2 to the power of iterationsExponent and assembles those parts. checkPasswordHash parses the
 * count and salt back out of the stored value and recomputes the key with them. Block size and
 * parallelization come from the current fields, so only those two must match what was used when
 * hashing. Verification tries UTF-8 and falls back to ISO-8859-1 bytes only when they differ.
 */
package com.taldezo.iam.core.misc.util.password.hash;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.security.util.SecureComparison;
import com.taldezo.iam.security.util.SeededSecureRandom;
import com.google.common.primitives.Bytes;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;
import java.util.Random;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.bouncycastle.crypto.generators.SCrypt;

@Plugin(description = "Password hash plugin that uses scrypt for hashing.\n" +
        "Scrypt is a key derivation function designed to be computationally expensive and memory-hard, " +
        "making it resistant to brute-force attacks.\n" +
        "<p>The configuration allows tuning of the algorithm's parameters (N, r, p). " +
        "Tuning these parameters correctly is crucial to ensure both\n" +
        "strong security and reasonable performance on the target hardware.</p>\n" +
        "<p>It is recommended to perform benchmark tests with this plugin " +
        "on the actual hardware of the productive system to determine\n" +
        "the highest possible parameters (security) while still ensuring a good user experience, " +
        "e.g. acceptable authentication times.</p>\n" +
        "<p>The configuration defaults are based on the latest security recommendations, " +
        "without taking specific hardware characteristics into account.</p>" +
        "<p><b>Security note:</b> The scrypt algorithm is no longer recommended for password hashing. " +
        "Use \"Argon2id Password Hash\" instead.</p>")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ScryptPasswordHash implements RawPasswordHash {

    private static final int SALT_LENGTH_IN_BYTES = 32;
    private static final int HASH_LENGTH_IN_BYTES = 32;
    /**
     * Separates the decimal iteration count from the binary salt. Digits never equal this byte, so
     * the first occurrence in a well-formed value is always the separator, even if salt bytes
     * contain it too.
     */
    private static final byte SEPARATOR = '|';
    private static final Random RANDOM = SeededSecureRandom.getInstance();

    /**
     * Only the resulting count is persisted, not the exponent. For example, the default 17 is
     * written as "131072".
     */
    @IntegerProperty(
            description = "Controls the overall computational and memory cost.\n" +
                    "The exponent is used to compute the number of iterations (2<sup>N</sup>).\n" +
                    "The value must be less than 128 * r / 8, where r is the block size.\n" +
                    "<p>The number of iterations is stored together with the hash value.\n" +
                    "That means this value can be increased or decreased without losing backward compatibility.</p>",
            displayName = "Iterations Exponent (N)",
            exampleValues = {15, 16, 17},
            defaultValue = 17,
            optional = true)
    private int iterationsExponent;

    /**
     * Passed straight to scrypt and never stored, so every existing hash depends on it staying the
     * same.
     */
    @IntegerProperty(
            description = "Fine-tunes sequential memory read size and performance.\n" +
                    "<p>The default value should be suitable for most applications.\n" +
                    "If a higher cost for brute-force attacks is desired, consider adjusting the iteration exponent (N)" +
                    " instead.</p>\n" +
                    "<p>This value is not stored with the hash value. " +
                    "Changing it will break compatibility with existing hashes.\n" +
                    "Use the \"Combined Password Hash\" to allow for a transition from an old value to a new value" +
                    ".</p>",
            displayName = "Block Size (r)",
            exampleValues = 8,
            defaultValue = 8,
            optional = true)
    private int blockSize;

    @IntegerProperty(
            description = "Affects CPU cost and how many independent threads can be used.\n" +
                    "<p>Must be a positive integer less than or equal to (2<sup>31</sup>-1) / (128 * r * 8), " +
                    "where r is the block size.</p>\n" +
                    "<p>The default value should be suitable for most applications.\n" +
                    "If a higher cost for brute-force attacks is desired, consider adjusting the iteration exponent (N)" +
                    " instead.</p>\n" +
                    "<p>This value is not stored with the hash value. " +
                    "Changing it will break compatibility with existing hashes.\n" +
                    "Use the \"Combined Password Hash\" to allow for a transition from an old value to a new value" +
                    ".</p>",
            displayName = "Parallelization Parameter (p)",
            exampleValues = 1,
            defaultValue = 1,
            optional = true)
    private int parallelizationParameter;


    @Override
    public byte[] getPasswordHash(String password) {
        byte[] salt = createSalt();
        // 2^N is computed in double and cast to int. For example, 17 gives 131072; under Java's
        // narrowing rules, exponents of 31 or more become Integer.MAX_VALUE.
        int iterations = (int) Math.pow(2, iterationsExponent);
        byte[] hashValue = computeHashValue(password.getBytes(StandardCharsets.UTF_8), salt, iterations);

        // For example, an exponent of 17 yields "131072|" (7 bytes), the 32-byte salt and the
        // 32-byte key: 71 bytes in all.
        return assembleHash(iterations, salt, hashValue);
    }

    @Override
    public boolean checkPasswordHash(String password, byte[] passwordHash) {
        byte[] passwordPlainUtf8 = password.getBytes(StandardCharsets.UTF_8);
        boolean result = checkPasswordHash(passwordPlainUtf8, passwordHash);
        if (!result) {
            byte[] passwordPlainLatin1 = password.getBytes(StandardCharsets.ISO_8859_1);
            // A second scrypt run is costly, so the ISO-8859-1 attempt runs only when its bytes
            // differ from the UTF-8 bytes. For pure-ASCII passwords they are identical, and the
            // retry is skipped.
            if (!SecureComparison.isEqual(passwordPlainUtf8, passwordPlainLatin1)) {
                result = checkPasswordHash(passwordPlainLatin1, passwordHash);
            }
        }
        return result;
    }

    private boolean checkPasswordHash(byte[] passwordPlain, byte[] passwordHash) {
        Objects.requireNonNull(passwordHash, "password hash must not be null");
        final ParseResult parameters;

        // Any malformed stored value counts as a mismatch, so callers never see a parse failure.
        try {
            parameters = parseHash(passwordHash);
        } catch (ParseException e) {
            return false;
        }

        // Uses the iteration count read from the stored value, not the configured exponent. This
        // keeps hashes made under an earlier exponent verifiable.
        byte[] recomputedHash = computeHashValue(passwordPlain, parameters.getSalt(), parameters.getIterations());

        // Only the key part is compared. The count and salt were already used to recompute it.
        return SecureComparison.isEqual(parameters.getHashValue(), recomputedHash);
    }

    private ParseResult parseHash(byte[] hash) throws ParseException {
        int separatorPosition = Bytes.indexOf(hash, SEPARATOR);
        // Requires room for the salt and key after the separator. With "131072|" at the front,
        // anything under 71 bytes is rejected.
        if (separatorPosition < 0 || separatorPosition + 1 + SALT_LENGTH_IN_BYTES + HASH_LENGTH_IN_BYTES > hash.length) {
            throw new ParseException();
        }

        byte[] iterationBytes = Arrays.copyOfRange(hash, 0, separatorPosition);
        int iterations;
        try {
            // The prefix must be a decimal integer. An empty prefix (separator at index 0) or
            // non-digit bytes fail parsing and are reported as ParseException.
            iterations = Integer.parseInt(new String(iterationBytes, StandardCharsets.UTF_8));
        } catch (NumberFormatException e) {
            throw new ParseException();
        }

        byte[] salt = Arrays.copyOfRange(hash, separatorPosition + 1, separatorPosition + 1 + SALT_LENGTH_IN_BYTES);
        // The key part takes every byte after the salt, so extra trailing bytes stay in the
        // compared value.
        byte[] hashValue = Arrays.copyOfRange(hash, separatorPosition + 1 + SALT_LENGTH_IN_BYTES, hash.length);

        return new ParseResult(iterations, salt, hashValue);
    }

    private byte[] assembleHash(int iterations, byte[] salt, byte[] hash) {
        return Bytes.concat(iterationsBytes(iterations), new byte[]{SEPARATOR}, salt, hash);
    }

    private static byte[] iterationsBytes(int iterations) {
        return Integer.toString(iterations).getBytes(StandardCharsets.UTF_8);
    }

    private byte[] computeHashValue(byte[] passwordPlain, byte[] salt, int iterations) {
        Objects.requireNonNull(salt, "salt must not be null");
        // The count is used as scrypt's cost parameter N together with the configured r and p, and
        // always produces a 32-byte key.
        return SCrypt.generate(passwordPlain, salt, iterations, blockSize, parallelizationParameter, HASH_LENGTH_IN_BYTES);
    }

    private static byte[] createSalt() {
        byte[] res = new byte[SALT_LENGTH_IN_BYTES];
        RANDOM.nextBytes(res);
        return res;
    }

    private static final class ParseException extends Exception {
    }

    /**
     * Holds the parsed pieces for one check. The constructor copies both arrays, so the result
     * does not share them with the caller.
     */
    @Getter(AccessLevel.PACKAGE)
    private static final class ParseResult {
        private final byte[] hashValue;
        private final byte[] salt;
        private final int iterations;

        ParseResult(int iterations, byte[] salt, byte[] hashValue) {
            this.iterations = iterations;
            this.salt = Arrays.copyOf(salt, salt.length);
            this.hashValue = Arrays.copyOf(hashValue, hashValue.length);
        }
    }
}
