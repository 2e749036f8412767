/*
 * Holds a connectPlugin entry read from YAML, checks that its four required values are set, and
 * builds a ConfigConnectPluginModification from it. Only the required values are validated, while
 * context, env, failOnError and comment may be left out of the YAML.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.modification.connect;

import com.taldezo.iam.plugin.framework.application.service.ConfigReader;
import com.taldezo.iam.plugin.framework.domain.model.modification.ConfigModification;
import com.taldezo.iam.plugin.framework.domain.model.modification.connect.ConfigConnectPluginModification;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.function.Function;

public record ConnectPluginModification(
		@JsonProperty("source") String source,
		@JsonProperty("destination") String destination,
		@JsonProperty("destinationType") String destinationType,
		@JsonProperty("property") String property,
		@JsonProperty("context") @Nullable String context,
		@JsonProperty("env") @Nullable String env,
		@JsonProperty("failOnError") @Nullable Boolean failOnError,
		@JsonProperty("comment") @Nullable String comment
) implements ConnectModification {

	@Override
	public void validate() throws ConfigReader.ConfigLoaderException {
		// No rules beyond the shared presence check apply to this type.
		validateConnectModification("connectPlugin");
	}

	@Override
	public ConfigModification toConfigModification(Function<String, String> shortnameToTypeConverter) {
		// Each optional value is wrapped with Optional.ofNullable, so a key absent from the YAML
		// becomes Optional.empty rather than null. destinationType is the only value rewritten, by
		// the converter.
		return ConfigConnectPluginModification.builder()
				.source(source)
				.destination(destination)
				.destinationType(shortnameToTypeConverter.apply(destinationType))
				.property(property)
				.context(Optional.ofNullable(context))
				.env(Optional.ofNullable(env))
				.failOnError(Optional.ofNullable(failOnError))
				.comment(Optional.ofNullable(comment))
				.build();
	}
}
