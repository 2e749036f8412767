/*
 * Builds the editor field for a double configuration property as a plain text field, so the value
 * is edited as a string rather than a number. The annotation's description, example values and
 * default feed the HTML info text through the base renderer's renderDescription.
 */
package com.taldezo.iam.plugin.configeditor.rendering;

import com.taldezo.iam.plugin.api.annotation.property.DoubleProperty;
import com.taldezo.iam.plugin.configeditor.data.PropertyAdapter;
import com.taldezo.iam.plugin.configeditor.field.MedusaTextField;
import com.vaadin.v7.ui.Field;

/**
 * Controller for configuration properties of type {@link com.taldezo.iam.plugin.api.annotation.property.DoubleProperty}.
 * Handles double-annotated properties.
 */
public class VaadinDoublePropertyRenderer extends VaadinPropertyRenderer<DoubleProperty, String> {

	/**
	 * Instantiates a Vaadin controller
	 */
	@SuppressWarnings("unused")
	public VaadinDoublePropertyRenderer() {
		super();
	}

	@Override
	public Field<String> createField(PropertyAdapter<DoubleProperty> propertyAdapter) {
		DoubleProperty prop = propertyAdapter.getFieldAnnotation();
		MedusaTextField mtf = new MedusaTextField(propertyAdapter);
		// The declared types of exampleValues and defaultValue decide which renderDescription
		// overload formats them.
		mtf.setInfo(renderDescription(propertyAdapter.getDisplayName(), prop.description(),
									  prop.exampleValues(), prop.defaultValue(),
									  propertyAdapter.getRequiredLicenseTags(),
									  propertyAdapter.getPropertyName()));
		// Only a property not marked optional becomes a required field.
		mtf.setRequired(!prop.optional());
		return mtf;
	}
}
