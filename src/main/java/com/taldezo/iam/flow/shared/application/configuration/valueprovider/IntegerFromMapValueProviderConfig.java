/*
 * Settings for an integer value provider that reads one key from a list of value map providers;
 * like the date variant, it only stores the maps and the key for the code that resolves them.
 */
package com.taldezo.iam.flow.shared.application.configuration.valueprovider;

import com.taldezo.iam.common.api.application.configuration.valueprovider.IntegerValueProviderConfig;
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
@Plugin(displayName = "Integer From Map Value Provider",
        description =
            "Defines an integer value to be provided from a Value Map Provider and a key. " +
            "If the key is not present, an empty value (null) is returned.\n<p>" +
            "If the provided value is a string, the provider will attempt to convert the value to integer." +
            "</p>\n<p>If the value is an incompatible type, or the string cannot be converted, an error is thrown.</p>")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class IntegerFromMapValueProviderConfig implements IntegerValueProviderConfig {

    /**
     * Order matters: if the first map holds failed_logins = 2 and the second holds 5, the
     * description says the result is 5.
     */
    @Singular
    @PluginListProperty(optional = false,
            description =
                "Value maps from which the integer to be provided is selected. " +
                "If a key occurs in more than one value map, the providers further down in the list take precedence.")
    private List<ValueMapProviderConfig> valueMaps;

    /**
     * The key is compared case-sensitively, so Failed_Logins does not match failed_logins.
     */
    @StringProperty(optional = false,
            description = "Case-sensitive key to select the integer in the value map.",
            exampleValues = {"failed_logins", "total_logins"})
    private String key;
}
