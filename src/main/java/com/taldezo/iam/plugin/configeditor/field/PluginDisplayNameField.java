/*
 * Builds a 360-pixel text field and attaches rules depending on the form item's configuration. For
 * the module tree root, the item's property is made read-only and no validator is added. For any
 * other configuration, a `DisplayNameValidator` checks the entered text against the dictionary and
 * against names reserved by `IamModuleConfigRoot`. Each change to a writable property refreshes
 * the application's trees.
 */
package com.taldezo.iam.plugin.configeditor.field;

import com.taldezo.iam.configeditor.shared.domain.IamModuleConfigRoot;
import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.taldezo.iam.plugin.configeditor.data.PluginConfigurationFormItem;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationDictionary;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.UI;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.Validator;
import com.vaadin.v7.ui.Field;
import com.vaadin.v7.ui.TextField;

import java.io.Serializable;

/**
 * Text field for the display name of a plugin configuration. The field is read-only
 * in case the plugin configuration represents the {@link IamModuleConfigRoot} tree root.
 */
public class PluginDisplayNameField {
	private final TextField field = new TextField();

	public PluginDisplayNameField(PluginConfigurationFormItem pcfItem, Object propertyId) {
		field.setCaption(null);
		field.setWidth(360, Sizeable.Unit.PIXELS);
		field.setDescription("A human-readable identifier to describe plugins.");
		MutablePluginConfiguration pc = pcfItem.getBean();
		if (IamModuleConfigRoot.isModuleTreeRoot(pc)) {
			pcfItem.getItemProperty(propertyId).setReadOnly(true);
		} else {
			// The validator holds the dictionary of the UI current at construction time.
			field.addValidator(new DisplayNameValidator(pc, getApplication().getConfigurationDictionary()));
		}
		field.setNullRepresentation("");
		// Together with the empty null representation, this turns cleared text into null, which
		// the validator checks separately.
		field.setNullSettingAllowed(true);
		field.addValueChangeListener((Serializable & Property.ValueChangeListener) event -> {
			// Tree refresh runs only when the property is writable, so the read-only root never
			// triggers it.
			if (!event.getProperty().isReadOnly()) {
				getApplication().updateTrees();
			}
		});
	}

	private ConfigEditorApplication getApplication() {
		return (ConfigEditorApplication) UI.getCurrent();
	}

	public Field<?> getField() {
		return field;
	}

	private record DisplayNameValidator(MutablePluginConfiguration pc,
										PluginConfigurationDictionary dict) implements Validator {

		@Override
		public void validate(Object value) throws InvalidValueException {
			// An empty value is accepted only if the dictionary lists no children for this
			// configuration.
			if (value == null) {
				if (dict.getChildren(pc).isEmpty()) {
					return;
				}
				throw new InvalidValueException("This configuration is a parent of another plugin."
												+ " An display name is required.");
			}
			if (value instanceof String) {
				// Text is trimmed before lookups, so " Foo " is checked as "Foo"; a match on this
				// configuration itself is allowed.
				String displayName = ((String) value).trim();

				MutablePluginConfiguration existingWithSameId = dict.getByDisplayName(displayName);
				if (existingWithSameId != null && !pc.equals(existingWithSameId)) {
					throw new InvalidValueException("The display name \"" + displayName
													+ "\" is already in use.");
				}
				// Names returned by `IamModuleConfigRoot.getByDisplayName` are reserved even when
				// no configuration uses them; values that are neither null nor a string pass
				// unchecked.
				if (IamModuleConfigRoot.getByDisplayName(displayName) != null) {
					throw new InvalidValueException("The display name \"" + displayName
													+ "\" is reserved and may not be used.");
				}
			}
		}
	}
}
