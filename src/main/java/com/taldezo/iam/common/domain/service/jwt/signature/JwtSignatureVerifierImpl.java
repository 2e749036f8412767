/*
 * Checks the signature of a JSON Web Signature token against either fixed key material (Base64
 * HMAC secret, certificate from a keystore file, certificate or public key) or a JWKS validator.
 * Each constructor sets an optional expected algorithm and a per-token verifier factory. Fixed-key
 * constructors build one JwsVerifier up front and reject keys that lack the algorithm; the JWKS
 * constructor builds a verifier per token with no constraint. isSignatureValid checks the header
 * algorithm first, then runs the factory's verifier. The static validate methods report the same
 * key checks as error objects, and the nested builders forward their fields to the constructors.
 */
package com.taldezo.iam.common.domain.service.jwt.signature;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.common.domain.model.jwt.signature.HmacAlgorithm;
import com.taldezo.iam.common.domain.model.jwt.signature.JsonWebSignatureToken;
import com.taldezo.iam.common.domain.model.jwt.signature.JwsAlgorithm;
import com.taldezo.iam.common.domain.model.jwt.signature.JwsVerifier;
import com.taldezo.iam.common.domain.model.jwt.signature.JwsVerifierImpl;
import com.taldezo.iam.common.domain.model.jwt.signature.SignatureAlgorithm;
import com.taldezo.iam.common.domain.service.jwt.JwtSettingsValidationError;
import com.taldezo.iam.common.domain.service.jwt.jwks.JwksSignatureValidator;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.security.util.crypto.KeyStoreUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

/**
 * Implementation of the {@link JwtSignatureVerifier} interface to verify signed JwtClaimsSet
 */
public class JwtSignatureVerifierImpl implements JwtSignatureVerifier {

    private static final ELogger LOG = ELoggerFactory.getLogger(JwtSignatureVerifierImpl.class);
    /**
     * Expected algorithm, compared by name with the token header; present for every fixed-key
     * constructor and empty only for the JWKS constructor, in which case any header algorithm
     * passes.
     */
    private final Optional<JwsAlgorithm> algorithmConstraint;
    /**
     * Maps a token to the verifier used for it: fixed-key constructors return the same prebuilt
     * verifier for every token, the JWKS constructor creates a fresh one from the token.
     */
    private final JwsVerifierFactory verifierFactory;

    /**
     * Validates the parameters given for HMAC-Signed JWTs.
     * @param hmacAlgorithm the alg
     * @param hmacKey Base64 encoded key. E.g. from {@link Base64#encodeBase64String(byte[])}
     * @return empty Optional if valid, the error otherwise.
     */
    public static Optional<JwtSettingsValidationError> validate(HmacAlgorithm hmacAlgorithm, String hmacKey) {
        // Runs the same key and algorithm check as the HMAC constructor but turns its
        // IllegalArgumentException into an error result, so inputs can be checked before building
        // an instance.
        try {
            JwsVerifier jwsVerifier = JwsVerifierImpl.hmacJwsVerifier(Base64.decodeBase64(hmacKey));
            assertVerifierSupportsAlgorithm(jwsVerifier, hmacAlgorithm);
            return Optional.empty();
        } catch (IllegalArgumentException e) {
            // The exception is kept as the cause next to its message; exceptions of other types
            // are not caught here and reach the caller.
            return Optional.of(new JwtSettingsValidationError(e.getMessage(), Optional.of(e)));
        }
    }

    /**
     * Validates a public key for the given signature algorithm.
     * @return empty Optional if the key is valid, the error otherwise.
     */
    public static Optional<JwtSettingsValidationError> validate(SignatureAlgorithm signatureAlgorithm, java.security.PublicKey publicKey) {
        try {
            // Same pattern as the HMAC variant: the verifier is built from the public key only to
            // test that it supports the requested algorithm, then discarded.
            JwsVerifier jwsVerifier = JwsVerifierImpl.forAlgorithm(signatureAlgorithm, publicKey);
            assertVerifierSupportsAlgorithm(jwsVerifier, signatureAlgorithm);
            return Optional.empty();
        } catch (IllegalArgumentException e) {
            return Optional.of(new JwtSettingsValidationError(e.getMessage(), Optional.of(e)));
        }
    }

