package com.taldezo.iam.servicecontainer.app.application.configuration.event.kafka;

import com.taldezo.iam.servicecontainer.api.application.configuration.event.kafka.KafkaSettings;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import lombok.Builder;
import lombok.NonNull;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Kafka producer settings.
 */
@Builder
public record KafkaMessageBrokerConnectorSettings(List<String> bootstrapServers,
												  @NonNull String topic,
												  @NonNull String key,
												  Optional<Integer> partition,
												  String clientId,
												  @NonNull KafkaSettings authentication,
												  Optional<File> trustStorePath,
												  Optional<String> trustStorePassword,
												  Optional<String> trustStoreType,
												  Optional<File> keyStorePath,
												  Optional<String> keyStorePassword,
												  Optional<String> keyPassword,
												  Optional<String> keyStoreType,
												  Map<String, String> customKafkaProperties,
												  long batchProcessingMaxDurationMs) implements KafkaSettings {

	/**
	 * Converts this settings record into Kafka {@link Properties} suitable for initializing a Kafka
	 * producer. Includes bootstrap servers, client ID, security protocol, and TLS
	 * stores (trust/key). The properties are populated from the fields of this record and combined
	 * with any authentication-specific properties.
	 *
	 * @return a fully configured {@link Properties} instance for Kafka
	 */
	@Override
	public Properties asKafkaProperties() {
		final var props = new Properties();
		// A null list throws; an empty list produces an empty string.
		props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, String.join(",", bootstrapServers));
		// Properties rejects null values, so a null clientId throws here.
		props.put(CommonClientConfigs.CLIENT_ID_CONFIG, clientId);

		// retries of the Kafka client are disabled
		props.put(ProducerConfig.RETRIES_CONFIG, 0);

		// authentication-related settings
		final var authenticationProperties = authentication.asKafkaProperties();
		// Applied first, so any same-named key set below replaces it. The custom properties,
		// applied last, override everything, security.protocol included.
		props.putAll(authenticationProperties);

		// add security settings based on TLS and SASL presence
		final boolean isTls = trustStorePath.isPresent() || keyStorePath.isPresent();
		// Any non-empty authentication output counts as SASL; only an empty result selects
		// PLAINTEXT or SSL.
		final boolean isAuth = !authenticationProperties.isEmpty();

		// SASL_SSL: both tls + auth
		if (isTls && isAuth) {
			props.put("security.protocol", SecurityProtocol.SASL_SSL.name());
		} else if (isTls) {
			props.put("security.protocol", SecurityProtocol.SSL.name());
		} else if (isAuth) {
			props.put("security.protocol", SecurityProtocol.SASL_PLAINTEXT.name());
		} else {
			props.put("security.protocol", SecurityProtocol.PLAINTEXT.name());
		}

		// TLS settings
		trustStorePath.ifPresent(path -> props.put("ssl.truststore.location", path.getAbsolutePath()));
		trustStorePassword.ifPresent(password -> props.put("ssl.truststore.password", password));
		trustStoreType.ifPresent(type -> props.put("ssl.truststore.type", type));
		keyStorePath.ifPresent(path -> props.put("ssl.keystore.location", path.getAbsolutePath()));
		keyStorePassword.ifPresent(password -> props.put("ssl.keystore.password", password));
		keyPassword.ifPresent(password -> props.put("ssl.key.password", password));
		keyStoreType.ifPresent(type -> props.put("ssl.keystore.type", type));

		// key, value and reconnects
		props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
		props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
		// Reconnects wait 5 s after a failure, growing to at most 60 s.
		props.put(CommonClientConfigs.RECONNECT_BACKOFF_MS_CONFIG, "5000");
		props.put(CommonClientConfigs.RECONNECT_BACKOFF_MAX_MS_CONFIG, "60000");
		props.put(ProducerConfig.METADATA_MAX_AGE_CONFIG, "30000");

		// batch settings and kafka-specific timeouts
		props.put(ProducerConfig.MAX_BLOCK_MS_CONFIG, String.valueOf(batchProcessingMaxDurationMs));

		// Blocking in send() and each request are both capped by the batch duration.
		props.put(ProducerConfig.REQUEST_TIMEOUT_MS_CONFIG, String.valueOf(batchProcessingMaxDurationMs));
		// Kafka requires delivery.timeout.ms to be at least linger.ms plus request.timeout.ms. The
		// extra 100 ms keeps that true for small linger values; for example, 10000 gives 10100. A
		// custom linger.ms above 100 breaks it.
		props.put(ProducerConfig.DELIVERY_TIMEOUT_MS_CONFIG, String.valueOf(batchProcessingMaxDurationMs + 100L));

		// add arbitrary Kafka properties
		props.putAll(customKafkaProperties);

		return props;
	}

}
