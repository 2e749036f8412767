/*
 * Supplies a file-based Java keystore of a configurable type, JKS by default, opened with a
 * mandatory password. A static validator resolves the effective configuration values and tries to
 * load the keystore once, so a bad file, password or type shows up during configuration checks. At
 * runtime loadKeystore performs the same load through KeyStoreUtils, using the instance fields. It
 * wraps any KeyStoreException in a FailureException that names the file and the nested causes.
 */
package com.taldezo.iam.core.misc.util.crypto.keystore;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.core.misc.util.ExceptionUtils;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.security.util.crypto.KeyStoreUtils;

import java.io.File;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import static com.taldezo.iam.plugin.api.config.Environment.CURRENT_VM;
import static com.taldezo.iam.plugin.api.valuereader.FilePropertyValueReader.effectiveFilePropertyValue;
import static com.taldezo.iam.plugin.api.valuereader.PasswordPropertyValueReader.effectivePasswordConfigValue;
import static com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader.effectiveStringConfigValue;

@Plugin(displayName = "Java Keystore",
        description = "Configures a Java keystore.")
@NoArgsConstructor
@Builder
@AllArgsConstructor
public class JavaKeystoreConfig implements KeystoreConfig {

    @StringProperty(description = "The type of Java keystore to use.", optional = true, defaultValue = "JKS",
            suggestedValues = {"JKS", "JCEKS", "PKCS12"})
    private String keystoreType;
    /**
     * This must match the field name, because the validator looks up configuration values by these
     * constant keys.
     */
    private static final String KEYSTORE_TYPE_FIELD = "keystoreType";

    @FileProperty(description = "The file name of the Java keystore to load the key for the encryption.",
            optional = false, exampleValues = {"instances/common/keystore.jks", "/opt/airlock/keystore.jks",
            "instances/common/keystore.p12"}, assureExistence = true, isFile = true)
    private File keystoreFile;
    private static final String KEYSTORE_FILE_FIELD = "keystoreFile";

    @StringProperty(description = "The password to read the keystore.", optional = false, isSensitive = true)
    private String keystorePassword;
    private static final String KEYSTORE_PASSWORD_FIELD = "keystorePassword";


    /**
     * The validator performs the same load as loadKeystore but works on configuration values, and
     * it only runs when validating in the current VM.
     */
    @ConfigurationValidator(localOnly = true)
    public static void validateJavaKeystore(PluginConfiguration config, ConfigurationEnvironment env,
                                            ConfigurationContext context, Environment validationEnvironment)
            throws PropertyConfigurationException {
        if (!CURRENT_VM.equals(validationEnvironment)) {
            return; // the keystore can only be loaded in the current VM
        }

        // The type is resolved outside the try block because the error message in the catch needs
        // it.
        String keystoreTypeConfig = effectiveStringConfigValue(config, KEYSTORE_TYPE_FIELD, env, context);
        try {
            String keystoreFileConfig = effectiveFilePropertyValue(config, KEYSTORE_FILE_FIELD, env, context);
            String keystorePasswordConfig =
                    effectivePasswordConfigValue(config, KEYSTORE_PASSWORD_FIELD, env, context);
            // Optional.of needs a non-null password, which fits the mandatory password property.
            // Any KeyStoreException from the file, the password or the type is reported against
            // the keystoreType field.
            KeyStoreUtils.createKeyStoreFromFile(new File(keystoreFileConfig), Optional.of(keystorePasswordConfig),
                    keystoreTypeConfig);
        } catch (KeyStoreException e) {
            throw new PropertyConfigurationException(config, env, context,
                    "A keystore with type " + keystoreTypeConfig + " could not be loaded.", e, KEYSTORE_TYPE_FIELD);
        }
    }

    /**
     * Loads a Java keystore.
     *
     * @return The keystore
     */
    @Override
    public KeyStore loadKeystore() {
        try {
            // The keystore file is read on every call, so each call returns a new KeyStore rather
            // than a cached one.
            return KeyStoreUtils.createKeyStoreFromFile(keystoreFile, Optional.of(keystorePassword), keystoreType);
        } catch (KeyStoreException e) {
            // The message includes the file path and the chain of nested causes, so a wrong
            // password and an unreadable file can be told apart.
            throw new FailureException("Could not create keystore from file " + keystoreFile + " ("
                    + ExceptionUtils.getNestedCauses(e) + ")", e);
        }
    }
}
