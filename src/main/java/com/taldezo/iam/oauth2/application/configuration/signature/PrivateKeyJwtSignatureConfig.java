/*
 * Holds the keystore settings for a JWT signer, checks them when the configuration is validated,
 * and after activation builds the signer and publishes its verification data.
 * validatePrivateKeyAndCertificate works only in the current VM: it reads the effective algorithm
 * and keystore properties and throws a property exception when the keystore, the private key or
 * the certificate does not fit the algorithm. initSignatureVerificationAndSigner builds the signer
 * from the fields and registers this instance with JwksProvider, and deregisterSigner removes it
 * again before the plugin is deactivated. Both public getters need activation to have run, because
 * signer stays null until then. Subclasses must implement isIncludeKid.
 */
package com.taldezo.iam.oauth2.application.configuration.signature;

import com.taldezo.iam.common.domain.model.jwt.SignatureVerificationInformation;
import com.taldezo.iam.common.domain.model.jwt.signature.JwsAlgorithmEc;
import com.taldezo.iam.common.domain.model.jwt.signature.JwsAlgorithmRsa;
import com.taldezo.iam.common.domain.model.jwt.signature.SignatureAlgorithm;
import com.taldezo.iam.common.domain.service.JwksPublicKeyRegistry;
import com.taldezo.iam.common.domain.service.jwt.signature.PrivateKeyJwtSigner;
import com.taldezo.iam.common.infrastructure.service.JwksProvider;
import com.taldezo.iam.core.misc.plugin.config.validation.KeystoreValidator;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.lifecycle.BeforePluginDeactivation;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.EnumPropertyValueReader;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.RequiredArgsConstructor;

import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Plugin configuration that represents a PrivateKeyJwtSigner and provides a validation method and configuration.
 */
@Getter
@NoArgsConstructor(onConstructor_ = @SuppressFBWarnings(justification = "generated code"))
public abstract class PrivateKeyJwtSignatureConfig implements JwksPublicKeyRegistry {

    public static final String ALGORITHM_DISPLAY_NAME = "Algorithm";

    /**
     * Property key that validatePrivateKeyAndCertificate uses to read the effective algorithm; its
     * text is the same as the name of the field below.
     */
    public static final String ALGORITHM_FIELD = "algorithm";

    /**
     * If no value is set, the annotation declares RS256 as the default.
     */
    @EnumProperty(
            displayName = ALGORITHM_DISPLAY_NAME,
            description = "Private key based signature algorithm to use.",
            optional = true,
            defaultValue = "RS256")
    private Algorithm algorithm;


    public static final String KEYSTORE_FILE_DISPLAY_NAME = "Keystore File";

    /**
     * Used together with KEYSTORE_PASSWORD_FIELD to have the keystore validator open and check the
     * configured keystore.
     */
    public static final String KEYSTORE_FILE_FIELD = "keystoreFile";

    @FileProperty(
            displayName = KEYSTORE_FILE_DISPLAY_NAME,
            description = "Keystore file name containing the certificate and key used to sign the JWT.",
            optional = false,
            exampleValues = {"keystore.jks", "/keys/keystore.p12"},
            assureExistence = true,
            assureReadable = true,
            isFile = true)
    private File keystoreFile;


    public static final String KEYSTORE_PASSWORD_DISPLAY_NAME = "Keystore Password";

    public static final String KEYSTORE_PASSWORD_FIELD = "keystorePassword";

    @StringProperty(
            displayName = KEYSTORE_PASSWORD_DISPLAY_NAME,
            description = "The password used to open the keystore.",
            optional = true,
            isSensitive = true)
    private String keystorePassword;


    public static final String SIGNINGKEY_ALIAS_DISPLAY_NAME = "Signing Key Alias";

    /**
     * Besides looking up the key entry, this name is the property on which validation reports a
     * rejected key and a missing or unsuitable certificate.
     */
    public static final String SIGNINGKEY_ALIAS_FIELD = "signingKeyAlias";

    @StringProperty(
            displayName = SIGNINGKEY_ALIAS_DISPLAY_NAME,
            description = "The alias of the key used to sign the JWT. This field can be omitted if the keystore only contains one private key entry.",
            optional = true,
            exampleValues = {"alias"})
    private String signingKeyAlias;


    public static final String SIGNINGKEY_PASSWORD_DISPLAY_NAME = "Signing Key Password";

    public static final String SIGNINGKEY_PASSWORD_FIELD = "signingKeyPassword";

    @StringProperty(
            displayName = SIGNINGKEY_PASSWORD_DISPLAY_NAME,
            description = "The password used to retrieve the key from the keystore. This password can be the same as the keystore password.",
            optional = false,
            isSensitive = true)
    private String signingKeyPassword;

    /**
     * Null until initSignatureVerificationAndSigner runs; both public getters guard against that
     * with requireNonNull.
     */
    @Getter(onMethod_ = @SuppressFBWarnings(justification = "generated code"))
    private PrivateKeyJwtSigner signer;

