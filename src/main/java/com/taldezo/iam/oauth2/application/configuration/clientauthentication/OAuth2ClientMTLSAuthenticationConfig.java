/*
 * Configures mutual-TLS client authentication for the authorization server. It holds only the list
 * of certificate status checker plugins and exposes it through a Lombok getter, so all certificate
 * handling is done by code that reads this configuration.
 */
package com.taldezo.iam.oauth2.application.configuration.clientauthentication;

import com.taldezo.iam.oauth2.api.application.configuration.clientauthentication.OAuth2ClientAuthenticationConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.security.certificate.CertificateStatusChecker;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(
    displayName = "OAuth 2.0 Client mTLS Authentication",
    description = "Configures a client authentication that is based on a client certificate which is used in " +
        "the TLS handshake."
        + "<p>The certificate from the TLS handshake is verified with the certificates of the client, which is either configured (static client) or stored in the database."
        + "</p><p><b>Note</b>: If a gateway is used, the corresponding Gateway Settings must be configured in the Loginapp.</p>"

)
@AllArgsConstructor
@NoArgsConstructor
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Builder
public final class OAuth2ClientMTLSAuthenticationConfig implements OAuth2ClientAuthenticationConfig {
    /**
     * Optional, so the list can be null (for example, when built without a value) or empty;
     * readers of the getter must handle both cases.
     */
    @PluginListProperty(
        description =
            "A list of certificate status checker plug-ins used to check the revocation status of the client certificate."
                + " If more than one status checker plug-ins is configured, all of them are consulted and the certificate"
                + " is considered to be revoked if at least one of them says so.", optional = true)
    @Getter
    private List<CertificateStatusChecker> certStatusCheckers;
}
