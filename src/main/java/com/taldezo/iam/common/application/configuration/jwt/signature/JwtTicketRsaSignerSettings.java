/*
 * Plugin settings for signing JWTs with an RSA private key from a keystore. Keystore, key alias
 * and password, the kid flag and both thumbprint header flags are passed to the superclass, and
 * only the RSA algorithm is kept here. The superclass obtains the algorithm through the
 * signatureAlgorithm override. A static validator, effective only for the current VM, resolves the
 * configured algorithm and passes it to the four-argument validateConfig. The Groups annotation
 * orders the properties into Basic Settings and Certificate Thumbprints, with Basic Settings open.
 */
package com.taldezo.iam.common.application.configuration.jwt.signature;

import com.taldezo.iam.common.domain.model.jwt.signature.JwsAlgorithmRsa;
import com.taldezo.iam.common.domain.model.jwt.signature.SignatureAlgorithm;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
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

/**
 * Configures RSA based JWT signatures.
 */
@Plugin(description = "<p>Configures RSA based JWT signatures.</p>" +
    "<p>This plugin can be used for JWT signature creation. An RSA based signature is created with a private key and must be validated with the corresponding public key.</p>",
    displayName = "JWT Ticket RSA Signer Settings"
)
@FieldDefaults(level = AccessLevel.PRIVATE)
@Groups(groupSequence = {"Basic Settings", "Certificate Thumbprints"}, openGroups = {"Basic Settings"})
@NoArgsConstructor
public class JwtTicketRsaSignerSettings extends PrivateKeyJwtTicketSignerSettings {
    // Defaults to RS512 when not configured and is shown in the Basic Settings group.
    @EnumProperty(description = "The algorithm used for signing. " +
        "Signing requires an RSA private key, which will be obtained from the configured keystore using the configured properties (alias and password).",
        optional = true, defaultValue = "RS512", displayName = "RSA Signature Algorithm")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private JwsAlgorithmRsa rsaSignatureAlgorithm;

    // The static validator reads the algorithm property by this string, so it must stay in step
    // with the property name.
    private static final String SIGNATURE_ALGORITHM_NAME = "rsaSignatureAlgorithm";

    @Builder
    public JwtTicketRsaSignerSettings(File keystorePath, String keystorePassword, String privateKeyAlias, String privateKeyPassword, boolean includeKid,
                                      boolean addX5tS256HeaderParameter, boolean addX5tHeaderParameter, JwsAlgorithmRsa rsaSignatureAlgorithm) {
        // Every argument except the algorithm goes to the superclass unchanged.
        super(keystorePath, keystorePassword, privateKeyAlias, privateKeyPassword, includeKid, addX5tS256HeaderParameter, addX5tHeaderParameter);
        this.rsaSignatureAlgorithm = rsaSignatureAlgorithm;
    }

    // Supplies the configured RSA algorithm through the superclass's general SignatureAlgorithm
    // type.
    @Override
    protected SignatureAlgorithm signatureAlgorithm() {
        return rsaSignatureAlgorithm;
    }

    @ConfigurationValidator(localOnly = true)
    public static void validateConfig(PluginConfiguration pc, ConfigurationEnvironment env, ConfigurationContext context, Environment valenv) throws PropertyConfigurationException {
        // Any environment other than the current VM returns at once, so no check is made there.
        if (valenv != Environment.CURRENT_VM) {
            return;
        }

        // Reads the effective value from the configuration, because the static method has no
        // instance field to use.
        JwsAlgorithmRsa rsaAlgorithm = EnumPropertyValueReader.effectiveConfigEnum(pc, SIGNATURE_ALGORITHM_NAME, env, context);
        // Passes the resolved algorithm on to the four-argument validateConfig overload, along
        // with the same configuration, environment and context.
        validateConfig(pc, env, context, rsaAlgorithm);
    }

}