    /**
     * Validation via JWKS Service
     * @return a new Verification service that validates the JWT based on the provided JWKS wrapped in the given verifier.
     */
    public static Optional<JwsVerifier> jwksVerifier(final JsonWebSignatureToken aToken, final JwksSignatureValidator aValidator) {
        // The returned verifier is tied to the JWKS validator and to aToken;
        // supportedJWSAlgorithms reports aToken's algorithm, which matches because
        // isValidSignature passes the same token to the factory and to verify.
        return Optional.of(
            new JwsVerifier() {
                @Override
                public boolean verify(JsonWebSignatureToken token) {
                    try {
                        // The key is chosen by the header's key id; a FailureException from the
                        // JWKS lookup or check is logged and treated as an invalid signature
                        // rather than propagated.
                        return aValidator.validateSignature(token.header().keyId(),
                                JwksSignatureValidator.defaultValidator(token));
                    } catch (FailureException e) {
                        LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "Failed to validate signature: " + e.getMessage());
                        return false;
                    }
                }

                @Override
                public Collection<JwsAlgorithm> supportedJWSAlgorithms() {
                    // A single-element list holding the validated header algorithm of the token
                    // the verifier was created for.
                    return List.of(aToken.header().getValidatedAlgorithm());
                }
            }
        );
    }
    
    private static void assertVerifierSupportsAlgorithm(JwsVerifier jwsVerifier, JwsAlgorithm alg) {
    	// A null verifier is not checked. Otherwise the requested algorithm must be in the
    	// verifier's supported set, e.g. a key whose verifier lists only some algorithms fails for
    	// any other, and the message names the rejected algorithm.
    	if (jwsVerifier != null && !jwsVerifier.supportedJWSAlgorithms().contains(alg)) {
    		throw new IllegalArgumentException("The selected algorithm (" + alg.name() + ") is not supported by the given key");
    	}
    }

    /**
     * Constructs a {@link JwsVerifier} for a HMAC-signed JWT
     * @param hmacAlgorithm the algorithm
     * @param hmacKey Base64 encoded HMAC-Key
     */
    public JwtSignatureVerifierImpl(HmacAlgorithm hmacAlgorithm, String hmacKey) {
    	// The secret is Base64-decoded and the verifier built once; the lambda below ignores its
    	// token argument and hands out this same instance for every token.
    	JwsVerifier jwsVerifier = JwsVerifierImpl.hmacJwsVerifier(Base64.decodeBase64(hmacKey));
    	// Runs before the fields are assigned, so an unsupported algorithm aborts construction
    	// with IllegalArgumentException.
    	assertVerifierSupportsAlgorithm(jwsVerifier, hmacAlgorithm);
        algorithmConstraint = Optional.of(hmacAlgorithm);
        verifierFactory = (o) -> Optional.of(jwsVerifier);
    }

    /**
     * Constructs a {@link JwsVerifier} for a signed JWT with the public key extracted from a certificate in a keystore file.
     * @param signatureAlgorithm the signature algorithm
     * @param keyStorePath the used keystore
     * @param keyStorePassword the password for the keystore
     * @param certificateAlias the alias of the certificate inside the keystore
     */
    public JwtSignatureVerifierImpl(SignatureAlgorithm signatureAlgorithm, File keyStorePath, String keyStorePassword, String certificateAlias) {
        // The expected algorithm is set first; the verifier factory is only assigned if the
        // keystore loads and a certificate is found.
        algorithmConstraint = Optional.of(signatureAlgorithm);
        KeyStore keyStore;
        try {
            // An empty or null password becomes an absent Optional; the keystore type is left to
            // KeyStoreUtils to detect.
            keyStore = KeyStoreUtils.createKeyStoreFromFile(keyStorePath, optional(keyStorePassword), KeyStoreUtils.KeyStoreType.AUTO);
            // Alias and the algorithm's certificate filter select the certificate; if none matches
            // uniquely the empty result becomes an IllegalArgumentException, which is not caught
            // below and reaches the caller unchanged.
            X509Certificate certificate = KeyStoreUtils.getUniqueX509Certificate(keyStore, optional(certificateAlias), Optional.of(signatureAlgorithm.getCertificateFilter()))
                    .map(c -> (X509Certificate) c)
                    .orElseThrow(() -> new IllegalArgumentException("Could not extract certificate from keystore"));
            // Only the certificate's public key is used, paired with the configured algorithm.
            final JwsVerifier jwsVerifier = JwsVerifierImpl.forAlgorithm(signatureAlgorithm, certificate.getPublicKey());
            verifierFactory = (o) -> Optional.of(jwsVerifier);
            assertVerifierSupportsAlgorithm(jwsVerifier, signatureAlgorithm);
			return;
        } catch (KeyStoreException e) {
            // Keystore loading errors are rethrown as IllegalArgumentException, the same exception
            // type the other constructors use for bad key material.
            throw new IllegalArgumentException("Could not load keystore", e);
        }
    }
    
    /**
     * Constructs a {@link JwsVerifier} for a signed JWT with the public key extracted from a certificate.
     *
     * @param signatureAlgorithm the algorithm
     * @param certificate the parsed certificate
     */
    public JwtSignatureVerifierImpl(SignatureAlgorithm signatureAlgorithm, X509Certificate certificate) {
    	// Like the keystore variant but with the certificate supplied directly; the algorithm
    	// support check still runs before any field is set.
    	JwsVerifier jwsVerifier = JwsVerifierImpl.forAlgorithm(signatureAlgorithm, certificate.getPublicKey());
    	assertVerifierSupportsAlgorithm(jwsVerifier, signatureAlgorithm);
        algorithmConstraint = Optional.of(signatureAlgorithm);
        verifierFactory = (o) -> Optional.of(jwsVerifier);
    }


    /**
     * Constructs a {@link JwsVerifier} for a signed JWT with a given public key.
     *
     * @param signatureAlgorithm the algorithm
     * @param publicKey the parsed publicKey
     */
    public JwtSignatureVerifierImpl(SignatureAlgorithm signatureAlgorithm, PublicKey publicKey) {
    	// The public key goes straight into the verifier; if the key cannot serve the algorithm,
    	// construction fails with IllegalArgumentException.
    	JwsVerifier jwsVerifier = JwsVerifierImpl.forAlgorithm(signatureAlgorithm, publicKey);
    	assertVerifierSupportsAlgorithm(jwsVerifier, signatureAlgorithm);
        algorithmConstraint = Optional.of(signatureAlgorithm);
        verifierFactory = (o) -> Optional.of(jwsVerifier);
    }


    /**
     * Constructs a {@link JwsVerifier} for a signed JWT with a JWKS.
     * @param jwksSignatureValidator the JWKS signature validator
     */
    public JwtSignatureVerifierImpl(JwksSignatureValidator jwksSignatureValidator) {
        // No algorithm constraint, so the header algorithm is accepted as is and the choice of key
        // is left to the JWKS validator per token.
        algorithmConstraint = Optional.empty();
        verifierFactory = (token) -> jwksVerifier(token, jwksSignatureValidator);
    }

    private static Optional<String> optional(String val) {
        // StringUtils.isEmpty treats both null and "" as absent; whitespace-only strings such as "
        // " stay present.
        return StringUtils.isEmpty(val) ? Optional.empty() : Optional.of(val);
    }

    /**
     * Checks if the given JWT uses the configured algorithm and carries a valid signature.
     *
     * @param signedJwt the signed JWT to verify as JsonWebSignature
     * @return true if the signature could be verified, otherwise false
     * @throws JwtSignatureVerifierException if the signature could not be verified
     */
    @Override
    public boolean isSignatureValid(JsonWebSignatureToken signedJwt) throws JwtSignatureVerifierException {
        // The && short-circuits, so on an algorithm mismatch no verifier is created and no JWKS
        // lookup happens; the result is false without an exception.
        final boolean isValid = isSameAlgorithmAsConfigured(signedJwt) && isValidSignature(signedJwt);
        if (isValid) {
            LOG.debug("Successfully verified the JWT Signature");
        }
        return isValid;
    }

    /**
     * Check if the JWT algorithm is the same as the algorithm which is configured
     */
    private boolean isSameAlgorithmAsConfigured(JsonWebSignatureToken signedJWT) {
        // With a constraint, the result is true only when the configured algorithm's name equals
        // the header's algorithm name; without one it is always true.
        final boolean isCorrectAlgorithm = algorithmConstraint.map(alg -> alg.name().equals(signedJWT.header().algorithmName())).orElse(true);

        if (!isCorrectAlgorithm) {
            // The get() here is reached only when a constraint is present, because an empty
            // constraint yields true above and skips this branch.
            LOG.debug("The JWT Algorithm does not match the configured algorithm! Configured: " + algorithmConstraint.get().name() + " Algorithm in JWT Header: "
                    + signedJWT.header().algorithmName());
        }
        return isCorrectAlgorithm;
    }

    private boolean isValidSignature(JsonWebSignatureToken signedJwt) throws JwtSignatureVerifierException {
        try {
            // Both creating the verifier and running it sit inside the try, so a
            // ViolationException from either step becomes a JwtSignatureVerifierException.
            Optional<JwsVerifier> jwsVerifier = verifierFactory.create(signedJwt);
            if ( jwsVerifier.isPresent() ) {
                return jwsVerifier.get().verify(signedJwt);
            } else {
                // An empty factory result is logged and reported as an invalid signature, not as
                // an exception.
                LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "Unable to verify signature: Verification information missing or not supported");
                return false;
            }

        } catch (ViolationException jwsException) {
            throw new JwtSignatureVerifierException("The JWS Object could not be verified", jwsException);
        }
    }

    @SuppressFBWarnings(justification = "generated code")
    public static JwtSignatureVerifierImplHmacBuilder builder() {
        return new JwtSignatureVerifierImplHmacBuilder();
    }

    @SuppressFBWarnings(justification = "generated code")
    public static JwtSignatureVerifierImplKeystoreBuilder keystoreBuilder() {
        return new JwtSignatureVerifierImplKeystoreBuilder();
    }

    @SuppressFBWarnings(justification = "generated code")
    public static JwtSignatureVerifierImplCertificateBuilder certificateBuilder() {
        return new JwtSignatureVerifierImplCertificateBuilder();
    }

    @SuppressFBWarnings(justification = "generated code")
    public static JwtSignatureVerifierImplPublicKeyBuilder publicKeyBuilder() {
        return new JwtSignatureVerifierImplPublicKeyBuilder();
    }

    @SuppressFBWarnings(justification = "generated code")
    public static JwtSignatureVerifierImplJwksBuilder jwksBuilder() {
        return new JwtSignatureVerifierImplJwksBuilder();
    }

    /**
     * Plain argument holder; unset fields stay null and are passed as such to the HMAC
     * constructor, so all key checks happen at build time.
     */
    @SuppressFBWarnings(justification = "generated code")
    public static class JwtSignatureVerifierImplHmacBuilder {
        @SuppressFBWarnings(justification = "generated code")
        private HmacAlgorithm hmacAlgorithm;
        @SuppressFBWarnings(justification = "generated code")
        private String hmacKey;

        @SuppressFBWarnings(justification = "generated code")
        JwtSignatureVerifierImplHmacBuilder() {
        }

        @SuppressFBWarnings(justification = "generated code")
        public JwtSignatureVerifierImplHmacBuilder hmacAlgorithm(HmacAlgorithm hmacAlgorithm) {
            this.hmacAlgorithm = hmacAlgorithm;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public JwtSignatureVerifierImplHmacBuilder hmacKey(String hmacKey) {
            this.hmacKey = hmacKey;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public JwtSignatureVerifierImpl build() {
            // build() may throw IllegalArgumentException from the constructor's algorithm check.
            return new JwtSignatureVerifierImpl(hmacAlgorithm, hmacKey);
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        public String toString() {
            return "JwtSignatureVerifierImpl.JwtSignatureVerifierImplHmacBuilder(hmacAlgorithm=" + this.hmacAlgorithm + ", hmacKey=" + this.hmacKey + ")";
        }
    }

    /**
     * Collects the four keystore arguments; an empty or null password or alias is treated as
     * absent by the constructor.
     */
    @SuppressFBWarnings(justification = "generated code")
    public static class JwtSignatureVerifierImplKeystoreBuilder {
        @SuppressFBWarnings(justification = "generated code")
        private SignatureAlgorithm signatureAlgorithm;
        @SuppressFBWarnings(justification = "generated code")
        private File keyStorePath;
        @SuppressFBWarnings(justification = "generated code")
        private String keyStorePassword;
        @SuppressFBWarnings(justification = "generated code")
        private String certificateAlias;

        @SuppressFBWarnings(justification = "generated code")
        JwtSignatureVerifierImplKeystoreBuilder() {
        }

        @SuppressFBWarnings(justification = "generated code")
        public JwtSignatureVerifierImplKeystoreBuilder signatureAlgorithm(SignatureAlgorithm signatureAlgorithm) {
            this.signatureAlgorithm = signatureAlgorithm;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public JwtSignatureVerifierImplKeystoreBuilder keyStorePath(File keyStorePath) {
            this.keyStorePath = keyStorePath;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public JwtSignatureVerifierImplKeystoreBuilder keyStorePassword(String keyStorePassword) {
            this.keyStorePassword = keyStorePassword;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public JwtSignatureVerifierImplKeystoreBuilder certificateAlias(String certificateAlias) {
            this.certificateAlias = certificateAlias;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public JwtSignatureVerifierImpl build() {
            // Keystore loading and certificate lookup run inside this call, so build() performs
            // file access and can throw IllegalArgumentException.
            return new JwtSignatureVerifierImpl(signatureAlgorithm, keyStorePath, keyStorePassword, certificateAlias);
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        public String toString() {
            return "JwtSignatureVerifierImpl.JwtSignatureVerifierImplKeystoreBuilder(signatureAlgorithm=" + this.signatureAlgorithm + ", keyStorePath=" +
                    this.keyStorePath + ", keyStorePassword=" + this.keyStorePassword + ", certificateAlias=" + this.certificateAlias + ")";
        }
    }

    /**
     * Collects algorithm and certificate; only the certificate's public key is used when build()
     * creates the verifier.
     */
    @SuppressFBWarnings(justification = "generated code")
    public static class JwtSignatureVerifierImplCertificateBuilder {
        @SuppressFBWarnings(justification = "generated code")
        private SignatureAlgorithm signatureAlgorithm;
        @SuppressFBWarnings(justification = "generated code")
        private X509Certificate certificate;

        @SuppressFBWarnings(justification = "generated code")
        JwtSignatureVerifierImplCertificateBuilder() {
        }

        @SuppressFBWarnings(justification = "generated code")
        public JwtSignatureVerifierImplCertificateBuilder signatureAlgorithm(SignatureAlgorithm signatureAlgorithm) {
            this.signatureAlgorithm = signatureAlgorithm;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public JwtSignatureVerifierImplCertificateBuilder certificate(X509Certificate certificate) {
            this.certificate = certificate;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public JwtSignatureVerifierImpl build() {
            return new JwtSignatureVerifierImpl(signatureAlgorithm, certificate);
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        public String toString() {
            return "JwtSignatureVerifierImpl.JwtSignatureVerifierImplCertificateBuilder(signatureAlgorithm=" + this.signatureAlgorithm + ", certificate=" + this.certificate + ")";
        }
    }

    /**
     * Collects algorithm and public key for the public-key constructor, which checks that the key
     * supports the algorithm.
     */
    @SuppressFBWarnings(justification = "generated code")
    public static class JwtSignatureVerifierImplPublicKeyBuilder {
        @SuppressFBWarnings(justification = "generated code")
        private SignatureAlgorithm signatureAlgorithm;
        @SuppressFBWarnings(justification = "generated code")
        private PublicKey publicKey;

        @SuppressFBWarnings(justification = "generated code")
        JwtSignatureVerifierImplPublicKeyBuilder() {
        }

        @SuppressFBWarnings(justification = "generated code")
        public JwtSignatureVerifierImplPublicKeyBuilder signatureAlgorithm(SignatureAlgorithm signatureAlgorithm) {
            this.signatureAlgorithm = signatureAlgorithm;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public JwtSignatureVerifierImplPublicKeyBuilder publicKey(PublicKey publicKey) {
            this.publicKey = publicKey;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public JwtSignatureVerifierImpl build() {
            return new JwtSignatureVerifierImpl(signatureAlgorithm, publicKey);
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        public String toString() {
            return "JwtSignatureVerifierImpl.JwtSignatureVerifierImplPublicKeyBuilder(signatureAlgorithm=" + this.signatureAlgorithm + ", publicKey=" + this.publicKey + ")";
        }
    }

    /**
     * Collects only the JWKS validator; the resulting instance has no algorithm constraint.
     */
    @SuppressFBWarnings(justification = "generated code")
    public static class JwtSignatureVerifierImplJwksBuilder {
        @SuppressFBWarnings(justification = "generated code")
        private JwksSignatureValidator validator;

        @SuppressFBWarnings(justification = "generated code")
        JwtSignatureVerifierImplJwksBuilder() {
        }

        @SuppressFBWarnings(justification = "generated code")
        public JwtSignatureVerifierImplJwksBuilder validator(JwksSignatureValidator validator) {
            this.validator = validator;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public JwtSignatureVerifierImpl build() {
            // No key check runs here; verifiers are created lazily per token during
            // isSignatureValid.
            return new JwtSignatureVerifierImpl(validator);
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        public String toString() {
            return "JwtSignatureVerifierImpl.JwtSignatureVerifierImplJwksBuilder(validator=" + this.validator + ")";
        }
    }
}
