/*
 * Builds one Kafka record per event. The payload value is serialised to JSON and encoded as UTF-8
 * bytes, and the record goes to the configured topic with the configured key. The event's creation
 * time becomes the record timestamp.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.event.kafka;

import com.taldezo.iam.common.api.domain.model.event.EventData;
import com.taldezo.iam.common.infrastructure.jackson.IamJsonSerialiser;
import com.taldezo.iam.servicecontainer.app.application.configuration.event.kafka.KafkaMessageBrokerConnectorSettings;

import java.nio.charset.StandardCharsets;

import lombok.AllArgsConstructor;

import org.apache.kafka.clients.producer.ProducerRecord;

@AllArgsConstructor
public class KafkaJsonRecordFactory implements KafkaRecordFactory<byte[]> {

	private final KafkaMessageBrokerConnectorSettings settings;

	@Override
	public ProducerRecord<String, byte[]> createRecord(final EventData event) {
		final byte[] payload = IamJsonSerialiser.toJson(event.payload().value()).getBytes(StandardCharsets.UTF_8);
		final var key = settings.key();
		final var topic = settings.topic();
		// With no configured partition this is null, which leaves the choice of partition to the
		// producer.
		final Integer partition = settings.partition().orElse(null);
		// Epoch milliseconds, the unit Kafka expects for a record timestamp.
		final long createdAtMillis = event.createdAt().toEpochMilli();
		return new ProducerRecord<>(topic, partition, createdAtMillis, key, payload);
	}
}
