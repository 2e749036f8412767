package com.taldezo.iam.servicecontainer.api.application.configuration.event.kafka;

/**
 * Holds the needed configurations to access a kafka cluster for writing events.
 */
public interface KafkaProducerConfig {

	/**
	 * Returns a configured {@link KafkaSettings} object describing the Kafka Producer's settings.
	 *
	 * @return Kafka Producer Settings
	 */
	KafkaSettings getKafkaSettings();

}
