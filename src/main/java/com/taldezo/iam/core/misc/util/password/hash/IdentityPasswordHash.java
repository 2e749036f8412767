/*
 * Uses the password's bytes in a configured charset as its hash value, and checks a password by
 * recomputing those bytes and comparing them. The charset name becomes a Charset object at
 * activation; before that, encoding falls back to UTF-8. A static validator checks the charset
 * property during configuration validation.
 */
package com.taldezo.iam.core.misc.util.password.hash;

import com.taldezo.iam.core.misc.plugin.config.validation.CharsetValidator;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.security.util.SecureComparison;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Just returns the password itself as a byte[] array.
 * <p>
 * This should only be used if it is correct to save the password in plain.
 */
@Plugin(
        description =
                "Hash function that just returns the password itself as a byte array. "
                        + "This should only be used for testing and when it is correct to "
                        + "store the password in plain.")
@NoArgsConstructor
public class IdentityPasswordHash implements PasswordHash, RawPasswordHash {

    /**
     * The stored bytes depend on this choice: "é" is C3 A9 in UTF-8 but E9 in ISO-8859-1, so
     * changing it makes existing stored values stop matching.
     */
    @StringProperty(
            description = "Specifies the character set to use for encoding a string to a byte array.",
            optional = true,
            defaultValue = "UTF-8",
            allowedValues = {"UTF-8", "ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-16LE", "US-ASCII", "ISO-8859-15"})
    private String charset;
    /**
     * Must equal the name of the charset field, since the validator looks up the property by this
     * string.
     */
    private static final String CHARSET_FIELD = "charset";
    /**
     * Null until afterActivation runs; getPasswordHash then uses UTF-8.
     */
    private Charset charsetObject;

    @Builder
    public IdentityPasswordHash(String charset) {
        this.charset = charset;
    }

    @Override
    public byte[] getPasswordHash(String password) {
        if (password == null) {
            throw new IllegalArgumentException("password null");
        }
        return password.getBytes(charsetObject != null ? charsetObject : StandardCharsets.UTF_8);
    }

    @Override
    public boolean checkPasswordHash(String password, byte[] passwordHash) {
        if (password == null) {
            throw new IllegalArgumentException("password null");
        }
        if (passwordHash == null) {
            throw new IllegalArgumentException("password hash null");
        }
        // A stored value matches only if it was written with the same charset. With UTF-16, Java's
        // encoder prepends a byte order mark, so "a" becomes FE FF 00 61 and must be stored that
        // way.
        byte[] recomputedHash = getPasswordHash(password);
        return SecureComparison.isEqual(recomputedHash, passwordHash);
    }

    @AfterConfigActivation
    void afterActivation() {
        // Charset.forName throws an unchecked exception for an unknown or unsupported name.
        charsetObject = Charset.forName(charset);
    }

    @ConfigurationValidator
    public static void checkEncoding(
            PluginConfiguration config,
            ConfigurationEnvironment env,
            ConfigurationContext context,
            Environment validationEnvironment)
            throws ConfigurationException {

        // Passes the property name, not its value, to CharsetValidator.
        CharsetValidator.validateCharsetProperty(CHARSET_FIELD, config, env, context);
    }
}
