/*
 * Hashes passwords with Argon2id as a plugin whose memory, pass count and lane count come from
 * configuration. getPasswordHash draws a fresh salt, runs Argon2idHashCalculation with the
 * configured values and returns the PHC string as UTF-8 bytes. checkPasswordHash takes the
 * settings and salt from the stored string through Argon2Utils, recomputes and compares the full
 * strings, so hashes made under earlier settings still verify. validateConfig adds the cross-field
 * rule m ≥ 8·p, which the single-property bounds cannot express.
 */
package com.taldezo.iam.core.misc.util.password.hash;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.IntegerPropertyValueReader;
import com.taldezo.iam.security.util.SeededSecureRandom;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Random;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.NonNull;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Plugin(
    displayName = Argon2idPasswordHash.ARGON2ID_PASSWORD_HASH,
    description = """
    		This is a password hash plugin that uses Argon2id for hashing. Argon2id is a key derivation function that is
    		designed to be computationally expensive and memory-hard. This makes it resistant to brute-force attacks.
    		<p>The configuration allows you to adjust the parameters of the algorithm (m, t, and p). Correctly tuning these
    		parameters is crucial to ensuring strong security and reasonable performance on the target hardware.</p>
    		<p>Benchmark tests should be performed with this plugin on the actual hardware of the production system to
    		determine the highest possible parameters while ensuring a good user experience (e.g., acceptable authentication times).
    		See also <a href=\"https://docs.example/iam/latest/index/1579527945262.html\" target=\"_blank\">Performance tuning and scaling best practices</a>
    		in the documentation.</p>
    		<p>The default configuration settings are based on the latest OWASP security recommendations and do not take
    		specific hardware characteristics into account.</p>
    		<p>All three parameters (m, t, and p) are stored with the password hash and used to check passwords.
    		Changing the values does not break existing password hashes. The salt length is 16 bytes, and the hash (tag)
    		length is 32 bytes. However, since the hash parameters are stored as well, an Argon2id hash is longer than a
    		Scrypt hash, which may affect the number of hashes in a "History Password Hash" plugin.</p>
    		<p>The persisted hash is stored as a <a href=\"https://github.com/P-H-C/phc-string-format/blob/master/phc-sf-spec.md\" target=\"_blank\">PHC-formatted</a> string.</p>""")
public class Argon2idPasswordHash implements PasswordHash {

    static final String ARGON2ID_PASSWORD_HASH = "Argon2id Password Hash";

    // The tag length is used both when generating and when checking. A stored string whose hash
    // segment came from a different tag length therefore recomputes to a different string and
    // fails verification.
    protected static final int SALT_LENGTH_IN_BYTES = 16;
    protected static final int TAG_LENGTH_IN_BYTES = 32;

    // One generator shared by all instances supplies every salt.
    private static final Random RANDOM = SeededSecureRandom.getInstance();

    @IntegerProperty(
            description = """
        		    The amount of memory to use (m), in kibibytes.
        		    Minimum allowed is 8*p KiB as required by RFC 9106. This primarily affects memory cost.""",
            displayName = "Memory size (KiB)",
            exampleValues = { 47104, 19456, 12288, 9216, 7168 },
            defaultValue = 19456, minValue = 8, maxValue = Integer.MAX_VALUE, // practically plenty
            optional = true)
    private int memorySizeKb;
    // Key that validateConfig passes to the property reader to get the effective memory value.
    private static final String MEMORY_SIZE_KB_FIELD = "memorySizeKb";

    @IntegerProperty(
            description = "Number of passes (t). This primarily affects CPU cost.",
            exampleValues = { 1, 2, 3, 4, 5 },
            defaultValue = 2, minValue = 1, maxValue = Integer.MAX_VALUE,
            optional = true)
    private int iterations;

