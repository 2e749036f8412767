/*
 * Opens a keystore file named by plugin configuration properties, then takes one X.509 certificate
 * or private key out of it. Failures become configuration exceptions tied to the property at
 * fault. Callers get an instance from a factory, typed as KeystoreValidatorHelper, and call
 * validateKeystore first. That call resolves the file path, password and store type, and loads the
 * store into mutable fields. It then returns the same object as an OpenedKeystoreValidatorHelper,
 * whose lookups read those fields, so they depend on validateKeystore having run. An entry is
 * picked by a configured alias. When the alias property is empty, exactly one entry must pass the
 * optional filter.
 */
package com.taldezo.iam.core.misc.plugin.config.validation;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PluginClassLoadingException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.util.PropertyAnnotationException;
import com.taldezo.iam.plugin.api.valuereader.FilePropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PasswordPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.taldezo.iam.plugin.framework.misc.exception.MandatoryPropertyMissingException;
import com.taldezo.iam.plugin.framework.misc.processor.FieldProcessors;
import com.taldezo.iam.plugin.framework.misc.processor.FilePropertyProcessor;
import com.taldezo.iam.plugin.framework.misc.processor.PasswordPropertyProcessor;
import com.taldezo.iam.plugin.framework.misc.processor.PropertyProcessor;
import com.taldezo.iam.plugin.framework.misc.processor.StringPropertyProcessor;
import com.taldezo.iam.plugin.impl.PropertyExternalFileUtils;
import com.taldezo.iam.plugin.impl.PropertyNotFoundException;
import com.taldezo.iam.plugin.impl.cache.PluginClassCache;
import com.taldezo.iam.security.util.crypto.KeyStoreUtils;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements both stages in one object. The factories return only the first stage, and
 * validateKeystore hands back this same instance typed as the second.
 */
public final class KeystoreValidator implements OpenedKeystoreValidatorHelper, KeystoreValidatorHelper {
    private final PluginConfiguration config;
    private final ConfigurationContext context;
    private final ConfigurationEnvironment configEnv;
    private final Class<?> pluginClass;
    private final String keystoreFileNameProperty;
    private final String keystorePasswordProperty;
    /**
     * After construction exactly one of keyStoreTypeProperty and keyStoreType is present. The
     * String-type constructor fills the first and the fixed-type constructor fills the second.
     */
    private Optional<String> keyStoreTypeProperty;
    private Optional<KeyStoreUtils.KeyStoreType> keyStoreType;
    /**
     * Both stay null until validateKeystore sets them. keystoreFilePath also appears in the error
     * messages of every lookup method.
     */
    private String keystoreFilePath;
    private KeyStore keystore;

    /**
     * Returns a KeystoreValidator that accepts a configurable keystore type.
     *
     * @param keystoreFileNameProperty property containing the path of the keystore file
     * @param keystorePasswordProperty property containing the password of the store
     */
    public static KeystoreValidatorHelper getKeystoreValidator(
            String keystoreFileNameProperty,
            String keystorePasswordProperty,
            String keystoreTypeProperty,
            PluginConfiguration config,
            ConfigurationEnvironment configEnv,
            ConfigurationContext context) {
        // Only the property name is stored here; its value is read later, inside validateKeystore.
        return new KeystoreValidator(keystoreFileNameProperty, keystorePasswordProperty, keystoreTypeProperty, config, configEnv, context);
    }

    /**
     * Returns a KeystoreValidator that accepts a specific fixed keystore type.
     *
     * @param keystoreFileNameProperty property containing the path of the keystore file
     * @param keystorePasswordProperty property containing the password of the store
     */
    public static KeystoreValidatorHelper getKeystoreValidator(
            String keystoreFileNameProperty,
            String keystorePasswordProperty,
            KeyStoreUtils.KeyStoreType keystoreType,
            PluginConfiguration config,
            ConfigurationEnvironment configEnv,
            ConfigurationContext context) {
        return new KeystoreValidator(keystoreFileNameProperty, keystorePasswordProperty, keystoreType, config, configEnv, context);
    }

    /**
     * Returns a KeystoreValidator that uses the automatic keystore type detection.
     *
     * @param keystoreFileNameProperty property containing the path of the keystore file
     * @param keystorePasswordProperty property containing the password of the store
     */
    public static KeystoreValidatorHelper getAutodetectingKeystoreValidator(
            String keystoreFileNameProperty,
            String keystorePasswordProperty,
            PluginConfiguration config,
            ConfigurationEnvironment configEnv,
            ConfigurationContext context) {
        // AUTO is stored as a fixed type, so no type property is ever read, and KeyStoreUtils
        // receives AUTO as is.
        return new KeystoreValidator(keystoreFileNameProperty, keystorePasswordProperty, KeyStoreUtils.KeyStoreType.AUTO, config, configEnv, context);
    }

