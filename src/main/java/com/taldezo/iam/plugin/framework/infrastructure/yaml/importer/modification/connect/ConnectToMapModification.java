/*
 * Holds a connectToMap entry, validates it, and builds a ConfigConnectToMapModification. On top of
 * the four shared required values it also requires a key, which is passed to the builder as given.
 * As with the other connect types, the optional context, env, failOnError and comment become
 * Optional values, and destinationType goes through the caller's converter.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.modification.connect;

import com.taldezo.iam.plugin.framework.application.service.ConfigReader;
import com.taldezo.iam.plugin.framework.domain.model.modification.ConfigModification;
import com.taldezo.iam.plugin.framework.domain.model.modification.connect.ConfigConnectToMapModification;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.function.Function;

/**
 * The name matches the one registered for this class on Modification.
 */
@JsonTypeName("connectToMap")
public record ConnectToMapModification(
		@JsonProperty("source") String source,
		@JsonProperty("destination") String destination,
		@JsonProperty("destinationType") String destinationType,
		@JsonProperty("property") String property,
		@JsonProperty("key") String key,
		@JsonProperty("context") @Nullable String context,
		@JsonProperty("env") @Nullable String env,
		@JsonProperty("failOnError") @Nullable Boolean failOnError,
		@JsonProperty("comment") @Nullable String comment
) implements ConnectModification {

	@Override
	public void validate() throws ConfigReader.ConfigLoaderException {
		validateConnectModification("connectToMap");

		// The key check runs only after the shared checks pass, so an entry missing both source
		// and key reports only source.
		if (key == null) {
			throw new ConfigReader.ConfigLoaderException(exceptionMessageForMissingProperty("connectToMap", "key"));
		}
	}

	@Override
	public ConfigModification toConfigModification(Function<String, String> shortnameToTypeConverter) {
		// key is copied without being wrapped in an Optional, because validate has already
		// rejected a null key.
		return ConfigConnectToMapModification.builder()
				.source(source)
				.destination(destination)
				.destinationType(shortnameToTypeConverter.apply(destinationType))
				.property(property)
				.key(key)
				.context(Optional.ofNullable(context))
				.env(Optional.ofNullable(env))
				.failOnError(Optional.ofNullable(failOnError))
				.comment(Optional.ofNullable(comment))
				.build();
	}
}
