package com.taldezo.iam.servicecontainer.api.application.configuration.event.kafka;

/**
 * A {@link KafkaProducerConfig} with a {@link KafkaSettings} that provides authentication between the producer and the Kafka broker.
 */
public interface KafkaProducerAuthenticationConfig extends KafkaProducerConfig {

	/**
	 * Supported SASL mechanisms.
	 */
	enum SaslMechanism {
		PLAIN("PLAIN"),
		OAUTHBEARER("OAUTHBEARER"),
		/**
		 * Constant names use underscores, so value() carries the hyphenated SASL name; name()
		 * would not match.
		 */
		SCRAM_SHA_256("SCRAM-SHA-256"),
		SCRAM_SHA_512("SCRAM-SHA-512");

		private final String value;

		SaslMechanism(String value) {
			this.value = value;
		}

		public String value() {
			return value;
		}
	}

	/**
	 * Defaults to the producer settings unless overridden.
	 */
	default KafkaSettings getAuthenticationSettings() {
		return getKafkaSettings();
	}
}