    /**
     * Creates a KeystoreValidator that accepts a configurable keystore type.
     *
     * @param keystoreFileNameProperty property containing the path of the keystore file
     * @param keystorePasswordProperty property containing the password of the store
     */
    private KeystoreValidator(String keystoreFileNameProperty, String keystorePasswordProperty, String keystoreTypeProperty, PluginConfiguration config, ConfigurationEnvironment configEnv, ConfigurationContext context) {
        this(keystoreFileNameProperty, keystorePasswordProperty, config, configEnv, context);
        this.keyStoreType = Optional.empty();
        this.keyStoreTypeProperty = Optional.of(keystoreTypeProperty);
    }

    /**
     * Creates a KeystoreValidator that accepts a fixed keystore type.
     *
     * @param keystoreFileNameProperty property containing the path of the keystore file
     * @param keystorePasswordProperty property containing the password of the store
     */
    private KeystoreValidator(String keystoreFileNameProperty, String keystorePasswordProperty, KeyStoreUtils.KeyStoreType keystoreType, PluginConfiguration config, ConfigurationEnvironment configEnv, ConfigurationContext context) {
        this(keystoreFileNameProperty, keystorePasswordProperty, config, configEnv, context);
        this.keyStoreType = Optional.of(keystoreType);
        this.keyStoreTypeProperty = Optional.empty();
    }

    /**
     * Shared base of the two type-specific constructors, which afterwards set the two type
     * Optionals. The plugin class is resolved here because getPasswordFromStringOrFileProperty
     * looks up fields on it. A load failure becomes an unchecked IllegalArgumentException when the
     * object is created.
     */
    private KeystoreValidator(String keystoreFileNameProperty, String keystorePasswordProperty, PluginConfiguration config, ConfigurationEnvironment configEnv, ConfigurationContext context) {
        this.keystoreFileNameProperty = keystoreFileNameProperty;
        this.keystorePasswordProperty = keystorePasswordProperty;
        this.config = config;
        this.context = context;
        this.configEnv = configEnv;
        try {
            this.pluginClass = config.getPluginClass();
        } catch (InitializeException e) {
            throw new IllegalArgumentException("Unable to load plugin class " + config.getPluginClassName() + " of provided PluginConfiguration.", e);
        }

    }

    @Override
    public OpenedKeystoreValidatorHelper validateKeystore() throws PropertyConfigurationException {
        // The path is resolved with the given environment and context. A blank result is treated
        // as a missing mandatory file property.
        this.keystoreFilePath = FilePropertyValueReader.effectiveFilePropertyValue(this.config, this.keystoreFileNameProperty, this.configEnv, this.context);
        if (StringUtils.isBlank(keystoreFilePath)) {
            throw new MandatoryPropertyMissingException(this.keystoreFileNameProperty, this.config, this.configEnv, this.context);
        }
        final var keystoreFile = new File(keystoreFilePath);
        // canRead is false both for a missing file and for one without read permission, so both
        // give the same violation on the file property.
        if (!keystoreFile.canRead()) {
            throw new PropertyConstraintViolationException(this.keystoreFileNameProperty, this.config, this.configEnv, this.context,
                    "Keystore cannot be read: \"" + keystoreFilePath + "\"");
        }
        // The password may come back empty when none is configured; the empty Optional is passed
        // unchanged to the loader.
        var keystorePassword = getPasswordFromStringOrFileProperty(this.keystorePasswordProperty);
        // Empty for fixed-type validators. Otherwise it holds the configured type string, already
        // checked to be non-blank.
        final Optional<String> keyStoreTypeString = getStoreTypeFromStringProperty(keyStoreTypeProperty);
        loadKeyStore(keystorePassword, keyStoreTypeString, keystoreFile);

        // Returning this gives callers the opened-keystore view only after the store has loaded
        // without error.
        return this;
    }

    private Optional<String> getStoreTypeFromStringProperty(Optional<String> typeProperty) throws PropertyConfigurationException {
        if (typeProperty.isPresent()) {
            // A present type property must resolve to a non-blank value. Returning an empty
            // Optional is reserved for validators built with a fixed type.
            final var keyStoreTypeString = StringPropertyValueReader.effectiveStringConfigValue(this.config, typeProperty.get(), this.configEnv, this.context);
            if (StringUtils.isBlank(keyStoreTypeString)) {
                throw new MandatoryPropertyMissingException(typeProperty.get(), this.config, this.configEnv, this.context);
            }
            return Optional.of(keyStoreTypeString);
        }
        return Optional.empty();
    }

