/*
 * Turns log entries into JSON strings with one shared Jackson mapper that skips null properties.
 * It also formats instants as ISO 8601 timestamps in the local zone, with no colon in the offset.
 * A serialization failure is reported through the error logger and comes back as an empty Optional
 * instead of an exception.
 */
package com.taldezo.iam.application.webserver.infrastructure.logs;

import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Optional;

public final class WebserverLogSerializer
{
    private static final ELogger ERROR_LOGGER = ELoggerFactory.getLogger(WebserverLogSerializer.class);
	private static final ObjectMapper JSON_OBJECT_MAPPER = setupJsonObjectMapper();
	/**
	 * Z prints the offset as +0200 rather than +02:00, and Locale.ROOT keeps the output
	 * independent of the host locale.
	 */
	private static final DateTimeFormatter ISO_8601_NO_COLON_IN_OFFSET =
		DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withLocale(Locale.ROOT);

	public static Optional<String> writeLogAsJsonString(Object logEntry) {
		try {
			return Optional.of(JSON_OBJECT_MAPPER.writeValueAsString(logEntry));
		} catch (JsonProcessingException e) {
			ERROR_LOGGER.error(EDefaultLogType.GENERIC_LOG_TYPE, "Failed to serialize the log message to json:" + logEntry.toString(), e);
			return Optional.empty();
		}
	}

	public static String instantToIso8601Timestamp(Instant time) {
		// The JVM default zone is used, so the same instant gives different strings on hosts set
		// to different zones.
		return ZonedDateTime.ofInstant(time, ZoneId.systemDefault()).format(ISO_8601_NO_COLON_IN_OFFSET);
	}

	private static ObjectMapper setupJsonObjectMapper() {
		ObjectMapper jsonMapper = new ObjectMapper();
		jsonMapper.setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL);
		return jsonMapper;
	}

	private WebserverLogSerializer() {
		// Throwing here makes even reflective instantiation fail.
		throw new AssertionError();
	}
}
