/*
 * Remembers, per configuration environment, which validation type was picked in the combo box and
 * puts that choice back when the environment selection changes. As a listener on an
 * EnvironmentSelection it sets the combo box value. An environment with no saved choice falls back
 * to an initial type derived from the constructor argument. The toolbar records each combo box
 * change through saveCurrentValidationSelection.
 */
package com.taldezo.iam.plugin.configeditor.ui.components;

import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.configeditor.data.EnvironmentSelection;
import com.taldezo.iam.plugin.configeditor.data.EnvironmentSelectionChangeListener;
import com.taldezo.iam.plugin.configeditor.util.ValidationType;
import com.vaadin.v7.ui.ComboBox;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

import java.util.HashMap;
import java.util.Map;

@EqualsAndHashCode
@RequiredArgsConstructor
public class ValidationSelectionUpdater implements EnvironmentSelectionChangeListener {

	private final ComboBox validationEnvironment;

	private final ConfigurationEnvironment instanceEnvironment;

	private final ValidationType initialType;

	/**
	 * One entry per environment; a later save for the same environment overwrites the earlier one.
	 */
	private final Map<ConfigurationEnvironment, ValidationType> previousSelection = new HashMap<>();

	@Override
	public void environmentSelectionChanged(EnvironmentSelection selection) {
		validationEnvironment.setValue(getPreviouslySelected(selection.getSelectedEnvironment()));
	}

	public void saveCurrentValidationSelection(ComboBox validationEnv, ConfigurationEnvironment environment) {
		previousSelection.put(environment, (ValidationType) validationEnv.getValue());
	}

	private ValidationType getPreviouslySelected(ConfigurationEnvironment environment) {
		// getOrDefault evaluates the fallback even when a saved value exists, so the environment
		// must be non-null for the equals call below. Example: with initial type STRICT, an
		// unsaved environment other than the instance environment yields DEFAULT.
		return previousSelection.getOrDefault(environment, getInitialTyp(environment));
	}

	/*
	 * Strict validation is only kept as initial type for the instance environment;
	 * any other environment falls back to ValidationType.DEFAULT.
	 */
	private ValidationType getInitialTyp(ConfigurationEnvironment environment) {
		if (ValidationType.STRICT.equals(initialType) && !environment.equals(instanceEnvironment)) {
			return ValidationType.DEFAULT;
		} else {
			return initialType;
		}
	}
}
