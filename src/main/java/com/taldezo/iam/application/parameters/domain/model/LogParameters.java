/*
 * Immutable logging settings: a required level, an optional label, required main-file and
 * structured-log groups, and an optional audit group. Each nested group is its own immutable value
 * with fluent accessors. Required parts are checked when the object is built, and optional parts
 * are handed out as Optional.
 */
package com.taldezo.iam.application.parameters.domain.model;

import lombok.NonNull;
import lombok.Value;
import lombok.experimental.Accessors;

import java.net.URI;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

@Value
@Accessors(fluent = true)
public class LogParameters {
	@NonNull
	String level;
	String label;
	@NonNull
	MainLogParameters main;
	@NonNull
	StructuredLogParameters structured;
	AuditLogParameters audit;

	public LogParameters(String level, String label, MainLogParameters main, StructuredLogParameters structured,
			AuditLogParameters audit) {
		// Objects.requireNonNull throws NullPointerException, so no LogParameters exists with a
		// null level, main or structured group, while label and audit may stay null.
		this.level = Objects.requireNonNull(level);
		this.label = label;
		this.main = Objects.requireNonNull(main);
		this.structured = Objects.requireNonNull(structured);
		this.audit = audit;
	}

	/**
	 * Because this method is written by hand, Lombok does not generate a plain getter, so callers
	 * get Optional.empty() when no audit group was given.
	 */
	public Optional<AuditLogParameters> audit() {
		return Optional.ofNullable(audit);
	}

	@Value
	@Accessors(fluent = true)
	public static class MainLogParameters {
		@NonNull
		Path directory;
		/**
		 * Stored as given, with no range check.
		 */
		int rotateMaxDays;
		@NonNull
		String pattern;

		public MainLogParameters(Path directory, int rotateMaxDays, String pattern) {
			this.directory = Objects.requireNonNull(directory);
			this.rotateMaxDays = rotateMaxDays;
			this.pattern = Objects.requireNonNull(pattern);
		}
	}

	@Value
	@Accessors(fluent = true)
	public static class StructuredLogParameters {
		@NonNull
		Path fileDirectory;
		/**
		 * Optional, and read through elasticsearchUrl(), which turns null into an empty Optional.
		 */
		URI elasticsearchUrl;

		public StructuredLogParameters(Path fileDirectory, URI elasticsearchUrl) {
			this.fileDirectory = Objects.requireNonNull(fileDirectory);
			this.elasticsearchUrl = elasticsearchUrl;
		}

		public Optional<URI> elasticsearchUrl() {
			return Optional.ofNullable(elasticsearchUrl);
		}
	}

	@Value
	@Accessors(fluent = true)
	public static class AuditLogParameters {
		@NonNull
		Path signingConfig;

		public AuditLogParameters(Path signingConfig) {
			this.signingConfig = Objects.requireNonNull(signingConfig);
		}
	}
}
