/*
 * Plugin settings that both create and verify JWT HMAC signatures from one algorithm and one
 * base64 key. The static validator reads the effective algorithm and key and checks them against
 * the signer's and the verifier's own validation. It reports the first problem as a violation on
 * the key property. On activation, one signer and one verifier are built from the same two values.
 * sign and isSignatureValid then delegate to them, so a token signed here verifies here only while
 * both values stay unchanged.
 */
package com.taldezo.iam.common.application.configuration.jwt.signature;

import com.taldezo.iam.common.domain.model.jwt.JwtClaimsSet;
import com.taldezo.iam.common.domain.model.jwt.signature.JsonWebSignatureToken;
import com.taldezo.iam.common.domain.model.jwt.signature.JwsAlgorithmHmac;
import com.taldezo.iam.common.domain.service.jwt.JwtSettingsValidationError;
import com.taldezo.iam.common.domain.service.jwt.signature.HmacJwtSigner;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSignatureVerifier;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSignatureVerifierException;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSignatureVerifierImpl;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSigner;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSignerException;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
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

/**
 * Configures an HMAC for JWTs.
 */
@Plugin(description = "<p>Configures an HMAC for JWTs.</p>" +
    "<p>This plugin can be used for JWT signature creation and verification. An HMAC is valid if the same HMAC algorithm and HMAC key are used for creation and validation.</p>",
    displayName = "JWT Ticket HMAC Settings"
)
@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor
public class JwtTicketHmacSettings implements JwtSigner, JwtSignatureVerifier {
    /**
     * Defaults to HS512, and the configured key must hold at least as many bits as the hash needs,
     * for example 512 for HS512.
     */
    @EnumProperty(description = "The HMAC algorithm. The configured secret must be long enough for the configured hash function (e.g. >= 512 bits for HS512).",
        optional = true, defaultValue = "HS512", displayName = "HMAC Algorithm")
    private JwsAlgorithmHmac hmacAlgorithm;

    /**
     * Used by the static validator to look up the algorithm property, so it must match that
     * property's name.
     */
    private static final String HMAC_ALGORITHM_NAME = "hmacAlgorithm";

    /**
     * Required and marked sensitive, and it holds the base64 text, not the decoded key bytes.
     */
    @StringProperty(description = "<p>The key for the HMAC function, encoded in base64.<br/>" +
        "The minimal required length depends on the configured algorithm and must be at least 256 bits. Configuration validation will fail if the secret is too short.</p>" +
        "<p>One can, for example, generate a random base64 string with 512 bits (64 bytes) using OpenSSL as follows: <code>openssl rand -base64 64</code></p>",
        isSensitive = true, optional = false, displayName = "HMAC Key (Base64 Encoded)")
    private String hmacKey;

    /**
     * Also names the property that any validation error is attached to.
     */
    private static final String HMAC_KEY_PROPERTY_NAME = "hmacKey";

    @Builder
    public JwtTicketHmacSettings(JwsAlgorithmHmac hmacAlgorithm, String hmacKey) {
        this.hmacAlgorithm = hmacAlgorithm;
        this.hmacKey = hmacKey;
    }

    @ConfigurationValidator
    public static void ensureHmacAlgorithmAndKeyWork(PluginConfiguration pc, ConfigurationEnvironment env, ConfigurationContext context, Environment valenv) throws PropertyConstraintViolationException, PropertyTypeMismatchException {
        // Only validation in the current VM is performed; every other environment passes without
        // checks.
        if (valenv != Environment.CURRENT_VM) {
            return;
        }
        JwsAlgorithmHmac hmacAlgorithm = EnumPropertyValueReader.effectiveConfigEnum(pc, HMAC_ALGORITHM_NAME, env, context);
        String hmacKey = StringPropertyValueReader.effectiveStringConfigValue(pc, HMAC_KEY_PROPERTY_NAME, env, context);

        // Both checks run on the same inputs, because a key can be accepted by one component and
        // rejected by the other.
        Optional<JwtSettingsValidationError> signerError = HmacJwtSigner.validate(hmacAlgorithm, hmacKey);
        Optional<JwtSettingsValidationError> verifierError = JwtSignatureVerifierImpl.validate(hmacAlgorithm, hmacKey);

        if (signerError.isPresent() || verifierError.isPresent()) {
            // The signer's error wins when both are present. orElseGet calls verifierError::get
            // only when signerError is empty, and the condition above then guarantees
            // verifierError is present, so get cannot throw.
            JwtSettingsValidationError error = signerError.orElseGet(verifierError::get);
            // The error is reported against the key property even when the algorithm caused it,
            // and a missing cause is passed as null.
            throw new PropertyConstraintViolationException(HMAC_KEY_PROPERTY_NAME, pc, env, context, error.getMessage(), error.getCause().orElse(null));
        }
    }

    /**
     * The signer receives the key as base64EncodedHmacKey, while the verifier below receives the
     * same unmodified string as hmacKey.
     */
    private static HmacJwtSigner buildSigner(JwsAlgorithmHmac hmacAlgorithm, String hmacKey) {
        return HmacJwtSigner.builder()
            .hmacAlgorithm(hmacAlgorithm)
            .base64EncodedHmacKey(hmacKey)
            .build();
    }

    private static JwtSignatureVerifier buildVerifier(JwsAlgorithmHmac hmacAlgorithm, String hmacKey) {
        return JwtSignatureVerifierImpl.builder()
            .hmacAlgorithm(hmacAlgorithm)
            .hmacKey(hmacKey)
            .build();
    }

    /**
     * Both fields stay null until afterConfigActivation runs.
     */
    private HmacJwtSigner ticketSigner;
    private JwtSignatureVerifier ticketVerifier;

    @AfterConfigActivation
    void afterConfigActivation() {
        // Built from the fields only after activation, when the configured values have been
        // injected.
        ticketSigner =  buildSigner(hmacAlgorithm, hmacKey);
        ticketVerifier = buildVerifier(hmacAlgorithm, hmacKey);
    }

    @Override
    public boolean isSignatureValid(JsonWebSignatureToken signedJwt) throws JwtSignatureVerifierException {
        // Throws a NullPointerException with this message if called before activation.
        return Objects.requireNonNull(ticketVerifier, "AfterConfigActivation has not been called").isSignatureValid(signedJwt);
    }

    @Override
    public JsonWebSignatureToken sign(JwtClaimsSet payload) throws JwtSignerException {
        // Fails in the same way before activation. Otherwise the payload is signed with the stored
        // HMAC signer.
        return Objects.requireNonNull(ticketSigner, "AfterConfigActivation has not been called").sign(payload);
    }
}
