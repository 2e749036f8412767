/*
 * Builds the editor field for a file configuration property as a plain text field that holds the
 * value as a string. The info text shows the description, example values and default value through
 * renderDescription, and the field is required unless the annotation marks it optional.
 */
package com.taldezo.iam.plugin.configeditor.rendering;

import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.configeditor.data.PropertyAdapter;
import com.taldezo.iam.plugin.configeditor.field.MedusaTextField;
import com.vaadin.v7.ui.Field;

/**
 * Controller for configuration properties of type {@link FileProperty}.
 */
public class VaadinFilePropertyRenderer extends VaadinPropertyRenderer<FileProperty, String> {

	/**
	 * Instantiates a Vaadin controller
	 */
	@SuppressWarnings("unused")
	public VaadinFilePropertyRenderer() {
		super();
	}

	@Override
	public Field<String> createField(PropertyAdapter<FileProperty> propertyAdapter) {
		FileProperty prop = propertyAdapter.getFieldAnnotation();
		MedusaTextField field = new MedusaTextField(propertyAdapter);

		field.setInfo(renderDescription(propertyAdapter.getDisplayName(), prop.description(), prop.exampleValues(),
										prop.defaultValue(), propertyAdapter.getRequiredLicenseTags(),
										propertyAdapter.getPropertyName()));
		// optional=false makes the field required.
		field.setRequired(!prop.optional());
		return field;
	}
}
