/*
 * Wraps one non-sensitive string for a custom Kafka producer property as a plugin, and getValue
 * hands that string out unchanged.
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
		Provides a non-sensitive value for a custom Kafka property.
		<p>
		This plugin can be used to add or overwrite arbitrary Kafka producer properties that do not contain sensitive information.
		</p>
		Example: Setting <code>batch.size</code> to <code>16384</code>.
		"""
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class KafkaConfigValue implements CustomKafkaConfigValue {

	@StringProperty(description = "The value of the Kafka property.", optional = false)
	private String value;

	/**
	 * Equals the name of the value field, so renaming that field means changing this string too.
	 */
	public static final String CUSTOM_KAFKA_CONFIG_VALUE_PROPERTY = "value";

	@Override
	public String getValue() {
		// Null when the object comes from the no-args constructor and the field is never
		// populated.
		return value;
	}
}