    /**
     * For subclasses that set the properties directly; signer is left null here and is only built
     * on activation.
     */
    protected PrivateKeyJwtSignatureConfig(Algorithm algorithm, File keystoreFile, String keystorePassword,
                                           String signingKeyAlias, String signingKeyPassword) {
        this.algorithm = algorithm;
        this.keystoreFile = keystoreFile;
        this.keystorePassword = keystorePassword;
        this.signingKeyAlias = signingKeyAlias;
        this.signingKeyPassword = signingKeyPassword;
    }


    /**
     * Maps each name that can be configured to a signature algorithm: the RS and PS values use RSA
     * algorithms and the ES values use EC algorithms.
     */
    @Getter(onMethod_ = @SuppressFBWarnings(justification = "generated code"))
    @RequiredArgsConstructor
    public enum Algorithm {
        RS256(JwsAlgorithmRsa.RS256),
        RS384(JwsAlgorithmRsa.RS384),
        RS512(JwsAlgorithmRsa.RS512),
        PS256(JwsAlgorithmRsa.PS256),
        PS384(JwsAlgorithmRsa.PS384),
        PS512(JwsAlgorithmRsa.PS512),
        ES256(JwsAlgorithmEc.ES256),
        ES384(JwsAlgorithmEc.ES384),
        ES512(JwsAlgorithmEc.ES512);

        /**
         * Returned by getAlgorithm; it supplies the key and certificate filters during validation
         * and is passed to the signer builder on activation.
         */
        private final SignatureAlgorithm algorithm;
    }


    /**
     * Whether to include the key id in the jwt header.
     */
    protected abstract boolean isIncludeKid();


    @ConfigurationValidator(localOnly = true)
    static void validatePrivateKeyAndCertificate(PluginConfiguration config,
                                                 ConfigurationEnvironment environment,
                                                 ConfigurationContext context,
                                                 Environment validationEnvironment)
            throws PropertyConfigurationException {
        // In any other validation environment the method returns without opening the keystore.
        if (validationEnvironment != Environment.CURRENT_VM) {
            return;
        }

        // Reads the effective value rather than the field, because this static method runs against
        // the plugin configuration before any instance exists.
        var algorithm = (Algorithm) EnumPropertyValueReader.effectiveConfigEnum(config, ALGORITHM_FIELD, environment, context);
        SignatureAlgorithm signatureAlgorithm = algorithm.getAlgorithm();

        // The autodetecting validator opens the keystore file with the configured password and
        // fails with a property exception if it cannot.
        var validator = KeystoreValidator.getAutodetectingKeystoreValidator(KEYSTORE_FILE_FIELD, KEYSTORE_PASSWORD_FIELD, config, environment, context).validateKeystore();

        // The algorithm's private key filter restricts which key entries count as a match, so a
        // key that does not suit the chosen algorithm is rejected here, under the alias and key
        // password properties.
        var privateKey = validator.matchingPrivateKeyWithSpecificPasswordOrElseThrow(SIGNINGKEY_ALIAS_FIELD, SIGNINGKEY_PASSWORD_FIELD,
                Optional.of(signatureAlgorithm.getPrivateKeyFilter()));

        // A second check, done by the signer itself; an error is turned into a constraint
        // violation on the alias property and carries the error's message and its cause if there
        // is one.
        var validationError = PrivateKeyJwtSigner.validate(signatureAlgorithm, privateKey);
        if (validationError.isPresent()) {
            throw new PropertyConstraintViolationException(SIGNINGKEY_ALIAS_FIELD, config, environment, context, validationError.get().getMessage(),
                    validationError.get().getCause().orElse(null));
        }

        // Checked last and only for its exception: a certificate for the alias must exist and pass
        // the algorithm's certificate filter.
        validator.matchingX509CertificateOrElseThrow(SIGNINGKEY_ALIAS_FIELD, Optional.of(signatureAlgorithm.getCertificateFilter()));
    }


    @AfterConfigActivation
    void initSignatureVerificationAndSigner() {
        // The signer is assigned before registerSigner runs, so the instance is already registered
        // with a signer that getSigningCertificatesForJwks can read.
        this.signer = PrivateKeyJwtSigner.builder(algorithm.getAlgorithm(), keystoreFile)
                .keyStorePassword(keystorePassword)
                .privateKeyAlias(signingKeyAlias)
                .privateKeyPassword(signingKeyPassword)
                .includeKid(isIncludeKid())
                .build();
        registerSigner();
    }

    /**
     * Throws NullPointerException before activation, and NoSuchElementException if the signer has
     * no verification information.
     */
    public SignatureVerificationInformation getSignatureVerificationInformation() {
        return Objects.requireNonNull(signer, "AfterConfigActivation has not been called")
                .getSignatureVerificationInformation().orElseThrow();
    }

    private void registerSigner() {
        JwksProvider.register(this);
    }

    @BeforePluginDeactivation
    void deregisterSigner() {
        JwksProvider.deregister(this);
    }

    /**
     * Unlike getSignatureVerificationInformation, an absent value gives an empty list here instead
     * of an exception; otherwise the list holds one element.
     */
    @Override
    public List<SignatureVerificationInformation> getSigningCertificatesForJwks() {
        return Objects.requireNonNull(signer, "AfterConfigActivation has not been called")
                .getSignatureVerificationInformation().stream().toList();
    }

}
