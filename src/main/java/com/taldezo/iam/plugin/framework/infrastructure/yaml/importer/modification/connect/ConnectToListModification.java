/*
 * Holds a connectToList entry, validates it, and builds a ConfigConnectToListModification that
 * also records where the new element goes in the list. Validation adds two rules to the shared
 * presence check: at most one position option may be set, and an index may not be negative. The
 * position is then chosen from whichever option is present, and the end of the list is used when
 * none is.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.modification.connect;

import com.taldezo.iam.plugin.framework.application.service.ConfigReader;
import com.taldezo.iam.plugin.framework.domain.model.modification.ConfigModification;
import com.taldezo.iam.plugin.framework.domain.model.modification.connect.ConfigConnectToListModification;
import com.taldezo.iam.plugin.framework.domain.model.modification.connect.InsertionPosition;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

public record ConnectToListModification(
		@JsonProperty("source") String source,
		@JsonProperty("destination") String destination,
		@JsonProperty("destinationType") String destinationType,
		@JsonProperty("property") String property,
		@JsonProperty("index") @Nullable Integer index,
		@JsonProperty("insertBefore") @Nullable String insertBefore,
		@JsonProperty("insertAfter") @Nullable String insertAfter,
		@JsonProperty("context") @Nullable String context,
		@JsonProperty("env") @Nullable String env,
		@JsonProperty("failOnError") @Nullable Boolean failOnError,
		@JsonProperty("comment") @Nullable String comment
) implements ConnectModification {

	@Override
	public void validate() throws ConfigReader.ConfigLoaderException {
		validateConnectModification("connectToList");

		// Integer and String are both Serializable, which gives the array one element type.
		// Setting index 2 together with insertAfter gives a count of 2, which is rejected.
		if (Stream.of(new Serializable[]{index, insertBefore, insertAfter}).filter(Objects::nonNull).count() > 1) {
			throw new ConfigReader.ConfigLoaderException("At most one of '%s', '%s' or '%s' may be specified.".formatted("index", "insertBefore", "insertAfter"));
		}

		// Index 0 is allowed, while -1 is rejected.
		if (index != null && index < 0) {
			throw new ConfigReader.ConfigLoaderException("Invalid modification with 'index' set to '%s'. Index must be greater or equal to 0.".formatted(index));
		}
	}

	@Override
	public ConfigModification toConfigModification(Function<String, String> shortnameToTypeConverter) {
		return ConfigConnectToListModification.builder()
				.source(source)
				.destination(destination)
				.destinationType(shortnameToTypeConverter.apply(destinationType))
				.property(property)
				.position(getInsertionPosition())
				.context(Optional.ofNullable(context))
				.env(Optional.ofNullable(env))
				.failOnError(Optional.ofNullable(failOnError))
				.comment(Optional.ofNullable(comment))
				.build();
	}

	/**
	 * The checks go insertBefore, then insertAfter, then index. After validate, at most one is
	 * set, so the order only matters if validate was skipped. For example, index 3 alone gives
	 * AtIndex(3), and nothing set gives AtEnd.
	 */
	private InsertionPosition getInsertionPosition() {
		if (insertBefore != null) {
			return new InsertionPosition.Before(insertBefore);
		} else if (insertAfter != null) {
			return new InsertionPosition.After(insertAfter);
		} else if (index != null) {
			return new InsertionPosition.AtIndex(index);
		} else {
			return new InsertionPosition.AtEnd();
		}
	}
}
