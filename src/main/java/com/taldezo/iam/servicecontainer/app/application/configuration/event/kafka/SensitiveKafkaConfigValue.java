/*
 * Defines a plugin that supplies one sensitive string for a custom Kafka producer property,
 * exposing it through getValue as CustomKafkaConfigValue requires.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.event.kafka;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.servicecontainer.api.application.configuration.event.kafka.CustomKafkaConfigValue;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
    description = """
        Provides a sensitive value for a custom Kafka property.
        <p>
        This plugin can be used to add or overwrite arbitrary Kafka producer properties that contain sensitive information,
        such as passwords or secrets, which should not be part of the IAM configuration file.
        </p>
        Example: Setting a custom secret for a specific Kafka interceptor.
        """
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class SensitiveKafkaConfigValue implements CustomKafkaConfigValue {

    /**
     * Flagged as required and sensitive for the plugin framework; this class does nothing with the
     * value beyond storing it and returning it from getValue.
     */
    @StringProperty(
        description = """
            The sensitive value of the Kafka property.""",
        optional = false,
        isSensitive = true
    )
    private String value;
    /**
     * Holds the same text as the field name, value.
     */
    public static final String CUSTOM_SENSITIVE_KAFKA_CONFIG_VALUE_PROPERTY = "value";

    @Override
    public String getValue() {
        return value;
    }
}
