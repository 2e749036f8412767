/*
 * Builds the editor field for a long configuration property as a text field that edits the value
 * as a string. The annotation's description, examples and default become the HTML info text via
 * renderDescription, and the optional flag sets whether input is required.
 */
package com.taldezo.iam.plugin.configeditor.rendering;

import com.taldezo.iam.plugin.api.annotation.property.LongProperty;
import com.taldezo.iam.plugin.configeditor.data.PropertyAdapter;
import com.taldezo.iam.plugin.configeditor.field.MedusaTextField;
import com.vaadin.v7.ui.Field;

/**
 * Controller for configuration properties of type {@link com.taldezo.iam.plugin.api.annotation.property.LongProperty}.
 * Handles long-annotated properties.
 */
public class VaadinLongPropertyRenderer extends VaadinPropertyRenderer<LongProperty, String> {

	/**
	 * Instantiates a Vaadin controller
	 */
	@SuppressWarnings("unused")
	public VaadinLongPropertyRenderer() {
		super();
	}

	@Override
	public Field<String> createField(PropertyAdapter<LongProperty> propertyAdapter) {
		LongProperty prop = propertyAdapter.getFieldAnnotation();
		MedusaTextField mtf = new MedusaTextField(propertyAdapter);

		// The example and default argument types pick which renderDescription overload converts
		// them to strings.
		mtf.setInfo(renderDescription(propertyAdapter.getDisplayName(), prop.description(),
									  prop.exampleValues(), prop.defaultValue(),
									  propertyAdapter.getRequiredLicenseTags(),
									  propertyAdapter.getPropertyName()));
		// Required unless the annotation says optional.
		mtf.setRequired(!prop.optional());
		return mtf;
	}
}
