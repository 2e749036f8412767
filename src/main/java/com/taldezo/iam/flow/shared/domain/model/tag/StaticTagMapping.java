/*
 * Maps string values to tags through a configured lookup map and returns the set of tags found for
 * a list of values.
 */
package com.taldezo.iam.flow.shared.domain.model.tag;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;
import com.taldezo.iam.flow.shared.api.domain.model.tag.TagMapping;
import com.taldezo.iam.flow.shared.application.configuration.tag.StaticTagMappingConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;

/**
 * This {@link TagMapping} mapping has values mapped to {@link Tag tags} in configuration.
 */
@LogicForConfig(StaticTagMappingConfig.class)
public final class StaticTagMapping implements TagMapping {

	private final Provider<Map<String, Tag>> valueToTagMappings;

	@Inject
	public StaticTagMapping(@NonNull final Provider<Map<String, Tag>> valueToTagMappings) {
		this.valueToTagMappings = valueToTagMappings;
	}

	@Override
	public Set<Tag> getTags(final List<String> values) {
		// Values with no entry in the map are dropped and duplicate tags collapse in the set, so
		// [a, b, a] with only a mapped gives one tag. The map provider is asked again for each
		// value, and an empty list gives an empty set.
		return values.stream()
				.map(value -> Optional.ofNullable(valueToTagMappings.get().get(value)))
				.filter(Optional::isPresent).map(Optional::get)
				.collect(Collectors.toSet());
	}
}
