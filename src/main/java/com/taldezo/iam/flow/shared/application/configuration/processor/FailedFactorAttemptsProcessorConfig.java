/*
 * Configures the processor that counts failed factor attempts and exposes one boolean property,
 * strictCounting, through the plugin framework's annotations. The Lombok builder and the all-args
 * constructor both take that flag. Two ready-made instances cover its two values, so callers can
 * pick strict or lenient counting without building their own. Both constants are built when the
 * class is initialized.
 */
package com.taldezo.iam.flow.shared.application.configuration.processor;

import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import static lombok.AccessLevel.PRIVATE;

@Plugin(
        displayName = FailedFactorAttemptsProcessorConfig.FAILED_FACTOR_ATTEMPTS_COUNTING_PROCESSOR_DISPLAY_NAME,
        description = "Processor for counting failed factor usages. Failed step results from authentication method verifying steps " +
                "cause the failed attempts counter for the corresponding authentication method to be increased " +
                "(unless explicitly overridden in the step result). " +
                "After successful completion of a flow all counters of authentication methods used during the flow are reset. " +
                "If strict counting is enabled, all exceptions are also counted as failed attempts."
)
@Getter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@FieldDefaults(level = PRIVATE)
public class FailedFactorAttemptsProcessorConfig implements FlowProcessorConfig {

    public static final String FAILED_FACTOR_ATTEMPTS_COUNTING_PROCESSOR_DISPLAY_NAME = "Failed Factor Attempts Processor";

    /**
     * The defaultValue is given as the string "true", and optional = true lets configurations omit
     * the property. The Java field itself starts as false, so the two constants below set the flag
     * explicitly rather than rely on either default.
     */
    @BooleanProperty(defaultValue = "true", optional = true, description = """
            If strict counting is enabled, exceptions and failures to connect to external systems are also counted
            as failed attempts. This is recommended for security-critical flows such as authentication. If the current
            step does not specify an authentication method, the failed attempt is counted for the last authentication
            method used in this flow, or a generic UNSPECIFIED if there was no previous authentication method verifying step."""
    )
    boolean strictCounting;

    /**
     * This is the strict variant: it passes true to the builder, so isStrictCounting() returns
     * true.
     */
    public static final FailedFactorAttemptsProcessorConfig STRICT_FAILED_FACTORS_COUNTING_PRECESSOR = PluginPropertyBuilderInitializer.pluginBuilder(FailedFactorAttemptsProcessorConfig.FailedFactorAttemptsProcessorConfigBuilder.class)
            .strictCounting(true)
            .build();

    /**
     * This is the lenient variant: it follows the same construction path with false, so exceptions
     * are not counted as failed attempts.
     */
    public static final FailedFactorAttemptsProcessorConfig LENIENT_FAILED_FACTORS_COUNTING_PRECESSOR = PluginPropertyBuilderInitializer.pluginBuilder(FailedFactorAttemptsProcessorConfig.FailedFactorAttemptsProcessorConfigBuilder.class)
            .strictCounting(false)
            .build();
}
