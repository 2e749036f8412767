/*
 * Plugin that selects an unauthenticated Kafka connection by handing out settings that contribute
 * no authentication properties.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.event.kafka;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.servicecontainer.api.application.configuration.event.kafka.KafkaProducerAuthenticationConfig;
import com.taldezo.iam.servicecontainer.api.application.configuration.event.kafka.KafkaSettings;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
	description = """
		With this plugin, the connection to the Kafka broker is established without authentication.
		<p>
		<b>IMPORTANT:</b> While this configuration may be acceptable for testing environments, it must never be used in production.
		Without authentication, the Kafka broker cannot verify the identity of the producer.
		This exposes the system to the risk that an adversary could publish forged IAM event messages.
		""",
	displayName = "Kafka Without Authentication"
)
@Builder
@NoArgsConstructor
public final class KafkaNoAuthenticationConfig implements KafkaProducerAuthenticationConfig {

	public KafkaSettings getKafkaSettings() {
		// Returns a fresh KafkaNoAuthentication on each call; its empty Properties make
		// asKafkaProperties in the connector settings pick PLAINTEXT, or SSL when a trust or key
		// store path is set.
		return new KafkaNoAuthentication();
	}

}
