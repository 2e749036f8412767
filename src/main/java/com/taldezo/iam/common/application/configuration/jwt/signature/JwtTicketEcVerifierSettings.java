/*
 * Plugin settings that verify JWT signatures with an EC public key taken from a keystore. Keystore
 * path, password and certificate alias go to the superclass through the constructor, and the EC
 * algorithm is kept here. A static validator runs only when validation targets the current VM. It
 * resolves the algorithm in effect and passes it to the four-argument validateConfig. After
 * activation, a verifier is built once and stored, and isSignatureValid delegates to it, so
 * activation must come before any verification.
 */
package com.taldezo.iam.common.application.configuration.jwt.signature;

import com.taldezo.iam.common.domain.model.jwt.signature.JsonWebSignatureToken;
import com.taldezo.iam.common.domain.model.jwt.signature.JwsAlgorithmEc;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSignatureVerifier;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSignatureVerifierException;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.valuereader.EnumPropertyValueReader;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.io.File;
import java.util.Objects;

/**
 * Configures the EC based JWT signature verifier.
 */
@Plugin(description = "<p>Configures the EC based JWT signature verifier.</p>" +
    "<p>This plugin can be used for JWT signature verification. An EC based signature is created with a private key and must be validated with the corresponding public key.</p>",
    displayName="JWT Ticket EC Verifier Settings"
)
@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor
public class JwtTicketEcVerifierSettings extends JwtTicketVerifierSettings {

    /**
     * Defaults to ES512 when not configured, and the key's curve has to match the chosen
     * algorithm, for example P521 for ES512.
     */
    @EnumProperty(description = "The algorithm used for signature verifying. " +
        "Signature verification requires an EC certificate (public key), which will be obtained from the configured keystore using the configured alias.<br/><br/>"+
        "According to the selected algorithm, the private key must be derived from a specific curve:<br/>" +
        "<ul><li>ES512: NIST Curve P521</li>" +
        "<li>ES384: NIST Curve P384</li>" +
        "<li>ES256: NIST Curve P256</li></ul>", optional = true,
        defaultValue = "ES512", displayName="EC Signature Algorithm"
    )
    private JwsAlgorithmEc ecSignatureAlgorithm;

    /**
     * The validator reads the algorithm property by this string, so it must stay equal to the
     * configured property name.
     */
    private static final String SIGNATURE_ALGORITHM_NAME = "ecSignatureAlgorithm";

    @Builder
    public JwtTicketEcVerifierSettings(File keystorePath, String keystorePassword, String x509CertificateAlias, JwsAlgorithmEc ecSignatureAlgorithm) {
        super(keystorePath, keystorePassword, x509CertificateAlias);
        this.ecSignatureAlgorithm = ecSignatureAlgorithm;
    }

    @ConfigurationValidator(localOnly = true)
    public static void validateConfig(PluginConfiguration pc, ConfigurationEnvironment env, ConfigurationContext context, Environment valenv) throws PropertyConfigurationException {
        // For any environment other than the current VM, validation returns without checking
        // anything.
        if (valenv != Environment.CURRENT_VM) {
            return;
        }

        // Reads the value in effect for this environment and context, not the field, because the
        // validator is static and no instance exists yet.
        JwsAlgorithmEc ecAlgorithm = EnumPropertyValueReader.effectiveConfigEnum(pc, SIGNATURE_ALGORITHM_NAME, env, context);
        validateConfig(pc, env, context, ecAlgorithm);
    }

    /**
     * Stays null until afterConfigActivation assigns it.
     */
    private JwtSignatureVerifier ticketVerifier;

    @AfterConfigActivation
    void afterConfigActivation() {
        // Runs after activation so that the field and the inherited keystore settings are already
        // populated.
        ticketVerifier = buildVerifier(ecSignatureAlgorithm, getKeystorePath(), getKeystorePassword(), getX509CertificateAlias());

    }

    @Override
    public boolean isSignatureValid(JsonWebSignatureToken signedJwt) throws JwtSignatureVerifierException {
        // Called before activation, this throws a NullPointerException carrying this message
        // instead of failing later inside the verifier.
        return Objects.requireNonNull(ticketVerifier, "AfterConfigActivation has not been called").isSignatureValid(signedJwt);
    }
}
