/*
 * Configures and assembles a credential extractor that first verifies the HTTP signature of a
 * request and only then extracts a credential through a nested extractor. The plugin framework or
 * the builder fills the properties. After activation, initializeKeyStore loads the trust store
 * into keyStore. newExtractor then wires the parts into one
 * HttpSignatureVerificationCredentialExtractor: the nested extractor, digest verifier, header
 * verifications, request-line parser, certificate loader, trusted-certificate verifier and the
 * signature and credential verifier factories. Optional parts left null are replaced by defaults
 * that accept everything, and keyStore must be loaded before newExtractor is called.
 */
package com.taldezo.iam.login.app.misc.oneshot.impl;

import com.taldezo.iam.common.domain.model.credential.CertificateBasedCredentialVerifierFactory;
import com.taldezo.iam.common.infrastructure.credential.CredentialExtractor;
import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.core.domain.model.http.RequestLineHeaderHttpRequestParser;
import com.taldezo.iam.core.domain.model.http.digest.HttpDigestRequestVerifier;
import com.taldezo.iam.core.domain.model.http.signature.HttpSignatureAlgorithm;
import com.taldezo.iam.core.domain.model.http.signature.verifier.CertificateBasedHttpSignatureVerifier;
import com.taldezo.iam.core.domain.model.http.signature.verifier.CertificateBasedHttpSignatureVerifierFactory;
import com.taldezo.iam.core.domain.model.http.signature.verifier.CertificateBasedHttpSignatureVerifierLogger;
import com.taldezo.iam.core.domain.model.http.signature.verifier.HttpSignatureAlgorithmVerifier;
import com.taldezo.iam.core.domain.model.http.signature.verifier.HttpSignatureHeadersVerifierFactory;
import com.taldezo.iam.login.app.misc.configuration.oneshot.OneShotTargetApplicationConfig;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.security.certificate.CertificateStatusChecker;
import com.taldezo.iam.security.pkix.TrustedCertificateVerifier;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.io.File;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import static com.taldezo.iam.core.domain.model.http.digest.AlwaysVerifingHttpDigestRequestVerifier.alwaysVerifingHttpDigestRequestVerifier;
import static com.taldezo.iam.core.misc.plugin.config.validation.KeystoreValidator.getAutodetectingKeystoreValidator;
import static com.taldezo.iam.elog.api.ELoggerFactory.getLogger;
import static com.taldezo.iam.plugin.api.config.Environment.CURRENT_VM;
import static com.taldezo.iam.security.util.crypto.KeyStoreUtils.KeyStoreType.AUTO;
import static com.taldezo.iam.security.util.crypto.KeyStoreUtils.createKeyStoreFromFile;

/**
 * The HTTP Signature Verification Credential Extractor verifies the HTTP Signature.
 */
@Plugin(displayName = "HTTP Signature Verification Credential Extractor", description =
        "Verifies the HTTP Signature from the \"Signature\" header of the HTTP request according to "
                + "<a href=\"https://datatracker.ietf.org/doc/draft-cavage-http-signatures/\">Signing HTTP Messages</a>. "
                + "If valid, extracts the credential according to the configured extractor.")
