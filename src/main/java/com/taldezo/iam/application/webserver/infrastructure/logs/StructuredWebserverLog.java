/*
 * Holds one webserver log record as a mutable bean that Jackson writes out as a JSON object, with
 * snake_case keys in the listed order and any null field left out.
 */
package com.taldezo.iam.application.webserver.infrastructure.logs;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@EqualsAndHashCode
@ToString
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
	"time",
	"timestamp",
	"program",
	"priority",
	"logger_name",
	"source_class",
	"source_method",
	"message",
	"exception",
	"thread",
	"sequence_number",
	"label"
})
public class StructuredWebserverLog {
	@JsonProperty("time") @NonNull private String time;
	@JsonProperty("timestamp") @NonNull private String timestamp;
	@JsonProperty("program") @NonNull private final String program;
	@JsonProperty("priority") @NonNull private String level;
	// These two fields are primitives, so NON_NULL never drops them. A record built without them
	// still serializes "sequence_number":0 and "thread":0.
	@JsonProperty("sequence_number") private long sequenceNumber;
	@JsonProperty("thread") private long threadId;
	@JsonProperty("logger_name") @Nullable private String loggerName;
	@JsonProperty("source_class") @Nullable private String sourceClass;
	@JsonProperty("source_method") @Nullable private String sourceMethod;
	@JsonProperty("message") @Nullable private String message;
	@JsonProperty("exception") @Nullable private String exception;
	@JsonProperty("label") @Nullable private String label;
}
