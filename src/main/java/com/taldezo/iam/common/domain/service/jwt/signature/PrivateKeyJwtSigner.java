/*
 * Signs JWT claim sets with an RSA or EC private key taken from a keystore file. The constructor
 * loads the keystore, then uses the algorithm's filters to pick a unique private key and a
 * certificate under the same alias. It builds the signer, checks that the signer supports the
 * algorithm, and computes the optional key id and certificate thumbprints once. sign then builds a
 * header from those stored values and passes it, with the claims, to the signer wrapper. The
 * static validate path checks an algorithm and key without a keystore and returns an error instead
 * of throwing.
 */
package com.taldezo.iam.common.domain.service.jwt.signature;

import com.taldezo.iam.common.domain.model.jwt.JwtClaimsSet;
import com.taldezo.iam.common.domain.model.jwt.SignatureVerificationInformation;
import com.taldezo.iam.common.domain.model.jwt.signature.JsonWebSignatureToken;
import com.taldezo.iam.common.domain.model.jwt.signature.JwsAlgorithm;
import com.taldezo.iam.common.domain.model.jwt.signature.KeyId;
import com.taldezo.iam.common.domain.model.jwt.signature.SignatureAlgorithm;
import com.taldezo.iam.common.domain.service.jwt.JwtSettingsValidationError;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.security.util.crypto.KeyStoreUtils;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.opts.AllowWeakRSAKey;
import com.nimbusds.jose.util.Base64URL;

import java.io.File;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.util.Collections;
import java.util.Optional;
import java.util.function.Predicate;

import lombok.Builder;
import org.apache.commons.lang3.StringUtils;

public class PrivateKeyJwtSigner implements JwtSigner {

    private static final ELogger LOG = ELoggerFactory.getLogger(PrivateKeyJwtSigner.class);

    private final JwsAlgorithm jwsAlgorithm;

    private final JwsSignerWrapper signer;

    /**
     * Present only when includeKid was true and a certificate was found; it is derived from that
     * certificate.
     */
    private final Optional<KeyId> keyId;

    /**
     * Computed once at construction, and present only when the thumbprint config asks for it and a
     * certificate exists.
     */
    private final Optional<Base64URL> x5tThumbprint;

    private final Optional<Base64URL> x5tS256Thumbprint;

    /**
     * Set whenever a matching certificate was found, whatever includeKid says.
     */
    private final Optional<SignatureVerificationInformation> signatureVerificationInformation;

    public static Optional<JwtSettingsValidationError> validate(
            SignatureAlgorithm signatureAlgorithm,
            PrivateKey privateKey)
    {
        // Building the signer is tried first, so an IllegalArgumentException from an HMAC
        // algorithm or a non-EC key comes back as a returned error rather than escaping.
        Optional<JwtSettingsValidationError> jwtSettingsValidationError =
                trySignerCreation(signatureAlgorithm, privateKey);
        if (jwtSettingsValidationError.isPresent()) {
            return jwtSettingsValidationError;
        }
        // The signer is built again here because trySignerCreation throws its wrapper away; only a
        // successfully built wrapper can be asked whether it supports the algorithm.
        JwsSignerWrapper signerWrapper = signatureSigner(signatureAlgorithm, privateKey);
        return signerWrapper.validateAlgorithmSupported(signatureAlgorithm);
    }

    private static Optional<JwtSettingsValidationError> trySignerCreation(
            SignatureAlgorithm signatureAlgorithm,
            PrivateKey privateKey)
    {
        try {
            signatureSigner(signatureAlgorithm, privateKey);
        } catch (IllegalArgumentException e) {
            // The exception is kept as the cause so callers can reach, for example, the
            // ClassCastException wrapped by createEcSigner.
            return Optional.of(new JwtSettingsValidationError(e.getMessage(), Optional.of(e)));
        }
        return Optional.empty();
    }