    private void loadKeyStore(Optional<String> keystorePassword, Optional<String> keyStoreTypeIdentifier, File keystoreFile) throws PropertyConstraintViolationException {
        try {
            // A configured type string is used when present. Otherwise keyStoreType.get() has a
            // value, because a validator without a type property was built by the fixed-type
            // constructor.
            this.keystore = keyStoreTypeIdentifier.isPresent() ?
                    KeyStoreUtils.createKeyStoreFromFile(keystoreFile, keystorePassword, keyStoreTypeIdentifier.get())
                    : KeyStoreUtils.createKeyStoreFromFile(keystoreFile, keystorePassword, this.keyStoreType.get());
        } catch (KeyStoreException e) {
            // This exact cause chain, an IOException wrapping an UnrecoverableKeyException, is
            // reported as a wrong store password on the password property. The innermost exception
            // is kept as the cause.
            if (e.getCause() instanceof IOException && e.getCause().getCause() instanceof UnrecoverableKeyException) {
                throw new PropertyConstraintViolationException(this.keystorePasswordProperty, this.config, this.configEnv, this.context,
                        "Keystore could not be opened with the provided password", e.getCause().getCause());
            } else {
                // Any other KeyStoreException is reported against the file property, with the full
                // exception attached.
                throw new PropertyConstraintViolationException(this.keystoreFileNameProperty, this.config, this.configEnv, this.context,
                        "Keystore could not be read: \"" + keystoreFilePath + "\"", e);
            }
        }
    }

    /**
     * Read the keystore or private-key password, given as {@link String}, password or {@link File} field.
     *
     * @param passwordProperty property containing the password.
     * @return keystore/private-key password
     * @throws PropertyConfigurationException password field has wrong type or password file is invalid
     */
    private Optional<String> getPasswordFromStringOrFileProperty(String passwordProperty) throws PropertyConfigurationException {
        final PropertyProcessor<?> processor;
        try {
            // The field is searched on the plugin class and its parents, and the field's processor
            // decides how the password is read. The three lookup failures map to not-found,
            // type-mismatch and general configuration errors.
            final var passwordField = PluginClassCache.declaredFieldConsideringParents(pluginClass, passwordProperty);
            processor = FieldProcessors.getPropertyProcessorForField(passwordField);
        } catch (NoSuchFieldException e) {
            throw new PropertyNotFoundException(passwordProperty, config, configEnv, context,
                    "Did not find field \"" + passwordProperty + "\" in this plugin", e);
        } catch (PropertyAnnotationException e) {
            throw new PropertyTypeMismatchException(passwordProperty, config, configEnv, context,
                    "Invalid field \"" + passwordProperty + "\" in this plugin", e);
        } catch (PluginClassLoadingException e) {
            throw new PropertyConfigurationException(config, configEnv, context,
                    "Plugin class for field \"" + passwordProperty + "\" could not be loaded", e);
        }
        // For a File field, the property holds the path of a file whose first line carries the
        // scrambled password. A blank path means no password and gives an empty Optional. A file
        // that yields a blank password is rejected.
        if (processor instanceof FilePropertyProcessor) {
            final var value = FilePropertyValueReader.effectiveFilePropertyValue(config, passwordProperty, configEnv, context);
            if (StringUtils.isBlank(value)) {
                return Optional.empty();
            } else {
                final String pwd;
                try {
                    // Only the first line is read, using the platform default charset, and any
                    // further lines are ignored. The unscrambled text is the password that is
                    // returned.
                    final var rawPwd = Files.asCharSource(new File(value), Charset.defaultCharset()).readFirstLine();
                    pwd = PropertyExternalFileUtils.unscrambleString(rawPwd);
                } catch (InitializeException e) {
                    throw new PropertyConstraintViolationException(passwordProperty, config, configEnv, context,
                            "File in password field \"" + passwordProperty + "\" does not contain a valid password.", e);
                } catch (IOException e) {
                    throw new PropertyConstraintViolationException(passwordProperty, config, configEnv, context,
                            "File in password field \"" + passwordProperty + "\" could not be read.", e);
                }
                if (StringUtils.isBlank(pwd)) {
                    throw new PropertyConstraintViolationException(passwordProperty, config, configEnv, context,
                            "The password in the password file is empty.");
                } else {
                    return Optional.of(pwd);
                }
            }
        } else if (processor instanceof StringPropertyProcessor) {
            // String and password fields both return an empty Optional for a null or empty value,
            // which means no password.
            return getOptionalStringConfigValue(passwordProperty);
        } else if (processor instanceof PasswordPropertyProcessor) {
            return getOptionalPasswordStringConfigValue(passwordProperty);
        } else {
            // Any other processor type ends here as a type mismatch on the password property.
            throw new PropertyTypeMismatchException(passwordProperty, config, configEnv, context,
                    "Password field \"" + passwordProperty + "\" is not of String or File type.");
        }
    }

