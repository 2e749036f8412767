/*
 * Configuration for a map provider that exposes the edited context values from a data edit step.
 * It has no settings, so the builder and the no-argument constructor produce equivalent empty
 * instances.
 */
package com.taldezo.iam.flow.shared.application.configuration.valueprovider;

import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(displayName = "Edited Context Data Map", description = "Provides the edited context data values from a "
        + "\"User Data Edit Step\". Removed values are provided as empty strings. This allows to "
        + "combine this map with the \"Context Data Map\" to obtain the "
        + "context data values as they will be after applying the data edit change.")
@Builder
@NoArgsConstructor
public class UserDataEditValueMapProviderConfig implements ValueMapProviderConfig {
}
