/*
 * Holds the findings of one check, or of several checks merged together, as two lists:
 * incompatibilities and warnings. The factory methods make a result with a single finding, and
 * SUCCESS has neither kind. merged joins two results into a new one. The message getters turn each
 * list into one text, or return empty when that list is empty.
 */
package com.taldezo.iam.oauth2.infrastructure.discovery.compatibility;

import com.google.common.collect.Lists;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Singular;
import lombok.Value;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

@Value
@Builder
@AllArgsConstructor
public class OpenIDConnectCompatibilityResult {

	/**
	 * Joins messages after a heading. For example, incompatibility messages "a" and "b" give
	 * "Found incompatibilities:\n* a\n* b".
	 */
	public static final String MESSAGE_DELIMITER = "\n* ";
	public static final String WARNINGS_MESSAGE_PREFIX = "Warnings:" + MESSAGE_DELIMITER;
	public static final String INCOMPATIBILITIES_MESSAGE_PREFIX = "Found incompatibilities:" + MESSAGE_DELIMITER;

	/**
	 * Both lists are empty. merged copies both sides, so merging into this constant leaves it as
	 * it was.
	 */
	public static final OpenIDConnectCompatibilityResult SUCCESS = new OpenIDConnectCompatibilityResult();

	/**
	 * The other list is empty rather than null, so merged and the message getters need no null
	 * tests.
	 */
	public static OpenIDConnectCompatibilityResult withIncompatibility(OpenIDConnectIncompatibility incompatibility) {
		return new OpenIDConnectCompatibilityResult(Lists.newArrayList(incompatibility),
				Lists.<OpenIDConnectCompatibilityWarning>newArrayList());
	}

	public static OpenIDConnectCompatibilityResult withWarning(OpenIDConnectCompatibilityWarning warning) {
		return new OpenIDConnectCompatibilityResult(Lists.<OpenIDConnectIncompatibility>newArrayList(),
				Lists.newArrayList(warning));
	}

	@Singular
	List<OpenIDConnectIncompatibility> incompatibilities;
	@Singular
	List<OpenIDConnectCompatibilityWarning> warnings;

	/**
	 * Used by SUCCESS to start with two empty, non-null lists.
	 */
	private OpenIDConnectCompatibilityResult() {
		this.incompatibilities = Lists.newArrayList();
		this.warnings = Lists.newArrayList();
	}

	public Optional<String> getIncompatibilityMessage() {
		if (this.incompatibilities.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(this.incompatibilities.stream().map(OpenIDConnectIncompatibility::getMessage)
				.collect(Collectors.joining(MESSAGE_DELIMITER, INCOMPATIBILITIES_MESSAGE_PREFIX, "")));
	}

	public Optional<String> getWarningMessage() {
		if (this.warnings.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(this.warnings.stream().map(OpenIDConnectCompatibilityWarning::getMessage)
				.collect(Collectors.joining(MESSAGE_DELIMITER, WARNINGS_MESSAGE_PREFIX, "")));
	}

	/**
	 * Merge another compatibility result into this result.
	 * 
	 * @param other other {@link OpenIDConnectCompatibilityResult}
	 * @return merged {@link OpenIDConnectCompatibilityResult}
	 */
	public OpenIDConnectCompatibilityResult merged(OpenIDConnectCompatibilityResult other) {
		// The new lists keep this result's entries first and then the other's. Duplicates are
		// kept, and neither input is changed. For example, [A] merged with [B] gives [A, B].
		List<OpenIDConnectIncompatibility> mergedIncompatibilities = Lists.newArrayList(this.incompatibilities);
		mergedIncompatibilities.addAll(other.incompatibilities);

		List<OpenIDConnectCompatibilityWarning> mergedWarnings = Lists.newArrayList(this.warnings);
		mergedWarnings.addAll(other.warnings);

		return new OpenIDConnectCompatibilityResult(mergedIncompatibilities, mergedWarnings);
	}
}
