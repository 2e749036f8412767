/*
 * Hashes passwords with bcrypt through Bouncy Castle's OpenBSDBCrypt, configured by a cost
 * exponent and a version prefix. getPasswordHash creates a new salt for each call and returns the
 * generated bcrypt string as UTF-8 bytes. checkPasswordHash passes the stored string to the
 * library, which takes version, cost and salt from it, so hashes made under other settings still
 * verify. A malformed stored string yields false rather than an exception.
 */
package com.taldezo.iam.core.misc.util.password.hash;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.security.util.SeededSecureRandom;

import jakarta.annotation.Nonnull;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Random;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.bouncycastle.crypto.generators.OpenBSDBCrypt;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Plugin(description = "Password hash plugin that uses bcrypt for hashing. "
    + "Bcrypt only uses the first 72 bytes of the password in UTF-8 encoding. Therefore, consider using a policy to enforce a maximum password length restriction. "
    + "See <a href=\"https://www.openbsd.org/papers/bcrypt-paper.pdf\" target=\"_blank\">https://www.openbsd.org/papers/bcrypt-paper.pdf</a> for more details. "
    + "<p>Returns <code>$[version]$[cost]$[22 character salt][31 character hash]</code> as a bcrypt string.</p> "
    + "<p><b>Security note:</b> The bcrypt algorithm is no longer recommended for password hashing. Use \"Argon2id Password Hash\" instead.</p>")
public class BcryptPasswordHash implements RawPasswordHash {

    /**
     * bcrypt takes a 16-byte salt, which the output carries as its 22-character salt field.
     */
    private static final int SALT_LENGTH_IN_BYTES = 16;

    /**
     * Salts are drawn from one generator shared by all instances.
     */
    private static final Random RANDOM = SeededSecureRandom.getInstance();

    @IntegerProperty(description = "The exponent used to compute the number of iterations, also known as cost. The actual number of iterations is 2 to the power of the value defined here. "
        + "<p>The value must be greater than or equal to 4 and less than or equal to 31. The number of iterations is stored together with the "
        + "bcrypt string. Therefore, this value can be increased or decreased without losing backward compatibility.</p>",
        exampleValues = { 14, 18 },
        defaultValue = 12, minValue = 4, maxValue = 31, optional = true,
        displayName = "Cost (Iterations Exponent)")
    private int cost;

    @StringProperty(description = "The version used to generate the password hashes. The implementations of these versions do not differ from one another, "
        + "therefore you can choose which one is used for generating password hashes. "
        + "<ul><li>$2$: version prefix in the original specification. </li>"
        + "<li>$2a$: version prefix in the revised specification defining encoding and null-terminator explicitly. </li>"
        + "<li>$2y$, $2b$: version prefixes stating explicitly that the implementation is not affected by certain known bugs. </li></ul>"
        + "<p>This has no effect when checking passwords as this implementation does not suffer from the known bugs and supports all versions. "
        + "Therefore, this value can be changed without losing backward compatibility.</p>",
        allowedValues = {"2", "2a", "2b", "2y"},
        defaultValue = "2a", optional = true)
    private String version;

    @Override
    public byte[] getPasswordHash(String password) {
        Objects.requireNonNull(password, "password must not be null");

        char[] passwordCharArray = password.toCharArray();
        byte[] salt = createSalt();

        // The version and cost go straight to the library, and any exception it throws propagates
        // to the caller, unlike in checkPasswordHash. For example, cost 12 means 2^12 = 4096
        // iterations of the key setup.
        String generatedBcryptString = OpenBSDBCrypt.generate(version, passwordCharArray, salt, cost);
        return generatedBcryptString.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public boolean checkPasswordHash(String password, byte[] passwordHash) {
        // Both null checks sit outside the try, so a null argument throws NullPointerException
        // instead of returning false.
        Objects.requireNonNull(password, "password must not be null");
        Objects.requireNonNull(passwordHash, "password hash must not be null");

        byte[] passwordPlainUtf8 = password.getBytes(StandardCharsets.UTF_8);
        String passwordHashString = new String(passwordHash, StandardCharsets.UTF_8);
        try {
            // Strings the library cannot parse as bcrypt, such as an Argon2id PHC string, raise a
            // runtime exception, which becomes false.
            return OpenBSDBCrypt.checkPassword(passwordHashString, passwordPlainUtf8);
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Nonnull
    private static byte[] createSalt() {
        // A new array for each hash, so no two calls share salt storage.
        byte[] salt = new byte[SALT_LENGTH_IN_BYTES];
        RANDOM.nextBytes(salt);
        return salt;
    }
}
