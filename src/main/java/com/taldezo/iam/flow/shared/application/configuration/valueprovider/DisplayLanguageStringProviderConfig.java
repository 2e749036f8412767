/*
 * Marker configuration with no settings that selects the provider returning the current display
 * language as a string; the builder and constructor only create empty instances.
 */
package com.taldezo.iam.flow.shared.application.configuration.valueprovider;

import com.taldezo.iam.common.api.application.configuration.valueprovider.StringValueProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "Provides the current display language as a string.")
@Builder
@NoArgsConstructor
public class DisplayLanguageStringProviderConfig implements StringValueProviderConfig {
}
