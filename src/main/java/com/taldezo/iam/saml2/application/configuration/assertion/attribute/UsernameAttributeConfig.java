/*
 * Configuration for one attribute that the IdP side adds to an assertion. The attribute name is
 * held here and returned by getSamlAttributeName, while the name format is passed to the
 * superclass constructor.
 */
package com.taldezo.iam.saml2.application.configuration.assertion.attribute;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * SAML 2.0 attribute of IAM as IdP that contains the username.
 */
@Plugin(
    description = "A SAML 2.0 attribute containing the username to propagate.",
    displayName = "Username SAML 2.0 Attribute"
)
@PluginLicenseRestriction(moduleAffiliation = "SamlIdp")
@NoArgsConstructor
public class UsernameAttributeConfig extends SamlIdpAttributeConfigWithNameFormat implements SamlFlowIdpAttributeConfig {
    /**
     * This field is required, yet it stays null after the no-args constructor. It is the only
     * state this class adds to its superclass.
     */
    @StringProperty(
        displayName = "Attribute Name",
        description = "The name of the attribute to add to the assertion.",
        exampleValues = {"Username", "AUTH_USER"},
        optional = false)
    private String samlAttributeName;

    @Builder
    public UsernameAttributeConfig(String samlAttributeName, String nameFormat) {
        super(nameFormat);
        this.samlAttributeName = samlAttributeName;
    }

    @Override
    public String getSamlAttributeName() {
        return samlAttributeName;
    }
}
