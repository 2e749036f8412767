/*
 * Plugin configuration holding a flow id string, which the annotations declare mandatory,
 * length-limited and restricted to lowercase letters, digits, underscores and hyphens. getId turns
 * that string into a FlowId.
 */
package com.taldezo.iam.flow.application.configuration.flow;

import com.taldezo.iam.flow.api.domain.model.flow.FlowId;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
        description = "Configuration of a Flow ID.",
        displayName = "Flow ID")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class FlowIdConfig {

    @StringProperty(description = "The ID of the flow.",
                    optional = false,
                    displayName = "ID",
                    maxLength = FlowId.FLOW_ID_MAX_LENGTH,
                    validationRegex = "[a-z0-9_-]+")
    private String flowId;

    public static final String FLOW_ID_PROPERTY = "flowId";

    /**
     * Builds a new FlowId on each call from the stored string as is, with no check of its own.
     */
    public FlowId getId() {
        return new FlowId(flowId);
    }
}
