/*
 * Describes a plugin that gives SAML federation code a keystore on the file system for XML
 * signatures: where the keystore and its two password files are, what type the keystore is, and
 * which key provider class reads it. The annotated fields hold the configured values and the
 * getters return them unchanged. A static validator checks the keystore settings when validation
 * runs in the current VM.
 */
package com.taldezo.iam.login.app.misc.configuration.saml;

import com.taldezo.iam.core.misc.plugin.config.validation.KeystoreValidator;
import com.taldezo.iam.core.misc.plugin.config.validation.KeystoreValidatorHelper;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.saml2.application.configuration.SamlFederationConfig;
import com.sun.identity.saml.xmlsig.JKSKeyProvider;
import com.sun.identity.saml.xmlsig.KeyProvider;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.io.File;

/**
 * Lombok generates a no-argument constructor, an all-arguments constructor and a builder; the
 * builder relies on the all-arguments constructor, so these annotations belong together.
 */
@Plugin(
        description = "SAML2 Signature Provider for XML signatures using a keystore on the file system.",
        displayName = "SAML XML Signature Provider")
@PluginLicenseRestriction(
        moduleAffiliation = {"SamlIdp", "SamlSp"})
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class SamlXmlSignatureProvider implements SamlFederationConfig.ISamlKeystoreProvider {

    // Returned by getImplementationClass whatever keystoreType holds, including pkcs12.
    private static final Class<JKSKeyProvider> KEYSTORE_PROVIDER_CLASS = JKSKeyProvider.class;

    @FileProperty(
            description = "The keystore used for SAML2 XML signatures and encryption.",
            optional = false,
            isFile = true,
            assureReadable = true,
            assureExistence = true,
            exampleValues = "saml2/keystore.jks")
    private File keystore;
    // Holds the same text as the field name and is passed as a property key to the keystore
    // validator, like the type and password file keys below.
    private static final String KEYSTORE_PROPERTY = "keystore";

    @StringProperty(
            description = "The keystore type.",
            optional = true,
            allowedValues = {
                "jks",
                "pkcs12"},
            defaultValue = "jks")
    private String keystoreType;
    private static final String KEYSTORE_TYPE_PROPERTY = "keystoreType";

    @FileProperty(
            description =
                    "The file containing the keystore password.<br/>"
                            + "The contents are decoded using the \"Password Decoder\" in the \"SAML Federation Config\".",
            optional = false,
            isFile = true,
            assureReadable = true,
            assureExistence = true,
            exampleValues = "saml2/.storepass")
    private File keystorePasswordFile;
    private static final String KEYSTORE_PASSWORD_FILE_PROPERTY = "keystorePasswordFile";

    @FileProperty(
            description =
                    "The file containing the private key password.<br/>"
                            + "The contents are decoded using the \"Password Decoder\" in the \"SAML Federation Config\".",
            optional = false,
            isFile = true,
            assureReadable = true,
            assureExistence = true,
            exampleValues = "saml2/.keypass")
    private File keystorePrivateKeyPasswordFile;

    @ConfigurationValidator(
            localOnly = true)
    public static void checkKeystoreDependencies(
            PluginConfiguration conf,
            ConfigurationEnvironment env,
            ConfigurationContext context,
            Environment validationEnvironment)
            throws ConfigurationException {

        // Validation runs only for the current VM; for any other environment the method returns
        // without checking anything.
        if (validationEnvironment == Environment.CURRENT_VM) {
            // The helper is built from the keystore, password file and type property keys plus the
            // configuration, environment and context; any ConfigurationException raised while
            // building or validating reaches the caller.
            final KeystoreValidatorHelper validator =
                    KeystoreValidator.getKeystoreValidator(
                            KEYSTORE_PROPERTY,
                            KEYSTORE_PASSWORD_FILE_PROPERTY,
                            KEYSTORE_TYPE_PROPERTY,
                            conf,
                            env,
                            context);

            validator.validateKeystore();
        }
    }

    @Override
    public File getKeystore() {
        // Each getter returns its stored field as is, so an unset field, for example after the
        // no-argument constructor, yields null.
        return this.keystore;
    }

    @Override
    public String getKeystoreType() {
        return this.keystoreType;
    }

    @Override
    public File getKeystorePasswordFile() {
        return this.keystorePasswordFile;
    }

    @Override
    public File getKeystorePrivateKeyPasswordFile() {
        return this.keystorePrivateKeyPasswordFile;
    }

    @Override
    public Class<? extends KeyProvider> getImplementationClass() {
        return KEYSTORE_PROVIDER_CLASS;
    }
}
