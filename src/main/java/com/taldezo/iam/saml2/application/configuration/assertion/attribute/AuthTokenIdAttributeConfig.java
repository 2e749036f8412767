/*
 * Configures a SAML 2.0 assertion attribute that carries the Authentication Token ID. This class
 * holds the attribute name, and SamlIdpAttributeConfigWithNameFormat keeps the name format.
 * Instances come from the plugin framework through the no-arg constructor, or from code through
 * the Lombok builder.
 */
package com.taldezo.iam.saml2.application.configuration.assertion.attribute;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(displayName = "Auth Token ID SAML 2.0 Attribute",
        description = "A SAML 2.0 attribute containing the Authentication Token ID.")
@PluginLicenseRestriction(moduleAffiliation = "SamlIdp")
@NoArgsConstructor
public class AuthTokenIdAttributeConfig extends SamlIdpAttributeConfigWithNameFormat implements SamlFlowIdpAttributeConfig {

    /**
     * Its annotation marks this value as required. Only the attribute name is stored here; this
     * class has no logic for leaving the attribute out when the session has no Auth Token.
     */
    @StringProperty(displayName = "Attribute Name",
            description = "The name of the attribute to add to the assertion. If there is no Auth Token in the " +
                    "session, the attribute will not be included in the assertion.",
            optional = false,
            exampleValues = "Auth-Token")
    private String samlAttributeName;

    /**
     * Passes the name format up to the superclass before storing the attribute name. The builder
     * that Lombok generates calls this constructor.
     */
    @Builder
    public AuthTokenIdAttributeConfig(final String samlAttributeName, final String nameFormat) {
        super(nameFormat);
        this.samlAttributeName = samlAttributeName;
    }

    @Override
    public String getSamlAttributeName() {
        return samlAttributeName;
    }

}
