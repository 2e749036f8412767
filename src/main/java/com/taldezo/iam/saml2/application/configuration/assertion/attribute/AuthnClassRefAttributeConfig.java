/*
 * Configures a SAML 2.0 assertion attribute for the AuthnContextClassRef URI. Only the attribute
 * name is stored here; the name format lives in SamlIdpAttributeConfigWithNameFormat. The plugin
 * framework fills it through the no-arg constructor and the annotated field, and code can create
 * it with the Lombok builder.
 */
package com.taldezo.iam.saml2.application.configuration.assertion.attribute;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(displayName = "AuthnContextClassRef URI SAML 2.0 Attribute",
        description = "A SAML 2.0 attribute containing the AuthnContextClassRef URI if an explicit " +
                "Authentication Context Mapping (or a default Authentication Context) has been configured in the IdP config.")
@PluginLicenseRestriction(moduleAffiliation = "SamlIdp")
@NoArgsConstructor
public class AuthnClassRefAttributeConfig extends SamlIdpAttributeConfigWithNameFormat implements SamlFlowIdpAttributeConfig {

    @StringProperty(displayName = "Attribute Name",
            description = "The name of the attribute to add to the assertion.",
            optional = false,
            exampleValues = "AuthnContextClassRef")
    private String samlAttributeName;

    /**
     * Hands the name format to the superclass first, as Java requires, and then keeps the
     * attribute name. Neither argument is checked.
     */
    @Builder
    public AuthnClassRefAttributeConfig(final String samlAttributeName, final String nameFormat) {
        super(nameFormat);
        this.samlAttributeName = samlAttributeName;
    }

    @Override
    public String getSamlAttributeName() {
        return samlAttributeName;
    }

}
