/*
 * Supplies the STET PSD2 scope filter as a granted-scope processor for the token endpoint. The
 * config has no properties: the plugin framework or the Lombok builder creates it, and the
 * PSD2STET module affiliation gates its use. The filtering itself happens in
 * OAuth2GrantedScopeStetPsd2FilterProcessor. Per the plugin description, that filtering follows
 * the PSD2 roles in the mTLS certificate and clears every scope when no PSD2 certificate was used.
 */
package com.taldezo.iam.oauth2.application.configuration.as;

import com.taldezo.iam.oauth2.application.configuration.token.OAuth2TokenEndpointGrantedScopeProcessorConfig;
import com.taldezo.iam.oauth2.domain.model.token.scope.OAuth2GrantedScopeProcessor;
import com.taldezo.iam.oauth2.domain.model.token.scope.OAuth2GrantedScopeStetPsd2FilterProcessor;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Access tokens issued with this processor will have the scope which represents the PSD2 roles (PISP, AISP, CBPII) according to the mTLS
 * certificate truncated.
 */
@Plugin(
        description = "Restricts the scope of the issued tokens to the PSD2 roles in the certificate which has been used for the OAuth 2.0 client"
                + " authentication (mTLS)." + "<p>STET OAuth 2.0 scope values</p>" + "<ul>"
                + "<li>aisp (covered by PSP_AI role)</li>"
                + "<li>extended_transaction_history (covered by PSP_AI role)</li>"
                + "<li>cbpii (covered by PSP_IC role)</li>"
                + "<li>pisp (covered by PSP_PI role)</li>"
                + "</ul>" + "If no PSD2 certificate was used for the token request, all scopes will be removed."
                + "<p>Prevents AISP and CBPII roles from being mixed in a single scope definition.</p>",
        displayName = "STET PSD2 OAuth 2.0 Scope Filter")
@PluginLicenseRestriction(moduleAffiliation = "PSD2STET")
@Builder
@NoArgsConstructor(access = AccessLevel.PUBLIC)
public final class OAuth2GrantedScopeStetPsd2FilterProcessorConfig
        implements OAuth2TokenEndpointGrantedScopeProcessorConfig {

    @Override
    public OAuth2GrantedScopeProcessor processor() {
        // Each call returns a new processor built with no arguments, because this config has no
        // state to hand it.
        return new OAuth2GrantedScopeStetPsd2FilterProcessor();
    }

}
