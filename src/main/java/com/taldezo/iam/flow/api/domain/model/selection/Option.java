/*
 * Names a selectable option, optionally marked as the one last chosen.
 */
package com.taldezo.iam.flow.api.domain.model.selection;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.Value;

@Value
@AllArgsConstructor
public class Option {

	public static final Option FALLBACK_OPTION = of("#FALLBACK");

	@NonNull
	private String name;
	/**
	 * Left out of equality, so of("x") and lastSelectedOptionOf("x") are equal and hash alike.
	 */
	@EqualsAndHashCode.Exclude
	boolean lastSelected;

	public static Option of(String name) {
		return new Option(name, false);
	}

	public static Option lastSelectedOptionOf(String name) {
		return new Option(name, true);
	}

	@Override
	public String toString() {
		return name;
	}

}
