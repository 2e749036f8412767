/*
 * Configures a plugin that derives the values of a key-value map from a required map of named
 * value provider configurations. Lombok adds getters, a builder, and both a no-argument and an
 * all-arguments constructor.
 */
package com.taldezo.iam.flow.shared.application.configuration.valueprovider;

import static com.taldezo.iam.flow.shared.application.configuration.valueprovider.ValueProviderMapProviderConfig.*;

import com.taldezo.iam.common.api.application.configuration.valueprovider.ValueProviderConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginMapProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.Map;

/**
 * This plugin provides a key-value map where the values are derived from configured value providers.
 */
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Getter
@Plugin(displayName = VALUE_PROVIDER_MAP_PLUGIN_NAME, description =
        "This plugin provides a key-value map where the values are derived from the configured value providers.")
public class ValueProviderMapProviderConfig implements ValueMapProviderConfig {

    /**
     * The name of this plugin.
     */
    public static final String VALUE_PROVIDER_MAP_PLUGIN_NAME = "Value Provider Map";

    @Singular
    @PluginMapProperty(optional = false, description = "The map of value providers from which the values will be derived in order"
                                                       + " to provide the value map.")
    private Map<String, ValueProviderConfig> valueProviders;
}
