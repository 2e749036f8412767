/*
 * Configures EC-based JWT signing with a private key held in a keystore. The keystore, key alias,
 * passwords and header options (kid, x5t#S256, x5t) are passed to
 * PrivateKeyJwtTicketSignerSettings. This class adds only the choice of EC algorithm, placed in
 * the "Basic Settings" group. A local-only validator resolves the effective algorithm, in the
 * CURRENT_VM environment only, and hands it to the validateConfig overload that takes an
 * algorithm. signatureAlgorithm supplies the chosen algorithm to the signing logic in the
 * superclass.
 */
package com.taldezo.iam.common.application.configuration.jwt.signature;

import com.taldezo.iam.common.domain.model.jwt.signature.JwsAlgorithmEc;
import com.taldezo.iam.common.domain.model.jwt.signature.SignatureAlgorithm;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.valuereader.EnumPropertyValueReader;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.io.File;

@Plugin(displayName = "JWT Ticket EC Signer Settings",
        description = "<p>Configures EC based JWT signatures.</p>"
            + "<p>This plugin can be used for JWT signature creation. An EC based signature is created with a private "
            + "key and must be validated with the corresponding public key.</p>"
)
@Groups(groupSequence = {"Basic Settings", "Certificate Thumbprints"},
        openGroups = "Basic Settings")
@NoArgsConstructor
public class JwtTicketEcSignerSettings extends PrivateKeyJwtTicketSignerSettings {

    // When the property is not configured, the plugin framework supplies ES512. The private key in
    // the keystore must lie on the curve that matches the chosen algorithm.
    @EnumProperty(displayName = "EC Signature Algorithm",
            description = "The algorithm used for signing. Signing requires an EC private key, which will be obtained"
                + " from the configured keystore using the configured properties (alias and password).<br/><br/>"
                + "According to the selected algorithm, the private key must be derived from a specific curve:"
                + "<br/><ul><li>ES512: NIST Curve P521</li>"
                + "<li>ES384: NIST Curve P384</li>"
                + "<li>ES256: NIST Curve P256</li></ul>",
            defaultValue = "ES512",
            optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private JwsAlgorithmEc ecSignatureAlgorithm;

    // This must equal the field name, because the validator reads the effective enum value under
    // this key.
    private static final String SIGNATURE_ALGORITHM_NAME = "ecSignatureAlgorithm";

    // The keystore and header options go to the superclass, and only the algorithm is stored here.
    // No validation happens at construction.
    @Builder
    public JwtTicketEcSignerSettings(File keystorePath,
        String keystorePassword,
        String privateKeyAlias,
        String privateKeyPassword,
        boolean includeKid,
        boolean addX5tS256HeaderParameter,
        boolean addX5tHeaderParameter,
        JwsAlgorithmEc ecSignatureAlgorithm) {
        super(keystorePath,
            keystorePassword,
            privateKeyAlias,
            privateKeyPassword,
            includeKid,
            addX5tS256HeaderParameter,
            addX5tHeaderParameter);
        this.ecSignatureAlgorithm = ecSignatureAlgorithm;
    }

    // This validator is public and local-only. It resolves the algorithm itself so the remaining
    // checks can use the effective value rather than the raw configuration.
    @ConfigurationValidator(localOnly = true)
    public static void validateConfig(
        PluginConfiguration pc,
        ConfigurationEnvironment env,
        ConfigurationContext context,
        com.taldezo.iam.plugin.api.config.Environment valenv)
        throws PropertyConfigurationException {
        // For other environments the validator returns without checking anything.
        if (valenv != com.taldezo.iam.plugin.api.config.Environment.CURRENT_VM) {
            return;
        }
        JwsAlgorithmEc ecAlgorithm = EnumPropertyValueReader.<JwsAlgorithmEc>effectiveConfigEnum(pc,
                SIGNATURE_ALGORITHM_NAME,
                env,
                context);
        // The remaining checks are delegated to the overload that takes the resolved algorithm as
        // its fourth argument.
        validateConfig(pc, env, context, ecAlgorithm);
    }

    @Override
    protected SignatureAlgorithm signatureAlgorithm() {
        return this.ecSignatureAlgorithm;
    }
}
