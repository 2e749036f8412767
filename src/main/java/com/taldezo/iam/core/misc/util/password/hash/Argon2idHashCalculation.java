package com.taldezo.iam.core.misc.util.password.hash;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;

/**
 * Holds fixed Argon2id cost parameters; each call hashes one password with the given salt into a
 * PHC string.
 */
public final class Argon2idHashCalculation {

    private final int tagLength;
    private final int m;
    private final int t;
    private final int p;

    /**
     * @param tagLength The length of the generated tag in bytes.
     * @param m         The number of 1KiB memory blocks.
     * @param t         The number of iterations.
     * @param p         The degree of parallelism.
     */
    public Argon2idHashCalculation(int tagLength, int m, int t, int p) {
        if (tagLength < 4) {
            throw new IllegalArgumentException("value tagLength must be greater than 4");
        }
        // RFC 9106 requires at least 8 KiB per lane, e.g. p=4 needs m of at least 32.
        if (m < 8 * p) {
            throw new IllegalArgumentException(String.format("value m must be greater than %d", 8 * p));
        }
        if (t < 1) {
            throw new IllegalArgumentException("value t must be greater than 0");
        }
        // 0xffffff is 16777215, the largest lane count Argon2 allows.
        if (p < 1 || p > 0xffffff) {
            throw new IllegalArgumentException(String.format("value p '%d' must be between 1 and 16777215 (both including)", p));
        }

        this.tagLength = tagLength;
        this.m = m;
        this.t = t;
        this.p = p;
    }

    /**
     * Generates Argon2id hash using the given parameters. The result is a PHC formatted string that includes the
     * parameters (version, m, t, p), the salt, and the hash.
     *
     * @param salt     The salt used for hashing.
     * @param password The password to hash.
     * @return The generated hash.
     */
    public String generateHashString(byte[] salt, String password) {
        Argon2Parameters.Builder paraBuilder = new Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
            .withVersion(Argon2Parameters.ARGON2_VERSION_13)
            .withIterations(t)
            .withMemoryAsKB(m)
            .withParallelism(p)
            .withSalt(salt);

        Argon2BytesGenerator generator = new Argon2BytesGenerator();
        generator.init(paraBuilder.build());
        var passwordHash = new byte[tagLength];

        // The password is hashed as UTF-8 bytes, and the tag fills exactly tagLength bytes.
        generator.generateBytes(password.getBytes(StandardCharsets.UTF_8), passwordHash);

        // m, t, p and the salt go into the string so a check can recompute the hash from the
        // stored value alone.
        var args = new Argon2Utils.Argon2idArguments(m, t, p, salt, passwordHash);
        return Argon2Utils.createPhcFormattedString(args);
    }
}
