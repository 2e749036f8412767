/*
 * Holds the settings for a string value provider that chooses among other string value providers.
 * The class only carries data: Lombok generates its getters, builder and constructors, and the
 * plugin annotations describe each setting. The list must have at least one entry.
 */
package com.taldezo.iam.common.application.configuration.valueprovider;

import com.taldezo.iam.common.api.application.configuration.valueprovider.StringValueProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Will return the first non-null value of a given list of string value provider.
 *
 */
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(displayName = "Fallback String Value Provider",
        description = "The first non-null value in the list of String Value Providers will be provided.")
public final class FallbackStringValueProviderConfig implements StringValueProviderConfig {

    /**
     * List order matters, since entries are tried by position until one yields a value, and the
     * annotation demands at least one element.
     */
    @PluginListProperty(
            description = "A list of StringValueProviders which are evaluated. The first non-null value will be provided.",
            optional = false,
            minElements = 1)
    private List<StringValueProviderConfig> stringValueProviders;

    /**
     * This is a primitive boolean, so an instance built without it holds false, which matches the
     * declared default.
     */
    @BooleanProperty(description = "If activated, empty strings will be treated as null.", optional = true, defaultValue = "false")
    private boolean treatEmptyStringsAsNull;

}
