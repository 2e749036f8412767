/*
 * Builds the editor field for an integer configuration property as a text field, so input is kept
 * as a string. The annotation's description, examples and default feed the HTML info text, and its
 * optional flag decides whether the field is required.
 */
package com.taldezo.iam.plugin.configeditor.rendering;

import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.configeditor.data.PropertyAdapter;
import com.taldezo.iam.plugin.configeditor.field.MedusaTextField;
import com.vaadin.v7.ui.Field;

/**
 * Controller for configuration properties of type {@link com.taldezo.iam.plugin.api.annotation.property.IntegerProperty}.
 * Handles integer-annotated properties.
 */
public class VaadinIntegerPropertyRenderer extends VaadinPropertyRenderer<IntegerProperty, String> {

	/**
	 * Instantiates a Vaadin controller
	 */
	@SuppressWarnings("unused")
	public VaadinIntegerPropertyRenderer() {
		super();
	}

	@Override
	public Field<String> createField(PropertyAdapter<IntegerProperty> propertyAdapter) {
		IntegerProperty prop = propertyAdapter.getFieldAnnotation();
		MedusaTextField mif = new MedusaTextField(propertyAdapter);

		// The Java types of the annotation's example and default values select the
		// renderDescription overload that turns them into text.
		mif.setInfo(renderDescription(propertyAdapter.getDisplayName(), prop.description(),
									  prop.exampleValues(), prop.defaultValue(),
									  propertyAdapter.getRequiredLicenseTags(),
									  propertyAdapter.getPropertyName()));
		// A property marked optional yields a field that may stay empty.
		mif.setRequired(!prop.optional());
		return mif;
	}
}
