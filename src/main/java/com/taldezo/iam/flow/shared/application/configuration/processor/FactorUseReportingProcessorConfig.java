/*
 * Describes the factor-use reporting processor as a plugin configuration with no properties of its
 * own. The annotation carries its display name and description, and a single shared instance is
 * built at class initialization.
 */
package com.taldezo.iam.flow.shared.application.configuration.processor;

import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import static lombok.AccessLevel.PRIVATE;

@Plugin(
        displayName = FactorUseReportingProcessorConfig.FACTOR_USE_REPORTING_PROCESSOR_DISPLAY_NAME,
        description = "This processor creates reporting log entries for 'factor use'. " +
                "Log entries are written for all 'success' or 'failure' step results that contain information about an involved (authentication) factor."
)
@Getter
@NoArgsConstructor
@Builder
@FieldDefaults(level = PRIVATE)
public class FactorUseReportingProcessorConfig implements FlowProcessorConfig {

    public static final String FACTOR_USE_REPORTING_PROCESSOR_DISPLAY_NAME = "Factor Use Reporting Processor";

    /**
     * The class holds no fields, so there is nothing to set on the builder before build().
     */
    public static final FactorUseReportingProcessorConfig FACTOR_USE_REPORTING_PROCESSOR_CONFIG =
            PluginPropertyBuilderInitializer.builder(FactorUseReportingProcessorConfigBuilder.class).build();
}
