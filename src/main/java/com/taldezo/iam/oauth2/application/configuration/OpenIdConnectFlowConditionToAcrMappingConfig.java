/*
 * Pairs one flow condition with the ACR string it can yield. Lists of these pairs make up the
 * ordered mappings of OpenIdConnectAcrMappingClaimConfig. Lombok supplies getters for both fields,
 * a builder and both constructors, so instances can be built in code or filled field by field.
 */
package com.taldezo.iam.oauth2.application.configuration;

import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import static lombok.AccessLevel.PRIVATE;

/**
 * Mapping from a flow condition to an ACR value used to determine the OpenID Connect ID Token ACR value.
 */
@Plugin(
        displayName = "OIDC Flow Condition To ACR Value Mapping",
        description = "Configures a mapping of a flow condition to an ACR value. The ID token may get the configured ACR value, if the flow condition is fulfilled.")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Getter
@FieldDefaults(level = PRIVATE, makeFinal = false)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class OpenIdConnectFlowConditionToAcrMappingConfig {

    /**
     * Required. This class only stores the condition and never evaluates it.
     */
    @PluginProperty(
            displayName = "Flow Condition",
            description = "If this condition is fulfilled, the below ACR value may be in the ID token.",
            optional = false)
    FlowConditionConfig flowCondition;

    /**
     * No trimming or case folding happens here, so the string is kept exactly as configured. Per
     * its description, "loa2" and "LOA2" count as different values.
     */
    @StringProperty(
            displayName = "ACR Value",
            description = "ACR value to write into the ID token. Note: The ACR value is case sensitive.",
            optional = false)
    String acrValue;

}
