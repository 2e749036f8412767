/*
 * Builds a 360-pixel text field for a configuration's technical ID, with a validator built at
 * construction from the form item's bean and the current application's dictionary. The validator
 * checks the text against `Plugin.UUID_VALIDATION_PATTERN` and then rejects an ID that another
 * configuration already uses.
 */
package com.taldezo.iam.plugin.configeditor.field;

import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.taldezo.iam.plugin.configeditor.data.PluginConfigurationFormItem;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.domain.model.Plugin;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationDictionary;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.UI;
import com.vaadin.v7.data.Validator;
import com.vaadin.v7.ui.Field;
import com.vaadin.v7.ui.TextField;

public final class PluginIdentifierField {
	private final TextField field = new TextField();

	public PluginIdentifierField(PluginConfigurationFormItem pcfItem) {
		field.setWidth(360, Sizeable.Unit.PIXELS);
		field.setCaption(null);
		field.setDescription("A unique technical identifier used to reference plugins within the configuration and in the CLI.");
		field.addValidator(
						   new IdentifierValidator(pcfItem.getBean(),
												   getConfigurationDictionary()));
	}

	private PluginConfigurationDictionary getConfigurationDictionary() {
		return ((ConfigEditorApplication) UI.getCurrent()).getConfigurationDictionary();
	}

	public Field<?> getField() {
		return field;
	}

	private record IdentifierValidator(MutablePluginConfiguration pc,
									   PluginConfigurationDictionary dict) implements Validator {
		@Override
		public void validate(Object value) throws InvalidValueException {
			// Values that are not strings, including null, pass without checks.
			if (value instanceof String) {
				String uuid = ((String) value).trim();

				// The pattern is applied to the raw text, so surrounding spaces count against it,
				// while the uniqueness lookup below uses the trimmed text.
				boolean isPatternMatch = Plugin.UUID_VALIDATION_PATTERN.matcher(value.toString()).matches();
				if (!isPatternMatch) {
					// The message lists allowed characters and a 500-character limit; the pattern
					// itself decides what actually matches.
					throw new InvalidValueException("The ID \"" + value
													+ "\" contains unsupported characters or is too long."
													+ " Allowed characters include letters (a-z, A-Z), numbers (0-9),"
													+
													" hyphens (-), underscores (_), and dots (.)."
													+ " Maximum length: 500"
													+ " characters."
													+ " On activation the ID is reset to the last valid ID.");
				}

				MutablePluginConfiguration existingWithSameUuid = dict.getByUuid(uuid);
				// An ID found on this same configuration is accepted, so re-validating an
				// unchanged ID passes.
				if (existingWithSameUuid != null && !pc.equals(existingWithSameUuid)) {
					throw new InvalidValueException("The ID \"" + uuid
													+ "\" is already in use.");
				}
			}
		}
	}
}
