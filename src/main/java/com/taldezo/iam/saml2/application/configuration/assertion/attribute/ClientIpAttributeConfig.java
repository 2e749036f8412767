/*
 * Configures a SAML 2.0 assertion attribute that carries the client IP address. It keeps the
 * attribute name and inherits the name format from SamlIdpAttributeConfigWithNameFormat. The
 * plugin framework can create it through the no-arg constructor, and code can create it through
 * the Lombok builder.
 */
package com.taldezo.iam.saml2.application.configuration.assertion.attribute;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(displayName = "Client IP SAML 2.0 Attribute",
        description = "A SAML 2.0 attribute containing the client IP address.")
@PluginLicenseRestriction(moduleAffiliation = "SamlIdp")
@NoArgsConstructor
public class ClientIpAttributeConfig extends SamlIdpAttributeConfigWithNameFormat implements SamlFlowIdpAttributeConfig {

    @StringProperty(displayName = "Attribute Name",
            description = "The name of the attribute to add to the assertion.",
            optional = false,
            exampleValues = "ClientIP")
    private String samlAttributeName;

    @Builder
    public ClientIpAttributeConfig(final String samlAttributeName, final String nameFormat) {
        super(nameFormat);
        this.samlAttributeName = samlAttributeName;
    }

    /**
     * Returns the name as configured, which may be null on an instance built without it.
     */
    @Override
    public String getSamlAttributeName() {
        return samlAttributeName;
    }

}
