package com.taldezo.iam.selfservice.application.configuration.step.apply;

import com.taldezo.iam.flow.shared.application.configuration.step.apply.ApplyChangeHandlerConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.NoArgsConstructor;

/**
 * Applies the user data edited in a protected self-service flow. There are no properties;
 * ApplyUserDataEditChangeModule provides the factory for the context data change events.
 */
@Plugin(displayName = "Apply User Data Edit",
        description = "Stores the user data edited in the flow and publishes a context data change event.")
@NoArgsConstructor
public final class ApplyUserDataEditChangeConfig implements ApplyChangeHandlerConfig {
}
