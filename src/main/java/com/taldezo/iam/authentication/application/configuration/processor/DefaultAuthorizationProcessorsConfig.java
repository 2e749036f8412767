/*
 * Provides the fixed processor list for standard authorization flows: user validity followed by
 * factor use reporting. It has no configurable properties, so every instance returns the same two
 * shared configs in the same order.
 */
package com.taldezo.iam.authentication.application.configuration.processor;

import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorConfig;
import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorsConfig;
import com.taldezo.iam.flow.shared.application.configuration.processor.FactorUseReportingProcessorConfig;
import com.taldezo.iam.flow.shared.application.configuration.processor.UserValidityProcessorConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Has no fields, so the Lombok builder and no-args constructor both produce an instance with no
 * settings.
 */
@Plugin(displayName = "Default Authorization Processors",
    description = "This plugin uses the following processors for standard authorization flows: "
        + "<ul><li>User Validity Processor</li><li>Factor Use Reporting Processor</li></ul>")
@NoArgsConstructor
@Builder
public class DefaultAuthorizationProcessorsConfig implements FlowProcessorsConfig {

    /**
     * Returns an immutable List.of with user validity before factor use reporting, the reverse of
     * their relative order in the authentication lists.
     */
    @Override
    public List<FlowProcessorConfig> getProcessors() {
        return List.of(UserValidityProcessorConfig.USER_VALIDITY_PROCESSOR_CONFIG,
                FactorUseReportingProcessorConfig.FACTOR_USE_REPORTING_PROCESSOR_CONFIG);
    }
}
