/*
 * Holds the single Base64 secret used to encrypt confidential data before it is stored, and
 * registers three local-only validators that check it before a configuration is accepted. Each
 * validator first asks validationNotPossible whether the value can be read, then parses it through
 * readJwtSecret, which turns parse failures into a PropertyConstraintViolationException on the
 * secret property. From the parsed JwtSecret they take either the HMAC key, checked against HS512
 * for signing and verification, or the encryption key, checked against direct A256GCM encryption
 * by a validate call and by building an encrypter. Every failure is reported against
 * SECRET_PROPERTY_NAME.
 */
package com.taldezo.iam.common.application.configuration.security;

import static com.taldezo.iam.common.domain.model.jwt.JwtSecret.jwtSecret;
import static com.taldezo.iam.common.domain.model.jwt.encryption.DirectEncryptionMethod.A256GCM;
import static com.taldezo.iam.common.domain.model.jwt.signature.JwsAlgorithmHmac.HS512;
import static com.taldezo.iam.plugin.api.config.Environment.CURRENT_VM;
import static com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader.effectiveStringConfigValue;

import com.taldezo.iam.common.domain.model.jwt.JwtSecret;
import com.taldezo.iam.common.domain.model.jwt.encryption.DirectEncryptionMethod;
import com.taldezo.iam.common.domain.service.jwt.JwtSettingsValidationError;
import com.taldezo.iam.common.domain.service.jwt.encryption.JwtTicketDirectAesEncrypterDecrypter;
import com.taldezo.iam.common.domain.service.jwt.signature.HmacJwtSigner;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSignatureVerifierImpl;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.framework.misc.processor.PasswordPropertyProcessor;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * A {@link StorageEncryptionConfig} object contains all data that is necessary for configuring the encryption of
 * confidential data when it is stored on the database.
 * <p>
 * Be aware that changing the configured secret may result in data loss.
 */
