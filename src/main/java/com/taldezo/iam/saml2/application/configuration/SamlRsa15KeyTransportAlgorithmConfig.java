/*
 * Selects RSA v1.5 as the key transport algorithm for XML Encryption. The class has no fields, so
 * its type alone carries the choice.
 */
package com.taldezo.iam.saml2.application.configuration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * It is final and has no fields, so every instance, whether made by the builder or the
 * constructor, has the same state.
 */
@Plugin(
        displayName = "RSA v1.5 Key Transport Algorithm",
        description = "The RSA v1.5 Key Transport algorithm is a public key encryption algorithm " +
                "especially specified for encrypting and decrypting keys as described in the W3C " +
                "Recommendation <a href=\"https://www.w3.org/TR/2002/REC-xmlenc-core-20021210/Overview.html#rsa-1_5\" target=\"_blank\">XML Encryption Syntax and Processing</a>."
)
@Builder
@NoArgsConstructor
public final class SamlRsa15KeyTransportAlgorithmConfig implements SamlKeyTransportAlgorithmConfig {
}
