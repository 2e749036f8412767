package com.taldezo.iam.servicecontainer.api.application.configuration.event.kafka;

import java.util.Properties;

/**
 * Holds the settings needed for Kafka Clients in general.
 */
public interface KafkaSettings {

	/**
	 * Returns a configured {@link Properties} object describing the Kafka client's settings.
	 *
	 * @return Kafka Client Settings
	 */
	Properties asKafkaProperties();

}
