/*
 * Event identifier held as a non-blank string, either random UUID text or a supplied value.
 */
package com.taldezo.iam.base.api.domain.model.event;

import java.util.UUID;

import org.apache.commons.lang3.Validate;

public record EventId(String value) {

	public static EventId newEventId() {
		return new EventId(UUID.randomUUID().toString());
	}

	public static EventId eventId(final String value) {
		return new EventId(value);
	}

	/**
	 * Runs for every construction path, including both factories; null or blank values throw.
	 */
	public EventId {
		Validate.notBlank(value);
	}

	@Override
	public String toString() {
		return value;
	}
}