    private static JwsSignerWrapper signatureSigner(SignatureAlgorithm signatureAlgorithm, PrivateKey privateKey) {
        // The provider is registered before any signer is created; the call only adds it when it
        // is absent, so repeated calls are harmless.
        JwtSignatureUtils.addBouncyCastleSecurityProviderIfAbsent();
        return switch (signatureAlgorithm.family()) {
            case RSA -> JwsSignerWrapper.signerWrapper(new RSASSASigner(privateKey, Collections.singleton(AllowWeakRSAKey.getInstance())));
            case EC -> createEcSigner(privateKey);
            // HMAC uses a shared secret, not a private key, so it is rejected; validate turns this
            // exception into a returned error.
            case HMAC -> throw new IllegalArgumentException("The provided algorithm is no private key signature algorithm: " + signatureAlgorithm);
        };
    }

    private static JwsSignerWrapper createEcSigner(PrivateKey privateKey) {
        try {
            // A private key that is not an EC key fails the cast, and this is reported like a
            // JOSEException, as "Illegal EC key".
            return JwsSignerWrapper.signerWrapper(new ECDSASigner((ECPrivateKey) privateKey));
        } catch (JOSEException | ClassCastException e) {
            throw new IllegalArgumentException("Illegal EC key", e);
        }
    }

    /**
     * Every loading or validation failure surfaces as an IllegalArgumentException, so no
     * half-built signer exists. The certificate is looked up with the private key alias, and both
     * lookups are narrowed by the algorithm's filters.
     */
    @Builder
    public PrivateKeyJwtSigner(
            SignatureAlgorithm signatureAlgorithm,
            File keyStorePath,
            String keyStorePassword,
            String privateKeyAlias,
            String privateKeyPassword,
            boolean includeKid,
            CertificateThumbPrintConfig certificateThumbPrintConfig)
    {
        this.jwsAlgorithm = signatureAlgorithm;
        KeyStore keyStore = loadKeyStore(keyStorePath, keyStorePassword);
        PrivateKey privateKey = loadPrivateKey(keyStore, privateKeyAlias, privateKeyPassword, signatureAlgorithm.getPrivateKeyFilter());
        Optional<X509Certificate> certificate = getCertificate(privateKeyAlias, keyStore, signatureAlgorithm.getCertificateFilter());
        this.signatureVerificationInformation = certificate.map(c -> SignatureVerificationInformation.signatureVerificationInformation(signatureAlgorithm, c));
        // The lambda ignores the certificate and only gates on includeKid, so the kid is dropped
        // even when a certificate exists.
        this.keyId = certificate.filter(kid -> includeKid).map(KeyId::keyId);
        this.signer = signatureSigner(signatureAlgorithm, privateKey);
        // This must stay after the signer assignment above, because it reads the signer field.
        assertSignatureAlgorithmSupported(signatureAlgorithm);
        Optional<CertificateThumbPrints> thumbPrints = getCertificateThumbprints(certificateThumbPrintConfig, certificate);
        this.x5tThumbprint = x5tThumbprint(certificateThumbPrintConfig, thumbPrints);
        this.x5tS256Thumbprint = x5tS256Thumbprint(certificateThumbPrintConfig, thumbPrints);
    }

    /**
     * Presets a config with no thumbprints, so a caller who never sets one gets headers with
     * neither x5t nor x5t#S256.
     */
    public static PrivateKeyJwtSignerBuilder builder(SignatureAlgorithm signatureAlgorithm, File keyStorePath) {
        return new PrivateKeyJwtSignerBuilder()
                .signatureAlgorithm(signatureAlgorithm)
                .keyStorePath(keyStorePath)
                .certificateThumbPrintConfig(CertificateThumbPrintConfig.noCertificateThumbprints());
    }

    private Optional<Base64URL> x5tThumbprint(
            CertificateThumbPrintConfig certificateThumbPrintConfig,
            Optional<CertificateThumbPrints> thumbPrints)
    {
        return certificateThumbPrintConfig.isAddX5tThumbprint() ?
                thumbPrints.map(CertificateThumbPrints::computeX5tThumbprint)
                :
                Optional.empty();
    }

    private Optional<Base64URL> x5tS256Thumbprint(
            CertificateThumbPrintConfig certificateThumbPrintConfig,
            Optional<CertificateThumbPrints> thumbPrints)
    {
        return certificateThumbPrintConfig.isAddX5tS256Thumbprint() ?
                thumbPrints.map(CertificateThumbPrints::computeX5tS256Thumbprint)
                :
                Optional.empty();
    }

