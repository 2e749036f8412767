/*
 * Holds a client public key as PEM text plus an optional key ID. getPublicKey converts both into
 * the OAuth2ClientPublicKey domain object that is used to verify client assertion signatures.
 */
package com.taldezo.iam.oauth2.application.configuration.clientauthentication;

import com.taldezo.iam.common.domain.model.jwt.signature.KeyId;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientPublicKey;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * A public key of a client that authenticates with private_key_jwt, optionally bound to a key ID.
 */
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Plugin(displayName = "OAuth 2.0 Client Public Key",
    description = "Defines a public key with which the signature of a client assertion (<code>private_key_jwt</code>) is verified.")
@AllArgsConstructor
@NoArgsConstructor
@Builder
public final class OAuth2ClientPublicKeyConfig {

    /**
     * Multi-line, so the whole PEM block, including its header and footer lines, fits in one
     * property value.
     */
    @StringProperty(
        displayName = "Public Key",
        description = "The public key in PEM format (<tt>-----BEGIN PUBLIC KEY-----</tt> ...).",
        isMultiLineText = true,
        optional = false
    )
    private String publicKey;

    /**
     * Optional; a blank value means the key is not bound to any key ID.
     */
    @StringProperty(
        displayName = "Key ID",
        description = "The key ID (<tt>kid</tt>) in the JWS header that this key applies to. "
            + "If not configured, the key is used whatever key ID the JWS header names.",
        optional = true
    )
    private String keyId;

    public OAuth2ClientPublicKey getPublicKey() {
        // Builds a new key object on every call. A null, empty or whitespace-only keyId becomes a
        // null key ID, so "  " behaves like no key ID, while "k1" is wrapped in a KeyId.
        return OAuth2ClientPublicKey.builder(publicKey)
            .keyId(StringUtils.isBlank(keyId) ? null : new KeyId(keyId))
            .build();
    }
}
