/*
 * Plugin config naming the user self-registration flow a page links to; the required flow ID is
 * its only property. Lombok generates the builder, both constructors and the getter.
 */
package com.taldezo.iam.flow.ui.application.configuration;

import com.taldezo.iam.flow.application.configuration.flow.FlowIdConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Link to a user self-registration flow. The flow ID is read by name ("flowId") by the validators.
 */
@Plugin(
        displayName = "User Self-Registration Flow Link",
        description = "Link to a user self-registration flow."
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
public class UserSelfRegFlowLinkConfig implements UserSelfRegLinkConfig {

    /**
     * Required property; renaming the field breaks lookups by the name flowId.
     */
    @PluginProperty(
            displayName = "Flow ID",
            description = "ID of the user self-registration flow to link to. Make sure that a UI is configured for this flow.",
            optional = false
    )
    private FlowIdConfig flowId;
}
