/*
 * Supplies a KeyStore backed by a named Java security provider, such as a PKCS #11 token, instead
 * of a plain keystore file. A static validator runs during configuration checks. It asks the JVM
 * whether the configured provider exists and supports the configured keystore type, and it reports
 * any problem against the provider name property. At runtime loadKeystore creates a keystore from
 * the same provider and type, then loads it from the optional file and password. Both paths depend
 * on the provider already being registered in the running JVM.
 */
package com.taldezo.iam.core.misc.util.crypto.keystore;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import static com.taldezo.iam.base.misc.log.LogUtil.quote;
import static com.taldezo.iam.plugin.api.config.Environment.CURRENT_VM;
import static com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader.effectiveStringConfigValue;
import static java.util.Arrays.stream;

/**
 * Loads a keystore from an HSM device.
 */
@Plugin(displayName = "HSM Keystore",
        description = "Configures a HSM keystore. If a normal Java keystore is required, use the "
                + "'Java Keystore' Plugin instead.")
@PluginLicenseRestriction(moduleAffiliation = "HSM")
@NoArgsConstructor
@Builder
@AllArgsConstructor
public class HsmKeystoreConfig implements KeystoreConfig {
    private static final ELogger LOG = ELoggerFactory.getLogger(HsmKeystoreConfig.class);

    @StringProperty(description = "The name of the configured security provider. If a PKCS #11 security provider is "
            + "used with the Oracle JVM, the name should be set to SunPKCS11-&lt;nameOfToken&gt;, where &lt;nameOfToken"
            + "&gt; is the token name of the configured provider. If this is set to a SunPKCS11 provider the keystore "
            + "type has to be set to 'PKCS11'."
            + " See the documentation for further details on how to configure the HSM Keystore.",
            optional = false, suggestedValues = {"SunPKCS11-Luna", "SunPKCS11-SoftHSM", "LunaProvider"})
    private String securityProviderName;
    /**
     * This must equal the field name, because the validator reads the effective configuration
     * value by this key rather than from the instance field.
     */
    private static final String SECURITY_PROVIDER_NAME_FIELD = "securityProviderName";

    @StringProperty(description = "The type of keystore to use. If a PKCS #11 security provider is used, this "
            + "property must be set to 'PKCS11'.", optional = false, suggestedValues = {"PKCS11", "Luna"})
    private String keystoreType;
    private static final String KEYSTORE_TYPE_FIELD = "keystoreType";

    /**
     * When this is left empty, loadKeystore passes a null stream to KeyStore.load, which suits
     * token-based keystores with no backing file.
     */
    @FileProperty(description = "Path to a file-based keystore."
            + "<br/>This property only has to be set if the keystore is file-based. In any other case it should "
            + "be left empty.",
            optional = true,
            exampleValues = "instances/auth/hsm/keystore.jks",
            assureExistence = true, assureReadable = true, isFile = true)
    private File keystoreFile;

    @StringProperty(description = "The password used to read the keystore or HSM module. If the HSM is already "
            + "authenticated in another way, then this can be empty.", optional = true, isSensitive = true)
    private String keystorePassword;


    /**
     * The method is static and runs against the raw configuration before any instance exists. It
     * resolves the effective values through the environment and context.
     */
    @ConfigurationValidator(localOnly = true)
    public static void validatePkcs11Keystore(PluginConfiguration config, ConfigurationEnvironment env,
                                              ConfigurationContext context, Environment validationEnvironment)
            throws PropertyConfigurationException {
        // The provider lookup only makes sense in the JVM that will run the plugin, so validation
        // elsewhere is skipped.
        if (!CURRENT_VM.equals(validationEnvironment)) {
            return; // providers can only be checked in the current VM
        }

        String securityProviderName =
                effectiveStringConfigValue(config, SECURITY_PROVIDER_NAME_FIELD, env, context);
        String keystoreType = effectiveStringConfigValue(config, KEYSTORE_TYPE_FIELD, env, context);
        try {
            // The keystore instance is thrown away; the call only checks the pair. It throws
            // NoSuchProviderException if no provider with that name is registered, and
            // KeyStoreException if the provider has no keystore of that type.
            KeyStore.getInstance(keystoreType, securityProviderName);
        } catch (KeyStoreException e) {
            String message = String.format("A keystore with type '%s' is not supported by provider '%s'.",
                    keystoreType, securityProviderName);
            throw new PropertyConstraintViolationException(SECURITY_PROVIDER_NAME_FIELD, config, env, context, message,
                    e);
        } catch (NoSuchProviderException e) {
            // The message lists the names of every provider registered in this JVM, so a
            // misspelled or unregistered provider name is easy to spot.
            String message = "A java security provider with name " + quote(securityProviderName)
                    + " could not be found. Is the PKCS #11 security provider configured in this JVM and the config "
                    + "file readable? (Found the following security providers: "
                    + stream(Security.getProviders()).map(Provider::getName)
                        .collect(Collectors.joining(", "))
                    + ")";
            throw new PropertyConstraintViolationException(SECURITY_PROVIDER_NAME_FIELD, config, env, context, message,
                    e);
        }
    }

    /**
     * Loads a keystore according to the configuration.
     *
     * @return The keystore
     */
    @Override
    public KeyStore loadKeystore() {
        // try-with-resources accepts a null resource and simply skips close, so the file stream
        // opens only when a keystore file is set.
        try (InputStream keystoreFileStream =
                     keystoreFile != null ? Files.newInputStream(keystoreFile.toPath()) : null) {
            KeyStore keystore = KeyStore.getInstance(keystoreType, securityProviderName);
            // A password that is not set is passed as null rather than as an empty char array, for
            // tokens that are authenticated in another way.
            keystore.load(keystoreFileStream, keystorePassword != null ? keystorePassword.toCharArray() : null);

            LOG.info("Successfully loaded HSM keystore.");
            return keystore;
        } catch (GeneralSecurityException e) {
            throw new FailureException("Could not create keystore with security provider "
                    + quote(securityProviderName), e);
        } catch (IOException e) {
            // KeyStore.load signals a wrong password with an IOException whose cause is
            // UnrecoverableKeyException, so that case gets its own message.
            if (e.getCause() instanceof UnrecoverableKeyException) {
                throw new FailureException("Could not load keystore. Probably a wrong keystore password.", e);
            }
            throw new FailureException("Could not create HSM keystore.", e);
        }
    }
}
