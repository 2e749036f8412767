package com.taldezo.iam.servicecontainer.api.application.configuration.event.kafka;

/**
 * Interface for Kafka Connector Settings to allow for custom string values.
 */
public interface CustomKafkaConfigValue {
	/**
	 * Returns the given config value as String.
	 *
	 * @return the given config value as String.
	 */
	String getValue();
}
