/*
 * Immutable value object holding the settings for one configuration validation run: a root
 * directory, an optional environment and instance environment, and an optional list of external
 * secret keys. Lombok generates fluent getters, equals, hashCode, toString and a builder over the
 * constructor. The key list has no getter and can only be queried through externalSecretKeyExists.
 */
package com.taldezo.iam.plugin.framework.misc.config;

import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.google.common.collect.ImmutableList;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.nio.file.Path;
import java.util.List;

@ToString
@EqualsAndHashCode
@Accessors(fluent = true)
public final class ValidationEnvironment {

	@Getter
	@Nullable
	private final Environment environment;
	@Getter
	private final boolean validateExternalSecretsKeys;
	/**
	 * Never null after construction, because an absent input becomes an empty list.
	 */
	private final List<String> externalSecretsKeys;
	@Getter
	@Nullable
	private final ConfigurationEnvironment instanceEnvironment;
	@Getter
	private final Path rootDir;

	@Builder
	public ValidationEnvironment(
			Path rootDir,
			@Nullable Environment environment,
			@Nullable ConfigurationEnvironment instanceEnvironment,
			@Nullable List<String> externalSecretsKeys) {
		this.environment = environment;
		this.instanceEnvironment = instanceEnvironment;
		this.rootDir = rootDir;

		// Without a list of keys there is nothing to validate against
		if (externalSecretsKeys == null) {
			this.externalSecretsKeys = ImmutableList.of();
			this.validateExternalSecretsKeys = false;
		} else {
			// Guava's copyOf throws a NullPointerException on null elements, and the copy is not
			// affected by later changes to the caller's list.
			this.externalSecretsKeys = ImmutableList.copyOf(externalSecretsKeys);
			// Key checking is switched on only when a list was given and the environment is
			// CURRENT_VM; with any other environment, including null, the list is still stored but
			// the flag stays false.
			this.validateExternalSecretsKeys = environment == Environment.CURRENT_VM;
		}
	}

	/**
	 * Checks membership in the stored copy regardless of validateExternalSecretsKeys, so it
	 * returns false for every key when no list was given.
	 */
	public boolean externalSecretKeyExists(String externalSecretKey) {
		return externalSecretsKeys.contains(externalSecretKey);
	}

}
