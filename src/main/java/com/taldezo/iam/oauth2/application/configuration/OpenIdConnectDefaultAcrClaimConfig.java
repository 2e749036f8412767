package com.taldezo.iam.oauth2.application.configuration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Configures the contents of the "<code>acr</code>" (Authentication Context Class Reference) claim in the ID Token.
 * The flow selection is configured in "ACR to Flow Application ID Mapping" plugin.
 * If no flow could be determined by the requested ACRs, the ID Token will not have a ACR claim.
 * <p>
 * Note that requesting ACR values is only supported using the "<code>acr_values</code>" claim, but not using the "<code>claims</code>" request parameter.
 * </p>
 */
@Plugin(
        displayName = "Flow Selection-based OIDC ID Token ACR Value",
        description = "Configures the contents of the \"<code>acr</code>\" (Authentication Context Class Reference) "
                    + "claim in the ID Token. The flow selection is configured in \"ACR to Flow Application ID Mapping\" plugin. "
                + "If no flow could be determined by the requested ACRs, the ID Token will not have a ACR claim. "
                + "Note that requesting ACR values is only supported using the \"<code>acr_values</code>\" claim, "
                + "but not using the \"<code>claims</code>\" request parameter. ")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Builder
@NoArgsConstructor
public final class OpenIdConnectDefaultAcrClaimConfig implements OpenIdConnectAcrClaimConfig {

    // No properties; the ACR options are configured in the "ACR to Flow Application ID Mapping" plugin.

}
