/*
 * Marker configuration for a flow condition. It has no properties, so the Lombok builder and the
 * no-argument constructor both produce an empty instance, and choosing the type alone configures
 * the check.
 */
package com.taldezo.iam.publicselfservice.application.configuration.selection.condition;

import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Builder
@NoArgsConstructor
@Plugin(displayName = "Public Self-Service Allowed Condition",
        description = "Condition that is true, if the identified user is allowed to perform a public self-service (i.e. does not violate any of the configured restrictions).")
public class PublicSelfServiceAllowedConditionConfig implements FlowConditionConfig {
}
