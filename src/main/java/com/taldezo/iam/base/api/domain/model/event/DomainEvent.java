/*
 * Describes a domain event by its id, creation instant, source, metadata, display name and type,
 * each read through an accessor.
 */
package com.taldezo.iam.base.api.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.metadata.EventMetadata;
import com.taldezo.iam.base.api.domain.model.event.source.EventSource;

import java.time.Instant;

public interface DomainEvent {

	EventId id();

	Instant createdAt();

	EventSource source();

	EventMetadata metadata();

	String displayName();

	EventType type();
}
