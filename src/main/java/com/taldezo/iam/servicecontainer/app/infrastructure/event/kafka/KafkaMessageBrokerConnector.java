/*
 * Sends a batch of events through a Kafka producer and reports the success or failure of each
 * event. send first queues one record per event until the batch deadline passes, then flushes. It
 * then waits on each send future; events that were never queued count as failures. Any exception
 * that escapes this marks the whole batch as failed.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.event.kafka;

import com.taldezo.iam.base.api.domain.model.event.EventId;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.event.EventData;
import com.taldezo.iam.common.api.domain.model.event.MessageBrokerConnector;
import com.taldezo.iam.common.api.domain.model.event.MessageBrokerSendResult;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import lombok.AllArgsConstructor;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.errors.InterruptException;

@AllArgsConstructor
public final class KafkaMessageBrokerConnector<V> implements MessageBrokerConnector {

	private static final ELogger LOG = ELoggerFactory.getLogger(KafkaMessageBrokerConnector.class);

	private final Producer<String, V> producer;
	private final KafkaRecordFactory<V> recordFactory;
	private final TimeProvider timeProvider;
	/**
	 * Deadline for queuing a batch, counted from the start of sendEventsAsynchronously; for
	 * example, 5000 stops queuing once more than five seconds have passed.
	 */
	private final Long maxBatchProcessingDurationMs;
	private final String connectorIdentifier;

	@Override
	public MessageBrokerSendResult send(List<EventData> events) {
		final List<EventId> eventIds = collectEventIds(events);
		try {
			final Map<EventId, Future<RecordMetadata>> sendResults = sendEventsAsynchronously(events);
			// flush blocks until every queued record has completed, so the get calls in
			// extractSuccessAndFailures do not wait any further.
			producer.flush();
			List<EventId> unsentEvents = new ArrayList<>(eventIds);
			// For example, with events a, b and c and the deadline passing after b, sendResults
			// holds a and b and unsentEvents holds c. If IDs repeat, the map keeps only the last
			// future for an ID, and removeAll drops every copy of that ID.
			unsentEvents.removeAll(sendResults.keySet());

			return extractSuccessAndFailures(sendResults, unsentEvents);
		} catch (InterruptException e) {
			Thread.currentThread().interrupt();
			LOG.fatal(LogTypes.EXTERNAL_SERVICE_ACCESS,
					"Thread interrupted while sending events to Kafka broker: %s".formatted(e.getMessage()));
			return MessageBrokerSendResult.allFailures(eventIds);
		} catch (Exception e) {
			LOG.fatal(LogTypes.EXTERNAL_SERVICE_ACCESS,
					"General error while sending events to Kafka broker: %s".formatted(e.getMessage()));
			return MessageBrokerSendResult.allFailures(eventIds);
		}
	}

	/**
	 * Results follow the HashMap's iteration order, not event order, and unsent events are
	 * appended at the end. Both returned lists are immutable copies.
	 */
	private static MessageBrokerSendResult extractSuccessAndFailures(
			final Map<EventId, Future<RecordMetadata>> sendResults,
			final List<EventId> unsentEvents) {
		ArrayList<EventId> success = new ArrayList<>();
		ArrayList<EventId> failures = new ArrayList<>();
		sendResults.forEach((key, value) -> {
			try {
				if (value != null) {
					value.get();
					success.add(key);
				} else {
					failures.add(key);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				failures.add(key);
			} catch (ExecutionException e) {
				failures.add(key);
			}
		});
		failures.addAll(unsentEvents);
		return new MessageBrokerSendResult(List.copyOf(success), List.copyOf(failures));
	}

	/**
	 * The deadline is checked only after a send, so when events is not empty the first event is
	 * always queued. A single send that blocks inside the producer is not cut short. For example,
	 * if the deadline passes during the third of ten events, three are queued and the warning
	 * reports "3 events of 10".
	 */
	private Map<EventId, Future<RecordMetadata>> sendEventsAsynchronously(final List<EventData> events) {
		final Map<EventId, Future<RecordMetadata>> sendResults = new HashMap<>(events.size());

		final Instant batchFinishTimestampThreshold = timeProvider.getCurrentInstant()
				.plusMillis(maxBatchProcessingDurationMs);
		for (EventData event : events) {
			LOG.debug("%s sending event with ID %s to Kafka broker".formatted(connectorIdentifier, event.eventId()));
			ProducerRecord<String, V> record = recordFactory.createRecord(event);
			java.util.concurrent.Future<RecordMetadata> sendResult = producer.send(record);
			sendResults.put(event.eventId(), sendResult);

			if (timeProvider.getCurrentInstant().isAfter(batchFinishTimestampThreshold)) {
				LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE,
						"""
								%s sending events to Kafka exceeded the configured batch processing duration threshold of %sms. \
								This can occur if the Kafka broker is overloaded or if the Kafka broker is not reachable. \
								The processing of this batch is terminated in order to free resources. \
								%s events of %s were processed."""
								.formatted(connectorIdentifier, maxBatchProcessingDurationMs, sendResults.size(),
										events.size()));
				break;
			}
		}

		return sendResults;
	}

	/**
	 * Keeps input order and any duplicates, so the failure lists built from it have one entry per
	 * event.
	 */
	private static List<EventId> collectEventIds(List<EventData> events) {
		return events.stream().map(EventData::eventId).toList();
	}
}
