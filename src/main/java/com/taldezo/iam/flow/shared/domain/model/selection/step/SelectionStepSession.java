/*
 * Keeps the options a selection step offers and converts them to and from MapifiedValues for
 * storage. setOptions replaces the whole set. mapify writes each option as a small map of its name
 * and last-selected flag, collected in a list under the options key. demapify reads that list back
 * and rebuilds each option with lastSelectedOptionOf or Option.of, depending on the flag.
 */
package com.taldezo.iam.flow.shared.domain.model.selection.step;

import static com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder.mapifiedValues;
import static com.taldezo.iam.flow.api.domain.model.selection.Option.lastSelectedOptionOf;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.flow.api.domain.model.selection.Option;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@AllArgsConstructor(access = AccessLevel.PRIVATE, onConstructor_ = { @SuppressFBWarnings(
	justification = "generated code") })
@NoArgsConstructor(onConstructor_ = { @SuppressFBWarnings(
	justification = "generated code") })
@Getter(onMethod_ = { @SuppressFBWarnings(
	justification = "generated code") })
public final class SelectionStepSession implements StepSession {
	private static final String SELECTABLE_OPTIONS_KEY = "options";
	private static final String OPTION_NAME_KEY = "name";
	private static final String OPTION_LAST_SELECTED_KEY = "lastSelected";

	// Starts empty, so a session made with the no-argument constructor can be mapified before any
	// options are set.
	private Set<Option> selectableOptions = Collections.emptySet();

	public void setOptions(
		Collection<Option> options) {
		// Set.copyOf gives an unmodifiable copy and drops duplicates. It throws
		// NullPointerException for a null collection or a null element.
		this.selectableOptions = Set.copyOf(options);
	}

	public MapifiedValues mapify() {
		return mapifiedValues()
			.putIfNotEmpty(SELECTABLE_OPTIONS_KEY,
						   selectableOptions.stream()
											.map(SelectionStepSession::mapifyOption)
											.toList()).build();
	}

	public static SelectionStepSession demapify(MapifiedValues values) {
		final Set<Option> options =
			values.demapifySet(SELECTABLE_OPTIONS_KEY, SelectionStepSession::demapifyOption);
		return new SelectionStepSession(options);
	}

	private static MapifiedValues mapifyOption(Option option) {
		return mapifiedValues()
			.put(OPTION_NAME_KEY, option.getName())
			.put(OPTION_LAST_SELECTED_KEY, option.isLastSelected())
			.build();
	}

	private static Option demapifyOption(MapifiedValues values) {
		// The Boolean cast is unboxed, so a map without the lastSelected key throws
		// NullPointerException; maps written by mapifyOption always carry both keys.
		if ((Boolean)values.get(OPTION_LAST_SELECTED_KEY)) {
			return lastSelectedOptionOf((String) values.get(OPTION_NAME_KEY));
		}
		else {
			return Option.of((String) values.get(OPTION_NAME_KEY));
		}
	}

}
