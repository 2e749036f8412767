package com.taldezo.iam.servicecontainer.app.application.configuration.event.kafka;

import com.taldezo.iam.servicecontainer.api.application.configuration.event.kafka.KafkaSettings;

import java.util.Properties;

/**
 * Implementation of {@link KafkaSettings} that indicates the absence of any Kafka-specific authentication.
 * <p>
 * When using this configuration, no authentication-related properties are added
 * to the {@link Properties} instance.
 */
public final class KafkaNoAuthentication implements KafkaSettings {

	@Override
	public Properties asKafkaProperties() {
		// A new, empty instance on every call. The connector settings therefore pick PLAINTEXT or
		// SSL rather than a SASL protocol.
		return new Properties();
	}

}
