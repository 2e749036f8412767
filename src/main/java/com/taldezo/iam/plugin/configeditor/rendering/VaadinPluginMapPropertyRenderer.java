/*
 * Builds the editor field for a property holding a map of plugins with a dedicated plugin-map
 * field. No examples or default are shown in its info text, and the optional flag decides whether
 * input is required.
 */
package com.taldezo.iam.plugin.configeditor.rendering;

import com.taldezo.iam.plugin.api.annotation.property.PluginMapProperty;
import com.taldezo.iam.plugin.configeditor.data.PropertyAdapter;
import com.taldezo.iam.plugin.configeditor.field.MedusaPluginMapField;
import com.vaadin.v7.ui.Field;

/**
 * Controller for configuration properties of type {@link com.taldezo.iam.plugin.api.annotation.property.PluginMapProperty}.
 */
public class VaadinPluginMapPropertyRenderer extends VaadinPropertyRenderer<PluginMapProperty, Object> {

	/**
	 * Instantiates a Vaadin controller
	 */
	@SuppressWarnings("unused")
	public VaadinPluginMapPropertyRenderer() {
		super();
	}

	@Override
	public Field<Object> createField(PropertyAdapter<PluginMapProperty> propertyAdapter) {
		PluginMapProperty prop = propertyAdapter.getFieldAnnotation();
		MedusaPluginMapField field = new MedusaPluginMapField(propertyAdapter);

		// Only the six-argument overload with a String default accepts a null there, and it leaves
		// out the example list and default line when both are null.
		field.setInfo(renderDescription(propertyAdapter.getDisplayName(), prop.description(),
										null, null,
										propertyAdapter.getRequiredLicenseTags(),
										propertyAdapter.getPropertyName()));

		// optional=false gives a required field.
		field.setRequired(!prop.optional());
		return field;
	}
}
