/*
 * Builds the Vaadin editing field for a string property from its StringProperty annotation. The
 * annotation's flags pick the kind of field, its texts fill the field's info, and its optional
 * flag decides whether input is required.
 */
package com.taldezo.iam.plugin.configeditor.rendering;

import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.configeditor.data.PropertyAdapter;
import com.taldezo.iam.plugin.configeditor.field.MedusaField;
import com.taldezo.iam.plugin.configeditor.field.MedusaPasswordField;
import com.taldezo.iam.plugin.configeditor.field.MedusaTextAreaField;
import com.taldezo.iam.plugin.configeditor.field.MedusaTextField;
import com.vaadin.v7.ui.Field;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Controller for configuration properties of type {@link StringProperty}.
 * Sensitive values are edited in a password field, multi-line text in a text area and all other
 * strings in a text field.
 */
public class VaadinStringPropertyRenderer extends VaadinPropertyRenderer<StringProperty, Object> {

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	@SuppressFBWarnings("POTENTIAL_XML_INJECTION")
	public Field<Object> createField(PropertyAdapter<StringProperty> propertyAdapter) {
		StringProperty prop = propertyAdapter.getFieldAnnotation();
		MedusaField field;
		// Sensitive is checked first, so a property that is both sensitive and multi-line still
		// gets a password field.
		if (prop.isSensitive()) {
			field = new MedusaPasswordField(propertyAdapter);
		} else if (prop.isMultiLineText()) {
			field = new MedusaTextAreaField(propertyAdapter);
		} else {
			field = new MedusaTextField(propertyAdapter);
		}

		// The info combines the display name, description, examples, default value, required
		// license tags and the technical property name.
		field.setInfo(renderDescription(propertyAdapter.getDisplayName(), prop.description(),
										prop.exampleValues(), prop.defaultValue(),
										propertyAdapter.getRequiredLicenseTags(),
										propertyAdapter.getPropertyName()));
		// A property is required exactly when its annotation does not mark it optional.
		field.setRequired(!prop.optional());
		return field;
	}
}