@Groups(
        groupSequence = {
                HttpSignatureVerificationCredentialExtractorConfig.VERIFICATION,
                HttpSignatureVerificationCredentialExtractorConfig.AUDIT_LOGGING
        },
        openGroups = HttpSignatureVerificationCredentialExtractorConfig.VERIFICATION
)
@NoArgsConstructor
public final class HttpSignatureVerificationCredentialExtractorConfig

        implements OneShotTargetApplicationConfig.CredentialExtractorFactory {

    // Group identifiers used by @Groups and every @GroupProperty below; the groupSequence order
    // decides which group comes first, and only VERIFICATION is listed as open.
    static final String VERIFICATION = "Verification";
    static final String AUDIT_LOGGING = "Audit Logging";

    // When null, httpDigestRequestVerifier substitutes the always-verifying digest verifier, so
    // requests pass the digest step without any digest check.
    @PluginProperty(description =
            "The HTTP Instance Digest verification according to "
                    + "<a href=\"https://tools.ietf.org/html/rfc3230\">RFC 3230</a>. "
                    + "If configured, requests with body must include a digest.", optional = true)
    @GroupProperty(groupIdentifier = VERIFICATION)
    private HttpInstanceDigestVerificationConfig digest;

    // Each element is later cast to HttpSignatureHeadersVerifierFactory in
    // signatureHeaderVerifierFactories, so every configured element must also implement that
    // interface.
    @PluginListProperty(description =
            "Allows to define verifications on the HTTP signature. "
                    + "The headers parameter defines the signed data and is passed with the request "
                    + "to each of the configured verifications. If any of the verifications "
                    + "fail, the request will be rejected.<p>This allows to enforce "
                    + "certain data to be included/excluded in the signature.</p>",minElements = 1, optional = true)
    @GroupProperty(groupIdentifier = VERIFICATION)
    private List<HttpSignatureHeadersVerifierConfig> signatureHeadersVerifications;

    // Passed unchanged to RequestLineHeaderHttpRequestParser, which takes the original request
    // line from this header; the annotation supplies the default header name.
    @StringProperty(description =
            "The name of the header containing the request line of the original HTTP request. "
                    + "This must be added on the Airlock Gateway (WAF) mapping's Apache Expert Settings with </br>"
                    + "<code>RequestHeader set AL_ENV_REQUEST_LINE expr=%{THE_REQUEST}</code>",
            optional = true, defaultValue = "AL_ENV_REQUEST_LINE")
    @GroupProperty(groupIdentifier = VERIFICATION)
    private String requestLineHeader;

    // Handed to the extractor as the signing certificate loader factory, so it decides where the
    // certificate to verify against comes from.
    @PluginProperty(displayName = "HTTP Signature Certificate Loader", description =
            "How to load the certificate that is used to verify the signature.", optional = false)
    @GroupProperty(groupIdentifier = VERIFICATION)
    private HttpSignatureCertificateLoaderConfig httpSignatureCertificateLoader;

    // Read only by initializeKeyStore; the file must exist, and its keystore type is detected
    // automatically (AUTO) rather than configured.
    @FileProperty(description = "Keystore file name containing certificates of trusted issuers. "
            + "Certificates from the loader must be <b>directly</b> issued by one of the issuers "
            + "in this keystore. The keystore can be of type:<ul>"
            + "\t<li>JKS</li>"
            + "\t<li>PKCS12</li></ul>",
            displayName = TRUST_STORE_PATH_DISPLAY_NAME, optional = false,
            exampleValues = {"trustedIssuers.p12", "truststore.jks", "/etc/airlock/truststore.jks"},
            assureExistence = true, isFile = true)
    @GroupProperty(groupIdentifier = VERIFICATION)
    private File trustStorePath;
    // Shared by the file property's display name and the status-checker description text, so both
    // always show the same label.
    private static final String TRUST_STORE_PATH_DISPLAY_NAME = "Trust Store Path";
    // Must equal the name of the trustStorePath field, because the keystore validator locates the
    // property by this name in the configuration.
    static final String TRUSTSTORE_FILE_FIELD = "trustStorePath";

    // May be null; initializeKeyStore wraps it in Optional.ofNullable, so a missing password
    // reaches the keystore loader as an empty Optional.
    @StringProperty(description = "The password used verify the authenticity of the trust store."
            + "<p>"
            + "	Depending on the keystore type, leaving this property empty (or undefined) has a "
            + "different effect:"
            + "	<ul>"
            + "		<li>JKS: the keystore can be opened and used but the integrity of the keystore"
            + " is not checked.</li>"
            + "		<li>PKCS12: an error occurs.</li>"
            + "	</ul>"
            + "</p>", optional = true, isSensitive = true)
    @GroupProperty(groupIdentifier = VERIFICATION)
    private String trustStorePassword;
    // Must equal the name of the trustStorePassword field, for the same lookup reason as
    // TRUSTSTORE_FILE_FIELD.
    static final String TRUSTSTORE_PASSWORD_FIELD = "trustStorePassword";

    // Passed as is, together with keyStore, into every TrustedCertificateVerifier built by
    // trustedCertificateVerifier.
    @PluginListProperty(description =
            "A list of certificate status checkers used to check the revocation status of the "
                    + "HTTP signature verification certificate. If more than one checker is configured, "
                    + "all of them are consulted and the certificate is considered revoked if at least "
                    + "one of them tells so."
                    + "<p><b>Security warning:</b> The revocation status is only checked for the leaf certificate. "
                    + "Issuer certificates are not checked for revocation. "
                    + "If revocation checks for issuer certificates are required, "
                    + "these must be performed by the administrative process that manages the IAM truststore, "
                    + "see property '" + TRUST_STORE_PATH_DISPLAY_NAME + "'.</p>", optional = true)
    @GroupProperty(groupIdentifier = VERIFICATION)
    private List<CertificateStatusChecker> certificateStatusCheckers;

    // The nested factory whose extractor produces the credential; newExtractor calls it with the
    // same wafConfig, so each outer extractor gets its own inner one.
    @PluginProperty(description = "The client credential extractor.", defaultValue = ClientCertificateExtractor.class,
            optional = true)
    @GroupProperty(groupIdentifier = VERIFICATION)
    private OneShotTargetApplicationConfig.CredentialExtractorFactory credentialExtractor;

    // When null, signatureAlgorithmVerifier returns a verifier that accepts every algorithm name.
    @PluginProperty(displayName = "HTTP Signature Algorithm Verifier", description =
            "Verifies the signature algorithms being used. "
                    + "If not configured, all algorithms are allowed and therefore all supported algorithms "
                    + "that can be used with the certificate's key material will pass the signature verification.", optional = true)
    @GroupProperty(groupIdentifier = VERIFICATION)
    private HttpSignatureAlgorithmVerifierConfig httpSignatureAlgorithmVerifier;

    // When null, credentialVerifierFactory returns a factory whose verifiers accept every
    // credential for every signing certificate.
    @PluginProperty(description =
            "Client credential verification against the used HTTP signature signing certificate. "
                    + "If not configured, no verification of the credential will be performed.", optional = true)
    @GroupProperty(groupIdentifier = VERIFICATION)
    private CertificateBasedCredentialVerifierConfig credentialVerifier;

    // Its presence alone switches signatureVerifierFactory to the logging variant of
    // CertificateBasedHttpSignatureVerifier.
    @PluginProperty(description =
            "Enables logging of signature verification information. Certificate, algorithm, "
                    + "signing string and the signature will be logged in case the verification was successful. "
                    + "This allows to verify signatures at a later point in time."
                    + "<p>"
                    + "<b>Security Warning</b>: Signing strings contain request headers "
                    + "which often contain sensitive information and should therefore not be logged. "
                    + "If this feature is enabled, it is highly recommended that these logs are "
                    + "redirected to a special destination using the Logger Name."
                    + "</p>", optional = true)
    @GroupProperty(groupIdentifier = AUDIT_LOGGING)
    private HttpSignatureAuditLoggerConfig auditLogger;

    // Not a configured property; it stays null until initializeKeyStore runs and is then shared by
    // every extractor this config creates.
    private KeyStore keyStore;

    // Assigns every configured property but not keyStore, so an instance built this way still
    // needs initializeKeyStore before newExtractor.
    @Builder
    public HttpSignatureVerificationCredentialExtractorConfig(
            final HttpInstanceDigestVerificationConfig digest,
            final List<HttpSignatureHeadersVerifierConfig> signatureHeadersVerifications,
            final String requestLineHeader,
            final HttpSignatureCertificateLoaderConfig httpSignatureCertificateLoader,
            final File trustStorePath,
            final String trustStorePassword,
            final List<CertificateStatusChecker> certificateStatusCheckers,
            final OneShotTargetApplicationConfig.CredentialExtractorFactory credentialExtractor,
            final HttpSignatureAlgorithmVerifierConfig httpSignatureAlgorithmVerifier,
            final CertificateBasedCredentialVerifierConfig credentialVerifier,
            final HttpSignatureAuditLoggerConfig auditLogger) {
        this.digest = digest;
        this.signatureHeadersVerifications = signatureHeadersVerifications;
        this.requestLineHeader = requestLineHeader;
        this.httpSignatureCertificateLoader = httpSignatureCertificateLoader;
        this.trustStorePath = trustStorePath;
        this.trustStorePassword = trustStorePassword;
        this.certificateStatusCheckers = certificateStatusCheckers;
        this.credentialExtractor = credentialExtractor;
        this.httpSignatureAlgorithmVerifier = httpSignatureAlgorithmVerifier;
        this.credentialVerifier = credentialVerifier;
        this.auditLogger = auditLogger;
    }

    // Checks that the trust store file and its password fit together before the configuration is
    // accepted.
    @ConfigurationValidator(localOnly = true)
    static void validateKeyStoreCredentials(
            final PluginConfiguration config,
            final ConfigurationEnvironment environment,
            final ConfigurationContext context,
            final Environment validationEnvironment) throws PropertyConfigurationException {

        // For any environment other than CURRENT_VM the method returns without checking anything.
        if (validationEnvironment != CURRENT_VM) {
            return;
        }

        // The validator receives field names rather than values and reads both properties from
        // config; validateKeystore reports a problem by throwing PropertyConfigurationException.
        getAutodetectingKeystoreValidator(
                TRUSTSTORE_FILE_FIELD,
                TRUSTSTORE_PASSWORD_FIELD,
                config,
                environment,
                context
        ).validateKeystore();
    }

    // Runs after the configuration is activated; a failure to open or read the file surfaces as
    // KeyStoreException instead of a half-built keyStore.
    @AfterConfigActivation
    void initializeKeyStore() throws KeyStoreException {
        keyStore = createKeyStoreFromFile(
                this.trustStorePath,
                Optional.ofNullable(this.trustStorePassword),
                AUTO
        );
    }

    // Every call builds a new nested extractor and new verifier objects; they share only this
    // config's property objects and the loaded keyStore.
    @Override
    public CredentialExtractor newExtractor(final AirlockGatewayConfig wafConfig) {
        return HttpSignatureVerificationCredentialExtractor.builder()
                .credentialExtractor(credentialExtractor.newExtractor(wafConfig))
                .digestVerifier(httpDigestRequestVerifier())
                .signatureHeaderVerifications(signatureHeaderVerifierFactories())
                .requestParser(new RequestLineHeaderHttpRequestParser(requestLineHeader))
                .signingCertificateLoaderFactory(httpSignatureCertificateLoader)
                .trustedCertificateVerifier(trustedCertificateVerifier())
                .certificateBasedHttpSignatureVerifierFactory(
                        signatureVerifierFactory())
                .certificateBasedCredentialVerifierFactory(credentialVerifierFactory())
                .build();
    }

    // Curried fallback: the outer lambda takes the signing certificate and the inner one returns
    // true for any credential, so the credential check is skipped.
    private CertificateBasedCredentialVerifierFactory credentialVerifierFactory() {
        if (credentialVerifier == null) {
            return signingCertificate -> credential -> true;
        }
        return credentialVerifier;
    }

    // In the logging branch a single logger is created per call and captured, so every verifier
    // this factory makes writes through it. signatureAlgorithmVerifier() runs again for each
    // signing certificate.
    private CertificateBasedHttpSignatureVerifierFactory signatureVerifierFactory() {
        if (auditLogger != null) {
            CertificateBasedHttpSignatureVerifierLogger logger = signatureVerifierLogger();
            return signingCertificate ->
                    new CertificateBasedHttpSignatureVerifier(
                            signingCertificate,
                            HttpSignatureAlgorithm::getSignatureAlgorithm,
                            signatureAlgorithmVerifier(),
                            logger
                    );
        }

        return signingCertificate ->
                new CertificateBasedHttpSignatureVerifier(
                        signingCertificate,
                        HttpSignatureAlgorithm::getSignatureAlgorithm,
                        signatureAlgorithmVerifier()
                );
    }

    // A configured logger name yields a named logger, so audit lines can be routed apart from
    // other output; otherwise the logger is obtained by the verifier logger class.
    private CertificateBasedHttpSignatureVerifierLogger signatureVerifierLogger() {
        Optional<String> loggerName = auditLogger.loggerName();
        if (loggerName.isPresent()) {
            return new CertificateBasedHttpSignatureVerifierLogger(getLogger(loggerName.get()));
        }

        return new CertificateBasedHttpSignatureVerifierLogger(getLogger(CertificateBasedHttpSignatureVerifierLogger.class));
    }

    // The fallback ignores its argument and returns true, so any algorithm the certificate's key
    // material supports passes this step.
    private HttpSignatureAlgorithmVerifier signatureAlgorithmVerifier() {
        if (httpSignatureAlgorithmVerifier == null) {
            return spiAlgorithmName -> true;
        }

        return httpSignatureAlgorithmVerifier.verifier();
    }

    // Builds a fresh verifier per extractor; it depends on keyStore already having been loaded by
    // initializeKeyStore.
    private TrustedCertificateVerifier trustedCertificateVerifier() {
        return new TrustedCertificateVerifier(
                keyStore,
                certificateStatusCheckers
        );
    }

    // A configured digest supplies its own verifier; otherwise the always-verifying one lets every
    // request through this step.
    private HttpDigestRequestVerifier httpDigestRequestVerifier() {
        if (digest != null) {
            return digest.verifier();
        }

        return alwaysVerifingHttpDigestRequestVerifier();
    }

    // Casts each configured element to the factory interface; an element that does not implement
    // it fails with ClassCastException when the extractor is built. Order is kept in the new list.
    private List<HttpSignatureHeadersVerifierFactory> signatureHeaderVerifierFactories() {
        return signatureHeadersVerifications.stream()
                .map(HttpSignatureHeadersVerifierFactory.class::cast)
                .collect(Collectors.toList());
    }

}
