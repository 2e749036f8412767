/*
 * Holds the settings for symmetric direct JWT encryption: a direct encryption method and a base64
 * key. Two configuration validators check that pair, but only when the validation environment is
 * CURRENT_VM, and they report problems as PropertyConstraintViolationException. After activation,
 * one JwtTicketDirectAesEncrypterDecrypter is built from the pair, and encrypt and decrypt both
 * delegate to it. That is why encryption and decryption always use the same method and key. The
 * delegate is null until afterConfigActivation runs, so encrypt and decrypt must only be called
 * after activation.
 */
package com.taldezo.iam.common.application.configuration.jwt.encryption;

import com.taldezo.iam.common.domain.model.jwt.encryption.DirectEncryptionMethod;
import com.taldezo.iam.common.domain.model.jwt.encryption.JweToken;
import com.taldezo.iam.common.domain.model.jwt.signature.JsonWebSignatureToken;
import com.taldezo.iam.common.domain.service.jwt.JwtSettingsValidationError;
import com.taldezo.iam.common.domain.service.jwt.encryption.JwtTicketDecrypter;
import com.taldezo.iam.common.domain.service.jwt.encryption.JwtTicketDirectAesEncrypterDecrypter;
import com.taldezo.iam.common.domain.service.jwt.encryption.JwtTicketEncrypter;
import com.taldezo.iam.core.misc.util.ticket.TicketEncodingException;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.EnumPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.Objects;
import java.util.Optional;