    @Override
    public X509Certificate matchingX509CertificateOrElseThrow(String aliasPropertyName, Optional<Predicate<X509Certificate>> filter) throws PropertyConfigurationException {
        // Only a null or empty alias counts as absent and triggers the search over the whole
        // store. A whitespace-only alias is looked up as it stands.
        final var alias = getOptionalStringConfigValue(aliasPropertyName);

        try {
            if (alias.isPresent()) {
                final var unfilteredCertificate = KeyStoreUtils.getX509Certificate(this.keystore, alias.get());
                // An absent filter accepts every certificate. Filtering the Optional keeps the
                // unfiltered result, so the message below can tell "alias has a certificate the
                // filter rejected" apart from "alias has no certificate".
                final var filteredCertificate = unfilteredCertificate.filter(filter.orElse(x -> true));
                if (filteredCertificate.isPresent()) {
                    return filteredCertificate.get();
                } else {
                    final var errorMessage =
                            unfilteredCertificate.isPresent() ?
                                    ("X.509 certificate with alias \"" + alias.get() + "\" exist in keystore \"" + this.keystoreFilePath + "\", but public key has wrong type.")
                                    :
                                    ("X.509 certificate with alias \"" + alias.get() + "\" does not exist in keystore \"" + this.keystoreFilePath + "\"");
                    throw new PropertyConstraintViolationException(aliasPropertyName, this.config, this.configEnv, this.context, errorMessage);
                }
            } else {
                // ValidationFailedException and KeyStoreException from this search are both
                // rewritten below as violations of the file property, not the alias property.
                return matchingX509CertificateWithoutAliasOrElseThrow(filter);
            }
        } catch (KeyStoreException e) {
            throw new PropertyConstraintViolationException(this.keystoreFileNameProperty, this.config, this.configEnv, this.context,
                    "Keystore could not be read: \"" + this.keystoreFilePath + "\"", e);
        } catch (ValidationFailedException e) {
            throw new PropertyConstraintViolationException(this.keystoreFileNameProperty, this.config, this.configEnv, this.context, e.getMessage());
        }
    }

    private X509Certificate matchingX509CertificateWithoutAliasOrElseThrow(Optional<Predicate<X509Certificate>> filter) throws KeyStoreException, ValidationFailedException {
        // All X.509 certificates in the store are filtered, and anything other than one match
        // fails. For example, two certificates passing the filter give "Found 2 matching X.509
        // certificates in keystore ...".
        final var filteredCerticateList = KeyStoreUtils.getAllX509Certificates(this.keystore).stream().filter(filter.orElse(x -> true)).collect(Collectors.toList());
        if (filteredCerticateList.size() != 1) {
            final var errorMessage = String.format("Found %d matching X.509 certificates in keystore \"%s\". " +
                            "The keystore might require a password.",
                    filteredCerticateList.size(), this.keystoreFilePath);
            throw new ValidationFailedException(errorMessage);
        } else {
            return filteredCerticateList.getFirst();
        }
    }

    /**
     * Checked exception that carries only a message out of the two no-alias searches. Both callers
     * catch it and turn it into a PropertyConstraintViolationException on the file property.
     */
    private static class ValidationFailedException extends Exception {
        public ValidationFailedException(String message) {
            super(message);
        }

    }

    /**
     * A null or empty value gives an empty Optional. StringUtils.isEmpty does not trim, so a
     * whitespace-only value stays present.
     */
    private Optional<String> getOptionalStringConfigValue(String propertyName) throws PropertyTypeMismatchException {
        final var val = StringPropertyValueReader.effectiveStringConfigValue(this.config, propertyName, this.configEnv, this.context);
        return StringUtils.isEmpty(val) ? Optional.empty() : Optional.of(val);
    }

    /**
     * Same empty handling as above, but the value is read through the password reader for fields
     * handled by PasswordPropertyProcessor.
     */
    private Optional<String> getOptionalPasswordStringConfigValue(String propertyName) throws PropertyTypeMismatchException {
        final var val = PasswordPropertyValueReader.effectivePasswordConfigValue(this.config, propertyName, this.configEnv, this.context);
        return StringUtils.isEmpty(val) ? Optional.empty() : Optional.of(val);
    }

