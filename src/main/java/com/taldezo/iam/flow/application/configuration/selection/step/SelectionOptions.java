/*
 * Holds the set of options offered by a selection step as step result data. It converts that set
 * to and from mapified values under a single options key, using OptionMapificationUtil for each
 * element. Lombok supplies the constructor taking the set, plus equals, hashCode and toString over
 * it.
 */
package com.taldezo.iam.flow.application.configuration.selection.step;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.flow.api.domain.model.selection.Option;
import com.taldezo.iam.flow.api.domain.model.step.StepResultDataCollection;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import java.util.Collection;
import java.util.Set;

import static com.taldezo.iam.base.domain.model.mapification.MapificationUtils.mapifyCollection;
import static com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder.mapifiedValues;

@EqualsAndHashCode
@ToString
@RequiredArgsConstructor
public final class SelectionOptions implements StepResultDataCollection<Option>, Mapifiable {

	private static final String OPTIONS_KEY = "options";

	@Getter
	private final Set<Option> options;

	@Override
	public Collection<Option> getElements() {
		// Returns the held set itself, the same instance that getOptions returns.
		return options;
	}

	@Override
	public MapifiedValues mapify() {
		// Each option is mapped through OptionMapificationUtil.mapify, so each element stores its
		// name and last-selected flag.
		return mapifiedValues()
				.putIfNotEmpty(OPTIONS_KEY, mapifyCollection(options, OptionMapificationUtil::mapify))
				.build();
	}

	public static SelectionOptions demapify(MapifiedValues values) {
		// Uses OptionMapificationUtil.demapify per element, the inverse of the mapping in mapify,
		// and reads the same options key.
		return new SelectionOptions(values.demapifySet(OPTIONS_KEY, OptionMapificationUtil::demapify));
	}
}