    @IntegerProperty(
            description = """
                        Number of lanes (p). Affects CPU parallelism. Increasing p may reduce single-hash latency on multi-core CPUs
                        but requires a higher minimum memory m (m ≥ 8*p KiB). Values above the number of physical cores usually do not help.""",
            exampleValues = 1,
            defaultValue = 1, minValue = 1, maxValue = 0xffffff, // ARGON2_MAX_LANES
            optional = true)
    private int parallelism;
    // Key that validateConfig uses to read the effective parallelism.
    private static final String PARALLELISM_FIELD = "parallelism";

    @Override
    public byte[] getPasswordHash(String password) {
        Objects.requireNonNull(password, "password must not be null");
        var salt = createSalt();

        // The calculation constructor throws IllegalArgumentException for out-of-range settings,
        // which this method does not catch. For example, memorySizeKb 16 with parallelism 4 is
        // below the 32 KiB minimum.
        var calculator = new Argon2idHashCalculation(TAG_LENGTH_IN_BYTES, memorySizeKb, iterations, parallelism);
        String phcString = calculator.generateHashString(salt, password);

        // The whole PHC string is returned, not just the tag, so checking later needs no
        // configuration at all.
        return phcString.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] createSalt() {
        byte[] res = new byte[SALT_LENGTH_IN_BYTES];
        RANDOM.nextBytes(res);
        return res;
    }

    @Override
    public boolean checkPasswordHash(@NonNull String password, byte[] passwordHash) {
        try {
            // parse persisted hash
            String persistedPhcString = new String(passwordHash, StandardCharsets.UTF_8);
            Result<Argon2Utils.Argon2idArguments, RuntimeException> parsingResult = Argon2Utils.parsePhcString(persistedPhcString);
            // Anything that is not an Argon2id PHC string, such as a bcrypt string, ends here as
            // false instead of an exception.
            if (parsingResult.isFailure()) {
                return false;
            }
            Argon2Utils.Argon2idArguments argon2IdArguments = parsingResult.get();
            // check password
            var calculator = new Argon2idHashCalculation(TAG_LENGTH_IN_BYTES, argon2IdArguments.m(), argon2IdArguments.t(), argon2IdArguments.p());
            // Reusing the stored salt and parameters makes the recomputed string equal to the
            // stored one exactly when the password matches. Stored parameters that the calculation
            // constructor rejects, such as m 8 with p 2, throw and end as false in the catch.
            String providedPhcString = calculator.generateHashString(argon2IdArguments.salt(), password);

            // Whole strings are compared, so the stored string must be in exactly the form
            // createPhcFormattedString writes.
            return persistedPhcString.equals(providedPhcString);
        } catch (RuntimeException e) {
            return false;
        }
    }

    // Reads the effective configured or default values and requires memory of at least eight times
    // the parallelism. For example, p 4 sets the minimum at 32 KiB: m 16 raises a violation on the
    // memory property, while m 32 passes.
    @ConfigurationValidator
    public static void validateConfig(PluginConfiguration pluginConfiguration,
                                      ConfigurationEnvironment configEnvironment,
                                      ConfigurationContext context,
                                      @SuppressWarnings("unused")
                                      Environment environment)
        throws PropertyTypeMismatchException, PropertyConstraintViolationException {

        int configuredMemoryInKB = IntegerPropertyValueReader.effectiveIntegerConfigValue(pluginConfiguration, MEMORY_SIZE_KB_FIELD, configEnvironment, context);
        int configuredParallelism = IntegerPropertyValueReader.effectiveIntegerConfigValue(pluginConfiguration, PARALLELISM_FIELD, configEnvironment, context);

        int allowedMinimalValueKB = 8 * configuredParallelism;
        if (configuredMemoryInKB < allowedMinimalValueKB) {
            throw new PropertyConstraintViolationException(
                MEMORY_SIZE_KB_FIELD, pluginConfiguration, configEnvironment, context,
                "Memory (m) is lower than allowed minimal of " + allowedMinimalValueKB + " KiB, given parallelism of " + configuredParallelism + ".");
        }
    }

}
