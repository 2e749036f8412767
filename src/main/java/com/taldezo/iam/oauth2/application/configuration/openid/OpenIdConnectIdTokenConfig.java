/*
 * Groups the plugin settings that shape the ID Token: the claims configuration, an optional ACR
 * claim configuration and the signer. Claims and signer fall back to a default plugin class when
 * not configured. The ACR claim has no default, so its getter returns an Optional instead of the
 * Lombok one. The public field-name constants give other code a way to refer to the claims and
 * signer properties by name.
 */
package com.taldezo.iam.oauth2.application.configuration.openid;

import com.taldezo.iam.oauth2.application.configuration.OpenIdConnectAcrClaimConfig;
import com.taldezo.iam.oauth2.application.configuration.openid.signature.OpenIDConnectIDTokenMACSignatureSigner;
import com.taldezo.iam.oauth2.domain.model.token.OpenIDConnectIDTokenSigner;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(
        displayName = "OIDC ID Token",
        description = "Defines the format and structure of the issued OpenID Connect ID Token."
)
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Builder
public final class OpenIdConnectIdTokenConfig {

    /**
     * When left unset, the default is a plain OpenIDConnectClaimsConfiguration, which has no
     * custom and no distributed claims.
     */
    @PluginProperty(
            description = "OpenID Connect claim configuration for the issuer and additional custom claims written to the ID Tokens.",
            defaultValue = OpenIDConnectClaimsConfiguration.class,
            optional = true
    )
    private OpenIDConnectClaimsConfiguration claims;
    /**
     * Must stay equal to the field name "claims" for lookups of this property by name to work.
     */
    public static final String CLAIMS_FIELD = "claims";

    @PluginProperty(
            description = "OpenID Connect ACR value. If not configured, the ID Token will not contain any \"<code>acr</code>\" value for OpenID Connect handshakes using the flow authentication.",
            displayName = "ACR Claim (Flow)",
            optional = true
    )
    @Getter(AccessLevel.NONE)
    private OpenIdConnectAcrClaimConfig acrClaim;

    /**
     * The Lombok getter is turned off for this field so that this method can wrap a possible null.
     * Callers get an empty Optional when no ACR claim is configured.
     */
    public Optional<OpenIdConnectAcrClaimConfig> getAcrClaim() {
        return Optional.ofNullable(acrClaim);
    }

    /**
     * The default signer is the MAC-based one, so the ID Token is signed unless another signer is
     * chosen.
     */
    @PluginProperty(
            description = "ID Token Signature configuration. <b>Security Warning:</b> Using 'No Signature' is not recommended.",
            defaultValue = OpenIDConnectIDTokenMACSignatureSigner.class,
            optional = true
    )
    private OpenIDConnectIDTokenSigner signer;
    /**
     * Must stay equal to the field name "signer" for lookups of this property by name to work.
     */
    public static final String SIGNER_FIELD = "signer";
}
