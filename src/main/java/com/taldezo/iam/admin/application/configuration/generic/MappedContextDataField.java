/*
 * Configures one context data field of a generic token: the external name, its data type and the
 * access type enforced over REST, each read back through a plain getter.
 */
package com.taldezo.iam.admin.application.configuration.generic;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
        description = "Allows to define the name under which this context data field is mapped to an external interface."
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class MappedContextDataField {

    @StringProperty(displayName = "Mapped Name", description = "The name under which this context data field is mapped to an external interface."
            + "<p>Note that an entry named 'myName' will be nested in a map called 'contextData' and thus mapped"
            + " to an external interface as <code>data.attributes.contextData.myName</code>.</p>", optional = false)
    private String name;

    /**
     * Matches the name of the name field above and is visible only within this package.
     */
    static final String NAME = "name";

    /**
     * STRING here and READ_WRITE below are defaults only in the annotations. An instance made
     * through the builder or the no-args constructor without these values holds null, and
     * getDataType or getAccessType then return null.
     */
    @EnumProperty(displayName = "Type", description = "The type of the context data field.",
            defaultValue = "STRING", optional = true)
    private CredentialBasedAttributeMapping.ContextDataType dataType;

    @EnumProperty(
            description = "The access type that applies to this attribute and which gets enforced in REST.",
            defaultValue = "READ_WRITE",
            optional = true
    )
    private CredentialBasedAttributeMapping.ContextDataAttributeAccessType accessType;

    public String getName() {
        return name;
    }

    public CredentialBasedAttributeMapping.ContextDataType getDataType() {
        return dataType;
    }

    public CredentialBasedAttributeMapping.ContextDataAttributeAccessType getAccessType() {
        return accessType;
    }
}
