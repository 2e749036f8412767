/*
 * Declares the plugin configuration for the processor that persists the device usages of completed
 * flows. It has no settable properties, so the class is metadata plus one shared instance, built
 * once when the class is initialized.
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

/**
 * In the text block, a trailing backslash suppresses the line break, so "<p>" and the sentence
 * after it end up on one line.
 */
@Plugin(

        displayName = DeviceUsageProcessorConfig.DEVICE_USAGE_PROCESSOR_DISPLAY_NAME,

        description = """
    <p>\
    On successfully completed flows, the processor persists the device usages reported by the steps.\
    </p>
    <p>Currently only the following steps report device usage:s</p>
    <ul>
    <li>Airlock 2FA Public Self-Service Approval Step</li>
    <li>Airlock 2FA Self-Service Approval Step</li>
    <li>Airlock 2FA Mobile Only Authentication Step</li>
    <li>Airlock 2FA Step for Authentication</li>
    <li>Airlock 2FA Transaction Approval Step</li>
    </ul>
    <p>\
    If the "Device Usage Repository" in the application (Loginapp/Transaction Approval) is not configured,
    the device usages will not be persisted.\
    </p>
    """
)
@Getter
@NoArgsConstructor
@Builder
@FieldDefaults(level = PRIVATE)
public final class DeviceUsageProcessorConfig implements FlowProcessorConfig {

    public static final String DEVICE_USAGE_PROCESSOR_DISPLAY_NAME = "Device Usage Processor";

    /**
     * The class has no fields, so any built instance is equivalent; this one serves as the shared
     * default.
     */
    public static final DeviceUsageProcessorConfig DEVICE_USAGE_PROCESSOR_CONFIG =
            PluginPropertyBuilderInitializer.builder(DeviceUsageProcessorConfigBuilder.class).build();

}
