/*
 * Configures one SAML 2.0 assertion attribute that carries the audit token. This class keeps the
 * attribute name, and SamlIdpAttributeConfigWithNameFormat keeps the name format. The plugin
 * framework can fill it through the no-arg constructor and the annotated field, and code can
 * create it with the Lombok builder.
 */
package com.taldezo.iam.saml2.application.configuration.assertion.attribute;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(displayName = "Audit Token SAML 2.0 Attribute",
        description = "A SAML 2.0 attribute containing the audit token.")
@PluginLicenseRestriction(moduleAffiliation = "SamlIdp")
@NoArgsConstructor
public class AuditTokenAttributeConfig extends SamlIdpAttributeConfigWithNameFormat implements SamlFlowIdpAttributeConfig {

    @StringProperty(displayName = "Attribute Name",
            description = "The name of the attribute to add to the assertion.",
            optional = false,
            exampleValues = "Audit-Token")
    private String samlAttributeName;

    /**
     * The builder goes through this constructor, which passes the name format on to the
     * superclass.
     */
    @Builder
    public AuditTokenAttributeConfig(final String samlAttributeName, final String nameFormat) {
        super(nameFormat);
        this.samlAttributeName = samlAttributeName;
    }

    @Override
    public String getSamlAttributeName() {
        return samlAttributeName;
    }

}