@Plugin(displayName = "Storage Encryption Configuration",
        description = "<p>Defines how data is encrypted when stored on the database.</p>" +
                "<p><b>Beware that changing the configured secret may result in data loss.</b></p>")
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class StorageEncryptionConfig {

    /**
     * The equal minimum and maximum lengths pin the value to exactly 128 characters: 128 Base64
     * characters at 6 bits each give 768 bits, which is 96 bytes.
     */
    @StringProperty(displayName = "Secret (Base64-encoded)",
            description = "<p>A Base64-encoded secret. It must be exactly 768 bits (96 bytes or 128 Base64-encoded " +
                    "characters) long.</p>" +
                    "<p>One can, for example, generate a random Base64 string with 768 bits (96 bytes) using openssl " +
                    "as" +
                    " follows: <code>openssl rand -base64 96</code></p>",
            optional = false,
            isSensitive = true,
            minLength = 128,
            maxLength = 128
    )
    private String secret;

    /**
     * Equals the field name above; the validators use it both to read the value from a
     * PluginConfiguration and to attach violations to that property.
     */
    public static final String SECRET_PROPERTY_NAME = "secret";

    /**
     * Parses the secret anew on each call without caching; a value JwtSecret cannot parse surfaces
     * as the IllegalArgumentException that requireValidSecret catches on the validation path.
     */
    public JwtSecret getJwtSecret() {
        return jwtSecret(secret);
    }

    /**
     * Checks the derived HMAC key with both the signer and the verifier, so a key accepted by one
     * but refused by the other still fails.
     */
    @ConfigurationValidator(localOnly = true)
    static void ensureHmacAlgorithmAndKeyWork(final PluginConfiguration config, final ConfigurationEnvironment
            configEnv, final ConfigurationContext context, final Environment env)
            throws PropertyConstraintViolationException,
            PropertyTypeMismatchException {
        // Returning here lets the configuration pass unchecked; the other two validators return
        // early the same way.
        if (validationNotPossible(config, configEnv, context, env)) {
            return;
        }

        final var jwtSecret = readJwtSecret(config, configEnv, context);
        final var hmacKey = jwtSecret.getJwtKeys().hmacKey();

        final var signerValidation = HmacJwtSigner.validate(HS512, hmacKey);
        final var verifierValidation = JwtSignatureVerifierImpl.validate(HS512, hmacKey);
        // Both empty means both accepted the key.
        if (!signerValidation.isPresent() && !verifierValidation.isPresent()) {
            return;
        }

        // Reached only when at least one error is present, so if the signer's Optional is empty
        // the verifier's holds a value and get cannot fail. The signer's error wins when both
        // exist; its optional cause is passed on, or null.
        final var error = signerValidation.orElseGet(verifierValidation::get);
        throw new PropertyConstraintViolationException(StorageEncryptionConfig.SECRET_PROPERTY_NAME, config, configEnv
                , context, error.getMessage(), error.getCause().orElse(null));
    }

    /**
     * Asks the encrypter's validate method whether the derived encryption key fits direct A256GCM,
     * without building an encrypter.
     */
    @ConfigurationValidator(localOnly = true)
    static void ensureEncryptionMethodAndKeyWork(final PluginConfiguration config,
                                                 final ConfigurationEnvironment configEnv,
                                                 final ConfigurationContext context, final Environment env)
            throws PropertyConstraintViolationException,
            PropertyTypeMismatchException {
        if (validationNotPossible(config, configEnv, context, env)) {
            return;
        }
        final var jwtSecret = readJwtSecret(config, configEnv, context);
        final var encryptionKey = jwtSecret.getJwtKeys().encryptionKey();
        final Optional<JwtSettingsValidationError> validation =
            JwtTicketDirectAesEncrypterDecrypter.validate(DirectEncryptionMethod.A256GCM,
                encryptionKey);
        if (validation.isPresent()) {
            throw new PropertyConstraintViolationException(StorageEncryptionConfig.SECRET_PROPERTY_NAME, config,
                    configEnv, context, validation.get().getMessage(), validation.get().getCause().orElse(null));
        }
    }

    /**
     * Tests encryption with the configured secret(key).
     *
     * @param config            the configuration where the encryption is configured
     * @param configEnvironment if this configuration is from current config or draft config
     * @param context           the configuration context
     * @param env               the environment the validation runs in
     * @throws PropertyConstraintViolationException in case the secret cannot be used for encryption
     * @throws PropertyTypeMismatchException        in case the secret field is not a valid String property
     */
    @ConfigurationValidator(localOnly = true)
    static void validateEncryption(final PluginConfiguration config,
                                   final ConfigurationEnvironment configEnvironment,
                                   final ConfigurationContext context, final Environment env)
            throws PropertyConstraintViolationException, PropertyTypeMismatchException {
        if (validationNotPossible(config, configEnvironment, context, env)) {
            return;
        }
        final var jwtSecret = readJwtSecret(config, configEnvironment, context);
        final var encryptionKey = jwtSecret.getJwtKeys().encryptionKey();
        // Builds a real encrypter as a second check; the instance is discarded, and only whether
        // construction throws matters.
        try {
            JwtTicketDirectAesEncrypterDecrypter.builder()
                    .directEncryptionMethod(A256GCM)
                    .encryptionKey(encryptionKey)
                    .build();
        } catch (final Exception exception) {
            // Any exception is reported with this fixed message; the caught exception's own
            // message and cause are not included.
            throw new PropertyConstraintViolationException(SECRET_PROPERTY_NAME, config, configEnvironment,
                    context,
                    "Encryption not possible with A256GCM and the given secret. Maybe the secret is not a valid "
                            + "Base64 string?");
        }
    }

    // An externally stored secret can only be read when validating in the current VM.
    private static boolean validationNotPossible(final PluginConfiguration config,
                                                 final ConfigurationEnvironment configEnv,
                                                 final ConfigurationContext context, final Environment env)
            throws PropertyTypeMismatchException {
        // In the current VM the storage lookup is skipped and validation always proceeds;
        // elsewhere only an externally stored secret is skipped, so an inline one is still
        // checked.
        return env != CURRENT_VM && PasswordPropertyProcessor.isExternallyStored(config, SECRET_PROPERTY_NAME,
                configEnv, context);
    }

    /**
     * Shared by all three validators so each reports a malformed secret the same way rather than
     * with a raw IllegalArgumentException.
     */
    private static JwtSecret readJwtSecret(final PluginConfiguration config,
                                     final ConfigurationEnvironment configEnvironment,
                                     final ConfigurationContext context) throws PropertyTypeMismatchException,
            PropertyConstraintViolationException {
        // Reads the effective value for the given configuration environment from the
        // PluginConfiguration, since these static validators have no instance field to use.
        final String secret =
                effectiveStringConfigValue(config, SECRET_PROPERTY_NAME, configEnvironment, context);
        return requireValidSecret(secret, config, configEnvironment, context);
    }

    private static JwtSecret requireValidSecret(final String secret,
                                                final PluginConfiguration config,
                                                final ConfigurationEnvironment configEnvironment,
                                                final ConfigurationContext context)
            throws PropertyConstraintViolationException {
        try {
            return JwtSecret.jwtSecret(secret);
        } catch (final IllegalArgumentException e) {
            // Produces, for example, "Error parsing secret: <parser message>. Maybe the secret is
            // not a valid Base64 string?"; the parse exception is not kept as cause.
            throw new PropertyConstraintViolationException(SECRET_PROPERTY_NAME, config, configEnvironment,
                    context, "Error parsing secret: " + e.getMessage() + ". Maybe the secret is not a valid Base64"
                    + " string?");
        }
    }
}
