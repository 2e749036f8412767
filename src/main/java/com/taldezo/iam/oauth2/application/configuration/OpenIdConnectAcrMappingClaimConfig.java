/*
 * Holds one way of filling the ID Token acr claim: an ordered list of flow-condition-to-ACR
 * mappings plus an optional fallback value. Lombok generates the builder and both constructors,
 * and the fields are private and non-final, which the generated no-argument constructor requires.
 * There is no @Getter on this class, so the two hand-written getters are the only read access to
 * the stored settings. The class only carries configuration; it evaluates no conditions itself.
 */
package com.taldezo.iam.oauth2.application.configuration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.List;

import static lombok.AccessLevel.PRIVATE;

/**
 * Configuration for determining the ACR value based on the chosen flow.
 */
@Plugin(
        displayName = "Flow Condition-based OIDC ID Token ACR Value",
        description = "Configures the contents of the \"<code>acr</code>\" (Authentication Context Class Reference) "
                    + "claim in the ID Token, if the flow authentication was used for the OpenID Connect handshake. "
                    + "Note that requesting ACR values is only supported using the \"<code>acr_values</code>\" claim, "
                    + "but not using the \"<code>claims</code>\" request parameter.")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@FieldDefaults(level = PRIVATE, makeFinal = false)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class OpenIdConnectAcrMappingClaimConfig implements OpenIdConnectAcrClaimConfig {

    /**
     * The property description promises top-to-bottom matching, so list order is significant and
     * reordering entries can change which ACR is issued. The list is marked as required in the
     * configuration.
     */
    @PluginListProperty(
            description = "Mappings from a flow condition to ACR values used to determine the OpenID Connect ID Token ACR value. "
                        + "The matching will be done in this order:<ol>"
                        + "<li>If <code>acr_values</code> have been requested, they are matched in the requested order against these mappings."
                        + " The first acr value for which a flow condition matches is used.</li>"
                        + "<li>If no <code>acr_values</code> have been requested or none could be satisfied, this list is processed in order"
                        + " and the first acr value for which a flow condition matches is used.</li>"
                        + "<li>If no acr value could be determined so far, the \"Default ACR\" value below is used (if any).</li></ol>",
            optional = false)
    List<OpenIdConnectFlowConditionToAcrMappingConfig> mappings;

    /**
     * Optional, and no default is assigned, so this stays null unless configured.
     */
    @StringProperty(
            displayName = "Default ACR",
            description = "Default ACR to issue. This only applies if no mapping matched.",
            optional = true)
    String defaultAcr;

    /**
     * Returns the stored list reference itself, not a copy, so callers share the configured order.
     * It is null on an instance made by the no-argument constructor and never populated.
     */
    public List<OpenIdConnectFlowConditionToAcrMappingConfig> getMappings() {
        return mappings;
    }

    /**
     * Can return null because the property is optional.
     */
    public String getDefaultAcr() {
        return defaultAcr;
    }

}
