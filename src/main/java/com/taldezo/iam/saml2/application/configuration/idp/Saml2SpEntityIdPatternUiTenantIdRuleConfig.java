/*
 * Configuration for a UI tenant ID rule that pairs a regex over the issuer's SP entity ID with the
 * tenant value to use when it matches. It only carries the two settings: Lombok generates the
 * getters, both constructors and a builder. The display-name constants let each property
 * description quote the other property's label.
 */
package com.taldezo.iam.saml2.application.configuration.idp;

import com.taldezo.iam.flow.shared.application.configuration.uitenantid.UiTenantIdRuleConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.regex.Pattern;

/**
 * Sets the UI tenant ID value to a static value when the SAML 2.0 SP entity ID of the
 * issuer for an SP-initiated request on IAM as IdP matches a specific pattern.
 */
@Plugin(
    description = "Sets the UI Tenant ID to a static value if the SAML 2.0 SP entity ID of the issuer for an SP-initiated\n"
        + "request on IAM as IdP matches a regex pattern.",
    displayName = "SAML 2.0 SP Entity ID Pattern UI Tenant ID Rule"
)
@PluginLicenseRestriction(moduleAffiliation = "SamlIdp")
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@SuppressFBWarnings(justification = "generated code")))
@Builder
@Getter
public final class Saml2SpEntityIdPatternUiTenantIdRuleConfig implements UiTenantIdRuleConfig {
    // Stored as a compiled Pattern. It is required, yet it is null after the no-args constructor
    // or after a builder call that omits it.
    @RegexProperty(
        displayName = Saml2SpEntityIdPatternUiTenantIdRuleConfig.SP_ENTITY_ID_PATTERN_DISPLAY_NAME,
        description = "If the SAML 2.0 SP entity ID of the issuer matches this pattern, the UI tenant ID will be set to the value of " + Saml2SpEntityIdPatternUiTenantIdRuleConfig.UI_TENANT_ID_VALUE_DISPLAY_NAME + ".",
        exampleValues = {".*", ".*-admin", "(.*)@mail\\.com"},
        optional = false)
    private Pattern spEntityIdPattern;
    // Annotation values must be compile-time constants, so the label lives in this static final
    // field and is reused in the other property's description to keep the wording identical.
    private final static String SP_ENTITY_ID_PATTERN_DISPLAY_NAME = "SAML 2.0 SP Entity ID Pattern";

    @StringProperty(
        displayName = Saml2SpEntityIdPatternUiTenantIdRuleConfig.UI_TENANT_ID_VALUE_DISPLAY_NAME,
        description = "If the SAML 2.0 SP entity ID of the issuer matches " + Saml2SpEntityIdPatternUiTenantIdRuleConfig.SP_ENTITY_ID_PATTERN_DISPLAY_NAME + ", the UI tenant ID will be set to the "
            + "value configured by this plugin. This replacement pattern may contain back-references to the pattern "
            + "configured in " + Saml2SpEntityIdPatternUiTenantIdRuleConfig.SP_ENTITY_ID_PATTERN_DISPLAY_NAME + ".",
        exampleValues = {"$1", "fixed-value", "tenant-id-$1"},
        optional = false)
    private String uiTenantIdValue;
    private final static String UI_TENANT_ID_VALUE_DISPLAY_NAME = "UI Tenant ID Value";
}
