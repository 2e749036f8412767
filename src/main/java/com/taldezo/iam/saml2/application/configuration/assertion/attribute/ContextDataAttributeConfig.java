/*
 * Configures a SAML 2.0 assertion attribute whose value comes from the user's context data. It
 * maps a context data key to the attribute name written into the assertion, and
 * SamlIdpAttributeConfigWithNameFormat keeps the name format. Both names are plain strings stored
 * as given and read back through their getters. They are set either by the plugin framework
 * through the no-arg constructor or by the Lombok builder.
 */
package com.taldezo.iam.saml2.application.configuration.assertion.attribute;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(displayName = "Context Data SAML 2.0 Attribute",
        description = "A SAML 2.0 attribute containing context data of the user.")
@PluginLicenseRestriction(moduleAffiliation = "SamlIdp")
@NoArgsConstructor
public class ContextDataAttributeConfig extends SamlIdpAttributeConfigWithNameFormat implements SamlFlowIdpAttributeConfig {

    private static final ELogger LOG = ELoggerFactory.getLogger(ContextDataAttributeConfig.class);

    @StringProperty(displayName = "Attribute Name",
            description = "The name of the attribute to add to the assertion.",
            optional = false,
            exampleValues = {"givenname", "authmethod"})
    private String samlAttributeName;

    /**
     * Both this key and the attribute name are required, and the two need not match. The example
     * values show this: the key auth_method pairs with the attribute name authmethod.
     */
    @StringProperty(displayName = "Context Data Name",
            description = "The context data key to add to the Assertion. If the context data doesn't contain any " +
                    "value for the given key, the attribute will not be included in the assertion.",
            optional = false,
            exampleValues = {"givenname", "auth_method"})
    private String contextDataName;

    @Builder
    public ContextDataAttributeConfig(final String samlAttributeName, final String contextDataName, final String nameFormat) {
        super(nameFormat);
        this.samlAttributeName = samlAttributeName;
        this.contextDataName = contextDataName;
    }

    @Override
    public String getSamlAttributeName() {
        return samlAttributeName;
    }

    public String getContextDataName() {
        return contextDataName;
    }

}
