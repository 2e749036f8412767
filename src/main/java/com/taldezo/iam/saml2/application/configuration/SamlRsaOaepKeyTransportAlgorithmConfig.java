/*
 * Holds the settings for the RSA-OAEP variant of SamlKeyTransportAlgorithmConfig. Its one setting
 * is an optional Base64 text of OAEP encoding parameters. The plugin framework fills it through
 * the StringProperty annotation, and code can set it through the Lombok builder or the all-args
 * constructor.
 */
package com.taldezo.iam.saml2.application.configuration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(displayName = "RSA-OAEP Key Transport Algorithm",
        description = "The RSA-OAEP Key Transport algorithm ('http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p') is a " +
                "public key encryption algorithm especially specified for encrypting and " +
                "decrypting keys as described in the W3C Recommendation " +
                "<a href=\"https://www.w3.org/TR/2002/REC-xmlenc-core-20021210/Overview.html#rsa-oaep-mgf1p\" target=\"_blank\">XML Encryption Syntax and Processing</a>.")
@NoArgsConstructor
@AllArgsConstructor
@Builder
public final class SamlRsaOaepKeyTransportAlgorithmConfig implements SamlKeyTransportAlgorithmConfig {

    /**
     * This setting is optional, so it stays null when no parameters are configured. The Base64
     * text is stored as given; nothing here decodes or checks it.
     */
    @StringProperty(displayName = "OAEPparams",
            description = "<p>Encoding parameters P as described in <a href=\"https://www.ietf.org/rfc/rfc2437.txt\" " +
                    "target=\"_blank\">RFC 2437</a>.</p><p>Must be a Base64 encoded value.</p>",
            exampleValues = "9lWu3Q==",
            optional = true)
    private String oaepParams;

    /**
     * Wraps the field so an unset value comes back as an empty Optional rather than null. An empty
     * string still counts as present.
     */
    public Optional<String> getOaepParams() {
        return Optional.ofNullable(oaepParams);
    }

}
