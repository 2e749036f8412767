package com.taldezo.iam.oauth2.application.configuration.sso;

import com.taldezo.iam.common.application.configuration.credential.SsoTicketExtractorConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Extracts an SSO ticket from the session.
 */
@Plugin(
        displayName = "OIDC SSO Ticket Login Hint Extractor",
        description = "Extracts an SSO ticket from the session."
)
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Builder
@NoArgsConstructor(onConstructor_ = @SuppressFBWarnings(justification = "generated code"))
public class OpenIdConnectSsoTicketLoginHintExtractorConfig implements SsoTicketExtractorConfig {

}
