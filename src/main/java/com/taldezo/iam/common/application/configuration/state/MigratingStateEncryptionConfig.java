/*
 * Holds the two state encryption configurations used during a migration, a previous one and a new
 * one, both mandatory plugin properties. A configuration validator reads the effective new
 * encryption and rejects it when it is the no-encryption plugin, so migration may start from
 * plaintext but may not end there. The class carries only these settings, exposed through getters
 * and built through Lombok's builder or its constructors.
 */
package com.taldezo.iam.common.application.configuration.state;

import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
        description =
                "<p>State encryption intended for migration from one encryption to a different one. "
                        + "Values are always written with the new encryption. "
                        + "If reading with the new encryption fails, decryption with the previous encryption "
                        + "is attempted as a fallback. After the migration period, this plugin should be replaced "
                        + "by the new encryption.</p><p>Specifically, this plugin can be used to migrate from unencrypted state "
                        + "to encrypted state. "
                        + "This plugin can <em>not</em> be used to migrate from encrypted state to unencrypted state.</p>")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MigratingStateEncryptionConfig implements StateEncryptionConfig {
    /**
     * Mandatory; unlike newEncryption it may be the no-encryption plugin, since no validator here
     * checks it.
     */
    @PluginProperty(
            description =
                    "The encryption to use as a fallback when <em>reading</em> values from Redis.",
            optional = false)
    private StateEncryptionConfig previousEncryption;

    @PluginProperty(
            description =
                    "The encryption to use before reading and writing data from/to Redis."
                            + " <p>Migrating to unencrypted state is <em>not</em> supported.</p>",
            optional = false)
    private StateEncryptionConfig newEncryption;

    /**
     * Must equal the field name newEncryption, because the validator looks up the property value
     * by this string.
     */
    private static final String NEW_ENCRYPTION_PROPERTY_NAME = "newEncryption";

    /**
     * Reads the effective plugin configuration of newEncryption and compares its plugin class name
     * with the fully qualified name of NoStateEncryptionConfig. An exact name match throws a
     * constraint violation on that property; any other plugin, including a subclass, passes. The
     * valenv argument is not used, so the check applies in every validation environment.
     */
    @ConfigurationValidator
    static void validateNewEncryption(
            PluginConfiguration pluginConfiguration,
            ConfigurationEnvironment env,
            ConfigurationContext context,
            Environment valenv)
            throws PropertyConstraintViolationException, PropertyTypeMismatchException {
        PluginConfiguration newEncryption =
                PluginPropertyValueReader.effectivePluginPropertyValue(
                        pluginConfiguration, NEW_ENCRYPTION_PROPERTY_NAME, env, context);

        if (newEncryption.getPluginClassName().equals(NoStateEncryptionConfig.class.getName())) {
            throw new PropertyConstraintViolationException(
                    NEW_ENCRYPTION_PROPERTY_NAME,
                    pluginConfiguration,
                    env,
                    context,
                    "Migration to unencrypted state is not supported.");
        }
    }

    /**
     * Explicit getters; Lombok generates only the builder and the two constructors, with the
     * all-args order being previous then new.
     */
    public StateEncryptionConfig getPreviousEncryption() {
        return previousEncryption;
    }

    public StateEncryptionConfig getNewEncryption() {
        return newEncryption;
    }
}