@Plugin(displayName = "JWT Ticket Direct AES Encryption Settings",
        description = "<p>Configures symmetric direct encryption for JWTs.</p>"
            + "<p>This plugin can be used for JWT encryption and decryption. To decrypt a JWT the same algorithm and "
            + "key must be used as for encryption.</p>")
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class JwtTicketDirectAesEncryptionSettings implements JwtTicketEncrypter, JwtTicketDecrypter {

    /**
     * When the property is not configured, the plugin framework supplies A256GCM. The key length
     * in encryptionKey must suit whichever method is chosen here.
     */
    @EnumProperty(description = "The algorithm used for direct encryption. The configured secret must match the length "
        + "requirements for the configured direct encryption method, see property 'Encryption Key'.",
        optional = true, defaultValue = "A256GCM")
    DirectEncryptionMethod directEncryptionMethod;

    /**
     * This value must equal the field name, because the validators use it to read the property's
     * effective value and to name the property in errors.
     */
    public static final String DIRECT_ENCRYPTION_METHOD_NAME = "directEncryptionMethod";

    /**
     * This property is required and marked sensitive. It holds the raw key as base64 text, which
     * is only decoded when the delegate is built.
     */
    @StringProperty(displayName = "Encryption Key (Base64 Encoded)",
        description = "<p>The key for the selected direct encryption method, encoded in base64. "
            + "The minimal required length depends on the configured encryption method and must be chosen as follows: "
            + "<ul><li> A128GCM: 128 bits / 16 bytes </li><li> A192GCM: 192 bits / 24 bytes"
            + " </li><li> A256GCM: 256 bits / 32 bytes </li><li> A128CBC_HS256: 256 bits / 32 bytes </li>"
            + "<li> A192CBC_HS384: 384 bits / 48 bytes </li><li> A256CBC_HS512: 512 bits / 64 bytes </li></ul></p>"
            + "<p>One can, for example, generate a random base64 string with 256 bits (32 bytes) using OpenSSL as "
            + "follows: <code>openssl rand -base64 32</code></p>",
        isSensitive = true,
        optional = false)
    String encryptionKey;
    /**
     * Like DIRECT_ENCRYPTION_METHOD_NAME, this must match the field name. It is also the property
     * that ensureEncryptionMethodAndKeyWork names in its errors.
     */
    public static final String ENCRYPTION_KEY_PROPERTY_NAME = "encryptionKey";

    /**
     * This field is shared by encrypt and decrypt. It stays null until afterConfigActivation
     * assigns it.
     */
    JwtTicketDirectAesEncrypterDecrypter ticketEncryption;

    /**
     * The constructor only stores the two properties and does no validation. Instances built with
     * the builder must still have afterConfigActivation called before use.
     */
    @Builder
    public JwtTicketDirectAesEncryptionSettings(DirectEncryptionMethod directEncryptionMethod, String encryptionKey) {
        this.directEncryptionMethod = directEncryptionMethod;
        this.encryptionKey = encryptionKey;
    }

    /**
     * This validator checks the method and key together through the static validate method,
     * without constructing an encrypter. Any error is attached to the key property and keeps the
     * error's cause when one is present.
     */
    @ConfigurationValidator(localOnly = true)
    static void ensureEncryptionMethodAndKeyWork(PluginConfiguration pc, ConfigurationEnvironment env,
        ConfigurationContext context,
        com.taldezo.iam.plugin.api.config.Environment valenv) throws PropertyConstraintViolationException,
                                                                     PropertyTypeMismatchException {
        // For other environments the validator returns without checking, so nothing is rejected
        // there.
        if (valenv != com.taldezo.iam.plugin.api.config.Environment.CURRENT_VM) {
            return;
        }
        DirectEncryptionMethod encryptionMethod = EnumPropertyValueReader.effectiveConfigEnum(pc,
            DIRECT_ENCRYPTION_METHOD_NAME, env, context);
        String encryptionKey = StringPropertyValueReader.effectiveStringConfigValue(pc,
            ENCRYPTION_KEY_PROPERTY_NAME, env, context);

        // An empty Optional means the pair is acceptable. A present error carries the message and
        // an optional cause.
        Optional<JwtSettingsValidationError> error = JwtTicketDirectAesEncrypterDecrypter.validate(
            encryptionMethod, encryptionKey);
        if (error.isPresent()) {
            throw new PropertyConstraintViolationException(ENCRYPTION_KEY_PROPERTY_NAME, pc, env, context,
                error.get().getMessage(), error.get().getCause().orElse(null));
        }
    }

    /**
     * This validator checks the pair by actually building the encrypter. Any exception becomes a
     * violation on the method property, with a fixed message and without the original exception.
     */
    @ConfigurationValidator(localOnly = true)
    static void validateEncryption(PluginConfiguration pc, ConfigurationEnvironment env, ConfigurationContext context,
            com.taldezo.iam.plugin.api.config.Environment valenv)
            throws PropertyConstraintViolationException, PropertyTypeMismatchException {
        // This has the same CURRENT_VM restriction as the other validator.
        if (valenv != com.taldezo.iam.plugin.api.config.Environment.CURRENT_VM) {
            return;
        }
        String encryptionKey = StringPropertyValueReader.effectiveStringConfigValue(pc, ENCRYPTION_KEY_PROPERTY_NAME,
            env, context);
        DirectEncryptionMethod directEncryptionMethod =
            EnumPropertyValueReader.effectiveConfigEnum(pc, DIRECT_ENCRYPTION_METHOD_NAME, env, context);
        try {
            // The built instance is discarded; only whether the build throws matters. Because the
            // catch takes any Exception, a bad base64 key and an unsuitable key length produce the
            // same message.
            JwtTicketDirectAesEncrypterDecrypter.builder().directEncryptionMethod(directEncryptionMethod)
                .encryptionKey(encryptionKey).build(); // validates the settings
        } catch (Exception e) {
            throw new PropertyConstraintViolationException(DIRECT_ENCRYPTION_METHOD_NAME, pc, env, context,
                "Encryption not possible with the provided method and encryption key. "
                    + "Maybe the key is no valid Base64 string?");
        }
    }

    /**
     * Each activation replaces the delegate with one built from the current field values. Later
     * encrypt and decrypt calls then use the latest settings.
     */
    @AfterConfigActivation
    void afterConfigActivation() {
        this.ticketEncryption = JwtTicketDirectAesEncrypterDecrypter.builder()
            .directEncryptionMethod(directEncryptionMethod)
            .encryptionKey(encryptionKey)
            .build();
    }

    @Override
    public JsonWebSignatureToken decrypt(JweToken jweToken) throws TicketEncodingException {
        // If activation has not run, this throws a NullPointerException with the given message
        // instead of attempting decryption.
        return Objects.requireNonNull(ticketEncryption, "AfterConfigActivation has not been called")
            .decrypt(jweToken);
    }

    @Override
    public JweToken encrypt(JsonWebSignatureToken payload) throws TicketEncodingException {
        // This has the same activation requirement as decrypt and uses the same delegate, so
        // tokens encrypted here decrypt with these settings.
        return Objects.requireNonNull(ticketEncryption, "AfterConfigActivation has not been called")
            .encrypt(payload);
    }
}
