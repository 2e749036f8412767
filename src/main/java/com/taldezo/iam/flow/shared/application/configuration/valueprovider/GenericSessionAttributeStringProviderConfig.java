/*
 * Settings for reading one string from the generic strings session attribute: a required key, an
 * optional fallback value, and a flag that decides whether a final null is returned or raised as
 * an error.
 */
package com.taldezo.iam.flow.shared.application.configuration.valueprovider;

import com.taldezo.iam.common.api.application.configuration.valueprovider.StringValueProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(description =
            "A value provider that loads the String value associated with the configured key from the " +
            "'Generic Strings Session Attribute'." +
            "<br>Those attributes are a generic way to store custom string values in the session. " +
            "They are empty unless populated by custom code or by configuring a " +
            "\"SAML 2.0 Assertion String Attribute Importer\" on the SAML 2.0 service provider.")
public final class GenericSessionAttributeStringProviderConfig implements StringValueProviderConfig {

    // @formatter:off

    @StringProperty(optional = false,
            description = "The key in the 'Generic Strings Session Attribute' for which the value should be provided.")
    private String key;

    /**
     * Consulted only when the key has no value; if this is also left null, the key's absence
     * yields null, and failIfNull then decides what happens.
     */
    @Nullable
    @StringProperty(optional = true,
            description = "An optional default value to be provided if the attribute container contains no value for the configured key.")
    private String defaultValue;

    /**
     * Because it is a primitive, it is false both with the no-argument constructor and when the
     * builder never sets it, which matches the declared default; Lombok exposes it as
     * isFailIfNull().
     */
    @BooleanProperty(optional = true,
            defaultValue = "false",
            description =
            "If this flag is set and the final value (also considering the optional default value) evaluates to <tt>null</tt>, " +
            "an exception is thrown. Otherwise, <tt>null</tt> is returned.")
    private boolean failIfNull;
}
