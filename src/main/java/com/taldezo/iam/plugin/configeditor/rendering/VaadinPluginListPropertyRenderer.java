/*
 * Builds the editor field for a property holding a list of plugins, using a dedicated plugin-list
 * field. The info text gives only the display name, description, property name and license tags.
 */
package com.taldezo.iam.plugin.configeditor.rendering;

import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.configeditor.data.PropertyAdapter;
import com.taldezo.iam.plugin.configeditor.field.MedusaPluginListField;
import com.vaadin.v7.ui.Field;

/**
 * Controller for configuration properties of type {@link com.taldezo.iam.plugin.api.annotation.property.PluginListProperty}.
 */
public class VaadinPluginListPropertyRenderer extends VaadinPropertyRenderer<PluginListProperty, Object> {

	/**
	 * Instantiates a Vaadin controller
	 */
	@SuppressWarnings("unused")
	public VaadinPluginListPropertyRenderer() {
		super();
	}

	@Override
	public Field<Object> createField(PropertyAdapter<PluginListProperty> propertyAdapter) {
		PluginListProperty prop = propertyAdapter.getFieldAnnotation();
		MedusaPluginListField field = new MedusaPluginListField(propertyAdapter);

		// With six arguments and a null fourth one, only the String-default overload applies, and
		// it skips both the example list and the default line for nulls.
		field.setInfo(renderDescription(propertyAdapter.getDisplayName(), prop.description(),
										null, null,
										propertyAdapter.getRequiredLicenseTags(),
										propertyAdapter.getPropertyName()));

		// A property not marked optional becomes a required field.
		field.setRequired(!prop.optional());
		return field;
	}
}
