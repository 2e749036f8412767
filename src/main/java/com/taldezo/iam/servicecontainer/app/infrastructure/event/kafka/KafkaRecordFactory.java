/*
 * Turns one event into a Kafka record with a String key; the connector calls it once for each
 * event it queues.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.event.kafka;

import com.taldezo.iam.common.api.domain.model.event.EventData;

import org.apache.kafka.clients.producer.ProducerRecord;

public interface KafkaRecordFactory<V> {
	ProducerRecord<String, V> createRecord(final EventData event);
}
