/*
 * Plugin config naming the public self-service flow a page links to; PublicSelfServiceLink turns
 * its flow ID into the link URL, and Lombok supplies the builder, both constructors and the
 * getter.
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
 * Link to a public self-service flow. The flow ID is read by name ("flowId") by the validators.
 */
@Plugin(
        displayName = "Public Self-Service Flow Link",
        description = "Link to a public self-service flow."
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
public class PublicSelfServiceFlowLinkConfig implements PublicSelfServiceLinkConfig {

    /**
     * Required property; renaming the field breaks lookups by the name flowId.
     */
    @PluginProperty(
            displayName = "Flow ID",
            description = "ID of the public self-service flow to link to. Make sure that a UI is configured for this flow.",
            optional = false
    )
    private FlowIdConfig flowId;
}
