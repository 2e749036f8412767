/*
 * Holds the token settings of an authorization server. The random part length feeds the new
 * OAuth2RandomTokenGenerator that randomTokenGenerator() builds. The hash implementation is
 * exposed only through its getter, for storing tokens.
 */
package com.taldezo.iam.oauth2.application.configuration;

import com.taldezo.iam.core.misc.util.password.hash.RawPasswordHash;
import com.taldezo.iam.core.misc.util.password.hash.SHA256PasswordHash;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2RandomTokenGenerator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * How the tokens of an authorization server are generated: the length of their random part, and
 * the hash with which they are stored.
 */
@Plugin(
        displayName = "OAuth 2.0 Token Generator Settings",
        description = "Settings with which all tokens, e.g. Access Tokens, are generated and stored."
)
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class OAuth2TokenGeneratorConfig {

    /**
     * The property default is 32, and the property minimum rejects values below 16. Builder
     * callers get neither the default nor the minimum from these annotations, so they have to set
     * the length themselves.
     */
    @IntegerProperty(
            description = "Number of random characters in a generated token.",
            displayName = "Token Random Part Length",
            defaultValue = 32,
            minValue = 16,
            optional = true)
    @Getter
    private int tokenRandomPartLength;

    /**
     * Any RawPasswordHash implementation can be plugged in here; SHA256PasswordHash is used when
     * none is configured.
     */
    @PluginProperty(
            description = "The hash function with which tokens are stored.",
            displayName = "Token Hash",
            optional = true,
            defaultValue = SHA256PasswordHash.class)
    @Getter
    private RawPasswordHash passwordHash;

    /**
     * A new generator on each call, with the configured length and the default random source.
     */
    public OAuth2RandomTokenGenerator randomTokenGenerator() {
        // Only the length is passed on, so the returned generator does not depend on passwordHash
        // or on later changes to this config.
        return OAuth2RandomTokenGenerator.builder().tokenRandomPartLength(tokenRandomPartLength).build();
    }
}
