/*
 * Configures a value provider that yields a boolean looked up by key in one or more value maps.
 * The settings are the ordered list of map providers, the case-sensitive key, and a flag that
 * chooses whether a missing key gives false instead of null. The three accessors hand these
 * settings to whatever evaluates the configuration.
 */
package com.taldezo.iam.flow.shared.application.configuration.valueprovider;

import com.taldezo.iam.common.api.application.configuration.valueprovider.BooleanValueProviderConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

@Plugin(
        displayName = "Boolean From Map Value Provider",
        description = "Defines a boolean value to be provided from a Value Map Provider and a key.\n" +
                "If the key is not present, then depending on the configured settings, " +
                "an empty value (null) or <code>'false'</code> is returned." +
                "\n<p>If the provided value is a string, the provider will attempt to convert it to a boolean. Only <code>true/false</code> is recognized.</p>" +
                "\n<p>If the value is an incompatible type, or the string cannot be converted, an error is thrown.</p>"
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class BooleanFromMapValueProviderConfig implements BooleanValueProviderConfig {
    @PluginListProperty(
            description = "Value maps from which the boolean to be provided is selected. " +
                    "If a key occurs in more than one value map, " +
                    "the providers further down in the list take precedence.",
            optional = false
    )
    @Singular
    private List<ValueMapProviderConfig> valueMaps;

    @StringProperty(
            description = "Case-sensitive key to select the boolean in the value map.",
            exampleValues = {"secret_questions_enabled", "tos_accepted"},
            optional = false
    )
    private String key;

    /**
     * Left unset, the primitive field is false, which matches the declared default, so a missing
     * key yields null.
     */
    @BooleanProperty(
            description = "If set, the provider will return boolean <code>'false'</code> instead of an empty value (null) " +
                    "if the key is not present in the value map.",
            optional = true,
            defaultValue = "false",
            displayName = "Provide false for missing entry"
    )
    private boolean provideFalseIfEmpty;

    public List<ValueMapProviderConfig> getValueMaps() {
        return valueMaps;
    }

    public String getKey() {
        return key;
    }

    /**
     * The accessor is named hasProvideFalseIfEmpty rather than following the usual boolean getter
     * naming, so callers must use this name.
     */
    public boolean hasProvideFalseIfEmpty() {
        return provideFalseIfEmpty;
    }
}