    @Override
    public PrivateKey matchingPrivateKeyWithSpecificPasswordOrElseThrow(String aliasPropertyName, String privateKeyPasswordProperty, Optional<Predicate<PrivateKey>> filter) throws PropertyConfigurationException {
        return matchingPrivateKeyOrElseThrow(aliasPropertyName, privateKeyPasswordProperty, filter);
    }

    @Override
    public PrivateKey matchingPrivateKeyWithDefaultPasswordOrElseThrow(String aliasPropertyName, Optional<Predicate<PrivateKey>> filter) throws PropertyConfigurationException {
        // The key password is taken from the store password property. A key protected by a
        // different password needs the specific-password variant.
        return matchingPrivateKeyOrElseThrow(aliasPropertyName, this.keystorePasswordProperty, filter);
    }

    private PrivateKey matchingPrivateKeyOrElseThrow(String aliasPropertyName, String keyPasswordPropertyName, Optional<Predicate<PrivateKey>> filter) throws PropertyConfigurationException {
        final var alias = getOptionalStringConfigValue(aliasPropertyName);
        // The key password follows the same String, File and password field rules as the store
        // password. It is resolved before the branch, so both branches use it.
        final var keyPassword = getPasswordFromStringOrFileProperty(keyPasswordPropertyName);

        try {
            if (alias.isPresent()) {
                // The password is passed on as an Optional. An UnrecoverableKeyException from this
                // call is reported on the key password property below.
                final var unfilteredPrivateKey = KeyStoreUtils.getPrivateKey(this.keystore, alias.get(), keyPassword);
                final var filteredPrivateKey = unfilteredPrivateKey.filter(filter.orElse(x -> true));
                if (filteredPrivateKey.isPresent()) {
                    return filteredPrivateKey.get();
                } else {
                    final var errorMessage =
                            unfilteredPrivateKey.isPresent() ?
                                    ("Private key with alias \"" + alias.get() + "\" exists in keystore \"" + this.keystoreFilePath + "\", but has wrong type.")
                                    :
                                    ("Private key with alias \"" + alias.get() + "\" does not exist in keystore \"" + this.keystoreFilePath + "\"");
                    throw new PropertyConstraintViolationException(aliasPropertyName, this.config, this.configEnv, this.context, errorMessage);
                }
            } else {
                return matchingPrivateKeyWithoutAliasOrElseThrow(keyPassword, filter);
            }
        } catch (UnrecoverableKeyException e) {
            // The no-alias helper does not declare UnrecoverableKeyException, so this checked
            // exception comes from the alias branch, where alias.get() has a value.
            throw new PropertyConstraintViolationException(keyPasswordPropertyName, this.config, this.configEnv, this.context,
                    "Private key with alias \"" + alias.get() + "\" exists in keystore \"" + this.keystoreFilePath + "\", but the password is wrong.", e);
        } catch (KeyStoreException e) {
            // Store read failures in either branch are reported on the file property, as in
            // matchingX509CertificateOrElseThrow.
            throw new PropertyConstraintViolationException(this.keystoreFileNameProperty, this.config, this.configEnv, this.context,
                    "Keystore could not be read: \"" + this.keystoreFilePath + "\"", e);
        } catch (ValidationFailedException e) {
            throw new PropertyConstraintViolationException(this.keystoreFileNameProperty, this.config, this.configEnv, this.context, e.getMessage());
        }
    }

    private PrivateKey matchingPrivateKeyWithoutAliasOrElseThrow(Optional<String> keyPassword, Optional<Predicate<PrivateKey>> filter) throws KeyStoreException, ValidationFailedException {
        // All private keys KeyStoreUtils returns for this password are filtered, and the count
        // must be exactly one. For example, with a password set and no key passing the filter, the
        // message is "Found 0 matching private keys with given password in keystore ...".
        final var filteredPrivateKeyList = KeyStoreUtils.getAllPrivateKeys(this.keystore, keyPassword).stream().filter(filter.orElse(x -> true)).collect(Collectors.toList());
        if (filteredPrivateKeyList.size() != 1) {
            final var errorMessage = String.format("Found %d matching private keys%s in keystore \"%s\"", filteredPrivateKeyList.size(), keyPassword.isPresent() ? " with given password" : "", this.keystoreFilePath);
            throw new ValidationFailedException(errorMessage);
        } else {
            return filteredPrivateKeyList.getFirst();
        }
    }
}
