/*
 * Converts an Option to and from mapified values holding its name and last-selected flag; demapify
 * reads back the same two keys that mapify writes.
 */
package com.taldezo.iam.flow.application.configuration.selection.step;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.flow.api.domain.model.selection.Option;

public class OptionMapificationUtil {

	private static final String LAST_SELECTED_KEY = "lastSelected";

	private static final String NAME_KEY = "name";

	public static Option demapify(MapifiedValues values) {
		Boolean lastSelected = values.get(LAST_SELECTED_KEY);
		// The flag chooses which factory rebuilds the option, so a last-selected option keeps that
		// marker after a round trip through mapify and demapify.
		if (lastSelected) {
			return Option.lastSelectedOptionOf(values.get(NAME_KEY));
		} else {
			return Option.of(values.get(NAME_KEY));
		}
	}

	public static MapifiedValues mapify(Option option) {
		return MapifiedValuesBuilder.mapifiedValues()
				.put(NAME_KEY, option.getName())
				.put(LAST_SELECTED_KEY, option.isLastSelected())
				.build();
	}
}
