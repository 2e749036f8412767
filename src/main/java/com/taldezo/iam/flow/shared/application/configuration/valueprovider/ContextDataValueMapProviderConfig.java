/*
 * Plugin configuration with no fields, usable with events, for a value map holding all context
 * data of the current user under the user store's keys. Its description guarantees a username
 * entry even when the context data lacks one.
 */
package com.taldezo.iam.flow.shared.application.configuration.valueprovider;

import com.taldezo.iam.common.application.configuration.event.EventReadyValueMapProviderConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
        displayName = ContextDataValueMapProviderConfig.CONTEXT_DATA_MAP_PROVIDER_DISPLAY_NAME,
        description = "<p>Provides all context data of the current user. The keys of the context data items are provided as defined in the Loginapp's user store." +
                "</p>" +
                "<p>The \"username\" is always part of the map, even if it is not explicitly part of the context data.</p>"
)
@Builder
@NoArgsConstructor
public class ContextDataValueMapProviderConfig implements ValueMapProviderConfig, EventReadyValueMapProviderConfig {
    /**
     * Referenced by the annotation's displayName, so both show the same name.
     */
    public static final String CONTEXT_DATA_MAP_PROVIDER_DISPLAY_NAME = "Context Data Map";
}
