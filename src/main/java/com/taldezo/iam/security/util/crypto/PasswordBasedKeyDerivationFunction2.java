/*
 * Derives a 256-bit key and a 128-bit IV from a password with PBKDF2 from Bouncy Castle, and
 * records in a text prefix how to repeat that derivation. For encryption,
 * deriveParametersForEncryption picks a salt, either the fixed DEFAULT_PBE_SALT or 16 random
 * bytes. It then runs deriveParameters with the instance's iteration count and returns the key and
 * IV with the prefix "PBKDF2|<iterations>|<hex salt>". For decryption,
 * deriveParametersForDecryption parses that prefix back into a salt and an iteration count, with
 * the count bounded by maxPBKDF2Iterations. With no prefix, it falls back to the fixed salt and
 * 128 iterations.
 */
package com.taldezo.iam.security.util.crypto;

import com.taldezo.iam.security.util.SeededSecureRandom;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.encoders.Hex;

/**
 * A {@link KeyDerivationFuntion} based on PBKDF2 with configurable iteration
 * count, salt handling and key and IV sizes.
 * <p>
 * Two usage patterns are supported:
 * <dl>
 * <dt>An insecure mode with fixed defaults</dt>
 * <dd>A fixed default salt and a low iteration count are used.</dd>
 * <dt>A variant with secure parameters</dt>
 * <dd>A random salt and a high iteration count are used. Both are stored in the
 * prefix of the result so that they are available for decryption.</dd>
 * </dl>
 * To support both ways, this class is immutable and instantiated via static factory methods.
 * </p>
 */
public final class PasswordBasedKeyDerivationFunction2 implements KeyDerivationFuntion {

    /**
     * Fixed salt used in the insecure mode and for decrypting data without a prefix.
     */
    @VisibleForTesting
    static final byte[] DEFAULT_PBE_SALT = Hex
            .decode("fca0e420651ac42d78b950f60b5579f28484a7df76ec00a62de839d75def63de819875093381837ec04f2b76bdd5af0f5cada0dffb63fea4e0a6f75b94656a01d265ee73b5c5905571f7ee8b261374e45e5853809ccba0e49919349986584c9d0b8037f2724e562862e704cc41fa5d567d45b5354c625233e83c63528ec3b05ac812e25533c2cce756c0b3c387e8203b33a44e89d4b5ff9ded465833ed19500e408fb4ea54681b27fa8f9168b82c0c58f62a9f9838c867dcc00cf4ee180410c223fa4cda004716ea74a325d9e90aa23f92421621a3c07db533b69484a39e151909af66aa62eaa49e54f4e40489d56e03ec52941540fc1053cbe6b38e5ac7a533");

    /**
     * The default number of iterations.
     */
    private static final int DEFAULT_ITERATION_COUNT = 16000;

    /**
     * Legacy default number of iterations.
     */
    private static final int LEGACY_ITERATION_COUNT = 128;

    /**
     * Default IV size in bits.
     */
    private static final int DEFAULT_IV_SIZE = 128;

    /**
     * Default key size in bits.
     */
    private static final int DEFAULT_KEY_SIZE = 256;

    /**
     * The length of the generated salt, in bytes.
     */
    private static final int SALT_LENGTH_IN_BYTES = 16;

    /**
     * The prefix begins with this tag, and isSuitablePrefix checks only for it as a leading
     * string, so any prefix starting with "PBKDF2" is sent to parsePrefix.
     */
    private static final String PBKDF2 = "PBKDF2";

    /**
     * Separates the three prefix fields; neither a decimal iteration count nor a hex salt can
     * contain it.
     */
    private static final char SEPARATOR = '|';

    // Number of PBKDF2 iterations
    private final int iterations;
    // Maximum value for the number of PBKDF2 iterations
    private final int maxPBKDF2Iterations;
    // Required key size in bits
    private final int requiredKeySize;
    // Required IV size in bits
    private final int requiredIVSize;
    // Whether the fixed default salt is used instead of a random one
    private final boolean useFixDefaultSalt;

    /**
     * Fetched once per instance and read only by computeSalt when random salts are used.
     */
    private final SecureRandom rand;

