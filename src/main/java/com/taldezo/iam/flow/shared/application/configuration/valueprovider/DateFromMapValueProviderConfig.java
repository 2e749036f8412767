/*
 * Configuration for a date value provider that looks up one key across a list of value map
 * providers. It only holds settings; the plugin description says the lookup, the string-to-date
 * conversion and the precedence rules are carried out by whatever consumes it.
 */
package com.taldezo.iam.flow.shared.application.configuration.valueprovider;

import com.taldezo.iam.common.api.application.configuration.valueprovider.DateValueProviderConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

@Getter
@Plugin(displayName = "Date From Map Value Provider",
        description =
            "Defines a date value (without time) to be provided from a Value Map Provider and a key. " +
            "If the key is not present, an empty value (null) is returned.\n" +
            "<p>If the provided value is a string, the provider will attempt to convert it to a date type." +
            "</p>\n<p>If the format of the string does not match 'yyyy-MM-dd', or the value is an incompatible " +
            "type, an error is thrown.</p>")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class DateFromMapValueProviderConfig implements DateValueProviderConfig {

    // @formatter:off

    @Singular
    @PluginListProperty(optional = false,
            description =
                "Value maps from which the date to be provided is selected. " +
                "If a key occurs in more than one value map, the providers further down " +
                "in the list take precedence.")
    private List<ValueMapProviderConfig> valueMaps;

    /**
     * The key is matched exactly, so "Birthdate" would not find an entry stored under "birthdate".
     */
    @StringProperty(optional = false,
            description = "Case-sensitive key to select the date in the value map.",
            exampleValues = "birthdate")
    private String key;
}
