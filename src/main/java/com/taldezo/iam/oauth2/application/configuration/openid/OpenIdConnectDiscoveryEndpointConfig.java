/*
 * Plugin settings for the OpenID Connect discovery endpoint, holding only the issuer validation
 * mode. Lombok generates its constructors, builder and getter.
 */
package com.taldezo.iam.oauth2.application.configuration.openid;

import com.taldezo.iam.oauth2.domain.model.OAuth2IssuerValidationMode;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(
		displayName = "OIDC Discovery Endpoint",
		description = "Configuration of an OpenID Connect discovery endpoint. " +
		              "(<a target=\"_blank\" href=\"https://openid.net/specs/openid-connect-discovery-1_0.html\">Specification</a>)")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Builder
public final class OpenIdConnectDiscoveryEndpointConfig {

    /**
     * The default is given as the text "IGNORE" rather than as an enum reference, so it has to
     * stay equal to a constant name of OAuth2IssuerValidationMode. With optional = true, a missing
     * value falls back to that default rather than failing.
     */
    @EnumProperty(
            description = "<p>Defines how IAM should behave when a mismatch is detected at runtime between the configured issuer ID and the front-facing URL of the request to this endpoint.</p>" +
                    "<p>Available options:" +
                    "<ul>" +
                    "<li>Ignore: Ignore a mismatch and respond with metadata</li>" +
                    "<li>Log Only: Log a warning and respond with metadata when there is a mismatch</li>" +
                    "<li>Fail: Respond with a server error when there is a mismatch</li>" +
                    "</ul>" +
                    "</p>",
            defaultValue = "IGNORE",
            optional = true
    )
    private OAuth2IssuerValidationMode issuerValidationMode;
}