    private PasswordBasedKeyDerivationFunction2(int iterations, int maxDecryptionIterations, int requiredIVSize, int requiredKeySize, boolean useFixDefaultSalt) {
        this.rand = SeededSecureRandom.getInstance();
        // Each check throws IllegalArgumentException for values below 1; the constructor does not
        // compare iterations with maxDecryptionIterations.
        Preconditions.checkArgument(iterations >= 1, "Iteration Count must be at least 1, received " + iterations);
        Preconditions.checkArgument(maxDecryptionIterations >= 1,
                "Max Decryption Iteration Count must be at least 1, received " + maxDecryptionIterations);
        Preconditions.checkArgument(requiredIVSize >= 1, "IV size must be at least 1, received " + requiredIVSize);
        Preconditions.checkArgument(requiredKeySize >= 1, "Key size must be at least 1, received " + requiredKeySize);
        this.iterations = iterations;
        this.maxPBKDF2Iterations = maxDecryptionIterations;
        this.requiredIVSize = requiredIVSize;
        this.requiredKeySize = requiredKeySize;
        this.useFixDefaultSalt = useFixDefaultSalt;
    }

    /**
     * Creates a new PasswordBasedKeyDerivationFunction with insecure fixed defaults.
     */
    public static PasswordBasedKeyDerivationFunction2 createWithInsecureFixDefaults(int maxCipherDecryptionIterations) {
        // The prefix still records the fixed salt and 128 iterations, so data encrypted this way
        // decrypts through the prefix path, which needs maxCipherDecryptionIterations of at least
        // 128.
        return new PasswordBasedKeyDerivationFunction2(LEGACY_ITERATION_COUNT, maxCipherDecryptionIterations, DEFAULT_IV_SIZE, DEFAULT_KEY_SIZE, true);
    }

    /**
     * Creates a new PasswordBasedKeyDerivationFunction with secure defaults.
     */
    public static PasswordBasedKeyDerivationFunction2 createWithSecureValues(int maxCipherDecryptionIterations) {
        // Each call draws a fresh 16-byte random salt; a prefix written with 16000 iterations is
        // rejected on decryption unless maxCipherDecryptionIterations is at least 16000.
        return new PasswordBasedKeyDerivationFunction2(DEFAULT_ITERATION_COUNT, maxCipherDecryptionIterations, DEFAULT_IV_SIZE, DEFAULT_KEY_SIZE, false);
    }

    @Override
    public KeyDerivationFunctionResult deriveParametersForEncryption(String password)
            throws KeyDerivationException {
        // In random-salt mode every call gets a new salt, so two encryptions with the same
        // password yield different key and IV pairs.
        byte[] salt = computeSalt();
        KeyAndIV cipherParams = deriveParameters(password, salt, iterations);
        // The prefix holds the same salt and count used for the derivation; for example, 16000
        // iterations and a salt starting 0x0A 0xFF give "PBKDF2|16000|0aff...".
        String prefix = getPrefix(salt);
        return new KeyDerivationFunctionResult(cipherParams, prefix);
    }

    private byte[] computeSalt() {
        if (useFixDefaultSalt) {
            // Cloned so that a caller cannot change the shared static salt through the returned
            // array.
            return DEFAULT_PBE_SALT.clone();
        } else {
            // 16 bytes become 32 hex characters in the prefix.
            byte[] salt = new byte[SALT_LENGTH_IN_BYTES];
            rand.nextBytes(salt);
            return salt;
        }
    }

    private KeyAndIV deriveParameters(String password, byte[] salt, int numberOfIterations)
            throws KeyDerivationException {
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator();
        // The password characters are turned into UTF-8 bytes; a null password throws
        // NullPointerException at toCharArray.
        generator.init(PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(password.toCharArray()),
                salt, numberOfIterations);
        // With an IV size given, the result is a ParametersWithIV wrapping a KeyParameter
        CipherParameters params = generator.generateDerivedParameters(requiredKeySize, requiredIVSize);
        // Bouncy Castle produces 256 + 128 bits of PBKDF2 output and splits it: the first 32 bytes
        // become the key and the next 16 bytes the IV.
        return convertToKeyAndIV(params);
    }

    private KeyAndIV convertToKeyAndIV(CipherParameters params) throws KeyDerivationException {
        // Only a ParametersWithIV that wraps a KeyParameter is accepted; any other shape falls
        // through to the exception below.
        if (params instanceof ParametersWithIV) {
            ParametersWithIV paramsWithIV = (ParametersWithIV) params;
            // The IV and key are copied, so the returned KeyAndIV shares no arrays with the Bouncy
            // Castle objects.
            byte[] iv = paramsWithIV.getIV().clone();
            CipherParameters internalParams = paramsWithIV.getParameters();
            if (internalParams instanceof KeyParameter) {
                KeyParameter keyParam = (KeyParameter) internalParams;
                byte[] key = keyParam.getKey().clone();
                return new KeyAndIV(key, iv);
            }
        }
        throw new KeyDerivationException("The types used in the computed CipherParameters do not match the expectation.");
    }

