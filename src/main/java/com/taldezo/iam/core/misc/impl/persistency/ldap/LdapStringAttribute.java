/*
 * Holds a configured name and value and turns them into a single-valued LDAP string attribute.
 * Instances come from the builder constructor or from the no-argument constructor with both fields
 * set afterwards.
 */
package com.taldezo.iam.core.misc.impl.persistency.ldap;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.unboundid.ldap.sdk.Attribute;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

@Plugin(description = "Specifies a static key value pair of a ldap string attribute.")
public class LdapStringAttribute implements LdapAttribute {
    
    @StringProperty(description = "The name of the additional ldap string attribute.",
            optional = false,
            exampleValues = {
                    "preferredLanguage",
                    "description"
            }
    )
    private String name;
    
    @StringProperty(description = "The value of the additional ldap string attribute.",
            optional = false
    )
    private String value;
    
    @Override
    public Attribute getAttribute() {
        // Builds a new Attribute on each call from name and value as they stand; neither is
        // checked here.
        return new Attribute(name, value);
    }
    
    @SuppressFBWarnings(justification = "generated code")
    @lombok.Builder
    public LdapStringAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }
    
    @SuppressFBWarnings(justification = "generated code")
    public LdapStringAttribute() {
        super();
    }
}
