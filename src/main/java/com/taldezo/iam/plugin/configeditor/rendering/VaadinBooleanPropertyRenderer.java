/*
 * Builds the editor field for a boolean configuration property as a checkbox bound to the property
 * adapter. Its info text comes from the base renderer's renderDescription, and the field is
 * required exactly when the annotation is not marked optional.
 */
package com.taldezo.iam.plugin.configeditor.rendering;

import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.configeditor.data.PropertyAdapter;
import com.taldezo.iam.plugin.configeditor.field.MedusaCheckBoxField;
import com.vaadin.v7.ui.Field;

/**
 * Controller for configuration properties of type {@link com.taldezo.iam.plugin.api.annotation.property.BooleanProperty}.
 * Handles boolean-annotated properties.
 */
public class VaadinBooleanPropertyRenderer extends VaadinPropertyRenderer<BooleanProperty, Boolean> {

	/**
	 * Instantiates a Vaadin controller
	 */
	@SuppressWarnings("unused")
	public VaadinBooleanPropertyRenderer() {
		super();
	}

	@Override
	public Field<Boolean> createField(PropertyAdapter<BooleanProperty> propertyAdapter) {
		BooleanProperty prop = propertyAdapter.getFieldAnnotation();
		MedusaCheckBoxField field = new MedusaCheckBoxField(propertyAdapter);
		// Boolean properties carry no example values, so null stands in their place and the info
		// text gets no example list.
		field.setInfo(renderDescription(propertyAdapter.getDisplayName(), prop.description(), null,
										prop.defaultValue(),
										propertyAdapter.getRequiredLicenseTags(),
										propertyAdapter.getPropertyName()));
		// The required flag is the inverse of optional, so optional=false gives setRequired(true).
		field.setRequired(!prop.optional());
		return field;
	}
}