    private String getPrefix(byte[] salt) {
        // The expression starts with a String, so SEPARATOR is appended as the character '|' and
        // not added as a number.
        return PBKDF2 + SEPARATOR + iterations + SEPARATOR + saltToString(salt);
    }

    @Override
    public KeyAndIV deriveParametersForDecryption(String password, String prefix)
            throws KeyDerivationException {
        // The order of branches decides the outcome: a "PBKDF2" prefix is parsed, a null or empty
        // prefix means the fixed legacy parameters, and any other text is rejected.
        if (isSuitablePrefix(prefix)) {
            // this happens during regular decryption
            ParseResult parsed = parsePrefix(prefix);
            return deriveParameters(password, parsed.getParsedSalt(), parsed.getParsedIterations());
        } else if (Strings.isNullOrEmpty(prefix)) {
            // no prefix: legacy data derived with the fixed default salt and iteration count
            return deriveParameters(password, DEFAULT_PBE_SALT, LEGACY_ITERATION_COUNT);
        } else {
            // Reached for any non-empty prefix that does not start with "PBKDF2".
            throw new KeyDerivationException("Wrong KDF Prefix for PBKDF2: " + prefix);
        }
    }

    @Override
    public boolean isSuitablePrefix(String prefix) {
        // nullToEmpty makes a null prefix return false instead of throwing, so decryption reaches
        // its null-or-empty branch.
        return Strings.nullToEmpty(prefix).startsWith(PBKDF2);
    }

    /**
     * Hex-encodes a salt value into a string.
     */
    private static String saltToString(byte[] salt) {
        // Hex output is pure ASCII, so ISO-8859-1 maps each byte to one character without loss.
        return new String(Hex.encode(salt), StandardCharsets.ISO_8859_1);
    }

    /**
     * Decodes a salt-value which had been encoded by saltToString.
     */
    private static byte[] stringToSalt(String salt) {
        // An odd length or a non-hex character makes Hex.decode throw a runtime exception, which
        // parsePrefix wraps.
        return Hex.decode(salt.getBytes(StandardCharsets.ISO_8859_1));
    }

    private ParseResult parsePrefix(String prefix) throws KeyDerivationException {
        try {
            // Pattern.quote is needed because split takes a regex in which a bare '|' means
            // alternation; unquoted, it would split between every character.
            String[] params = prefix.split(Pattern.quote(Character.toString(SEPARATOR)));
            // "PBKDF2|16000|0aff" gives three fields, while "PBKDF2|16000" gives two and fails;
            // split drops trailing empty strings, so "PBKDF2|16000|" also gives two.
            Preconditions.checkArgument(params.length == 3,
                    "Number of parameters found in prefix was " + params.length
                            + ", expected 3. The prefix is " + prefix);
            // The tag in field 0 is not read again, since isSuitablePrefix already checked it as a
            // leading string.
            int decryptionIterations = Integer.parseInt(params[1]);
            // Bounds the work a stored prefix can demand: with a maximum of 20000, 16000 passes,
            // while 0 or 100000 is rejected through an IllegalStateException that is caught below.
            Preconditions.checkState(1 <= decryptionIterations && decryptionIterations <= maxPBKDF2Iterations,
                    "The number of PBKDF2 iterations specified in the ticket (" + decryptionIterations + ") exceeds the maximum allowed iterations (" + maxPBKDF2Iterations + "). If you are using an AES256DecryptionTicketDecoder, you may change the maximum allowed iterations in the configuration.");
            byte[] salt = stringToSalt(params[2]);
            return new ParseResult(decryptionIterations, salt);
        }
        catch (RuntimeException e) {
            // Number format, argument, state and hex decoding failures from the steps above all
            // become a KeyDerivationException whose message includes the whole prefix.
            throw new KeyDerivationException(
                    "Cannot parse KDF Prefix '" + prefix + "'. Cause: " + e.getMessage(), e);
        }
    }

    /**
     * Holds the iteration count and salt read from a prefix; the salt is copied on construction.
     */
    private static class ParseResult {

        private final int parsedIterations;
        private final byte[] parsedSalt;

        ParseResult(int iterations, byte[] salt) {
            this.parsedIterations = iterations;
            this.parsedSalt = Arrays.copyOf(salt, salt.length);
        }

        int getParsedIterations() {
            return parsedIterations;
        }

        byte[] getParsedSalt() {
            return parsedSalt;
        }

    }
}