    private Optional<CertificateThumbPrints> getCertificateThumbprints(
            CertificateThumbPrintConfig config,
            Optional<X509Certificate> certificate)
    {
        Optional<CertificateThumbPrints> thumbPrints = certificate.map(CertificateThumbPrints::thumbPrints);
        // Thumbprints are computed whenever a certificate is present. Failing here only when the
        // config requires one keeps an unwanted missing certificate from blocking construction.
        if (config.isAnyThumbprintRequired() && thumbPrints.isEmpty()) {
            throw new IllegalArgumentException(String.format(
                    "Cannot load certificate with alias '%s'. Not found or alias not unique",
                    config.getCertificateAlias().orElse("<no alias provided>")
            ));
        }
        return thumbPrints;
    }

    private Optional<X509Certificate> getCertificate(
            String certificateAlias,
            KeyStore keyStore,
            Predicate<X509Certificate> certificateFilter)
    {
        try {
            // A null or empty alias becomes Optional.empty() through optional, so the certificate
            // filter alone decides the match.
            return KeyStoreUtils.getUniqueX509Certificate(keyStore, optional(certificateAlias), Optional.of(certificateFilter));
        } catch (KeyStoreException e) {
            throw new IllegalArgumentException("Could not load certificate from keystore", e);
        }
    }

    private void assertSignatureAlgorithmSupported(SignatureAlgorithm signatureAlgorithm) {
        signer.validateAlgorithmSupported(signatureAlgorithm).ifPresent(error -> {
            throw new IllegalArgumentException(error.getMessage());
        });
    }

    private static KeyStore loadKeyStore(File keyStorePath, String keyStorePassword) {
        try {
            // A null or empty password is passed as absent, and the keystore type is left to AUTO.
            return KeyStoreUtils.createKeyStoreFromFile(keyStorePath, optional(keyStorePassword), KeyStoreUtils.KeyStoreType.AUTO);
        } catch (KeyStoreException e) {
            throw new IllegalArgumentException("Could not load keystore", e);
        }
    }

    private static PrivateKey loadPrivateKey(
            KeyStore keyStore,
            String privateKeyAlias,
            String privateKeyPassword,
            Predicate<PrivateKey> privateKeyFilter)
    {
        try {
            // An empty result means no single key matched both the alias and the filter; it
            // becomes an error that names the requested alias.
            return KeyStoreUtils.getUniquePrivateKey(keyStore,
                            optional(privateKeyAlias),
                            optional(privateKeyPassword),
                            Optional.of(privateKeyFilter)).orElseThrow(() -> new IllegalArgumentException(
                            String.format("Could not find private key with alias '%s' or key is not unique", privateKeyAlias)));
        } catch (KeyStoreException | UnrecoverableKeyException e) {
            throw new IllegalArgumentException("Could not load private key from keystore", e);
        }
    }

    @Override
    public JsonWebSignatureToken sign(JwtClaimsSet payload) throws JwtSignerException {
        // The header is rebuilt on each call, but only from final fields set at construction, so
        // every token from one instance carries the same header values.
        JsonWebSignatureToken token = signer.sign(jwtHeader(), payload);
        LOG.debug("Successfully signed the JWT.");
        return token;
    }

    private static Optional<String> optional(String val) {
        // Both null and "" map to empty, but " " stays present because isEmpty does not trim
        // whitespace.
        return StringUtils.isEmpty(val) ? Optional.empty() : Optional.of(val);
    }

    private JWSHeader jwtHeader() {
        // The enum constant name is parsed as a JOSE algorithm name, for example RS256 becomes
        // JWSAlgorithm.RS256. Null values passed for kid or thumbprints leave those header
        // parameters out.
        return new JWSHeader.Builder(JWSAlgorithm.parse(jwsAlgorithm.name()))
                .type(JOSEObjectType.JWT)
                .keyID(keyId())
                .x509CertThumbprint(x5tThumbprint.orElse(null))
                .x509CertSHA256Thumbprint(x5tS256Thumbprint.orElse(null))
                .build();
    }

    public String keyId() {
        // Returns null instead of an Optional so the value can go straight into
        // JWSHeader.Builder.keyID, where null omits the kid.
        return keyId.map(KeyId::keyId).orElse(null);
    }

    public Optional<SignatureVerificationInformation> getSignatureVerificationInformation() {
        return signatureVerificationInformation;
    }
}
