/*
 * Builds the editor field for a list-of-strings property. When the annotation lists allowed values
 * the user picks from them in an enum-list field; otherwise a free-text string-list field is used.
 * Both share one info text built by createInfo, which formats the default array and passes the
 * description, example elements and license tags to renderDescription.
 */
package com.taldezo.iam.plugin.configeditor.rendering;

import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.configeditor.data.PropertyAdapter;
import com.taldezo.iam.plugin.configeditor.field.MedusaEnumListField;
import com.taldezo.iam.plugin.configeditor.field.MedusaField;
import com.taldezo.iam.plugin.configeditor.field.MedusaStringListField;
import com.google.common.annotations.VisibleForTesting;
import com.vaadin.v7.ui.Field;

import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Controller for rendering configuration properties of type {@link StringListProperty}.
 *
 * If allowed values are specified, an enum list field with those values will be created.
 * Otherwise, the property allows to specify a free-text value.
 */
public class VaadinStringListPropertyRenderer extends VaadinPropertyRenderer<StringListProperty, Object> {

	@Override
	public Field<Object> createField(PropertyAdapter<StringListProperty> propertyAdapter) {
		StringListProperty prop = propertyAdapter.getFieldAnnotation();

		MedusaField<StringListProperty, Object> field;
		String[] allowedValues = prop.allowedValues();
		// ArrayUtils.isEmpty is true for both null and zero-length arrays, so either leads to the
		// free-text field.
		if (!ArrayUtils.isEmpty(allowedValues)) {
			field = new MedusaEnumListField(propertyAdapter, allowedValues);
		}
		else {
			field = new MedusaStringListField(propertyAdapter);
		}
		// Both branches get the same info text and required flag.
		field.setInfo(createInfo(propertyAdapter));
		field.setRequired(!prop.optional());
		return field;
	}

	@VisibleForTesting
	String createInfo(PropertyAdapter<StringListProperty> propertyAdapter) {
		// A null adapter fails here with NullPointerException before any annotation is read.
		Objects.requireNonNull(propertyAdapter);
		StringListProperty property = propertyAdapter.getFieldAnnotation();
		String defaultValue = null;
		if (property.defaultValue().length > 0) {
			// A default such as {"x","y"} renders as [x, y], while an empty default array keeps it
			// null and leaves the default line out.
			defaultValue = Arrays.toString(property.defaultValue());
		}
		return renderDescription(propertyAdapter.getDisplayName(), property.description(),
								 property.exampleElements(), defaultValue,
								 propertyAdapter.getRequiredLicenseTags(),
								 propertyAdapter.getPropertyName());
	}
}
