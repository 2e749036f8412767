/*
 * Builds the editor field for an enum configuration property as a selection field offering every
 * constant of the property's Java type. Its info text shows the translated display value of the
 * adapter's default rather than the raw constant name.
 */
package com.taldezo.iam.plugin.configeditor.rendering;

import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.configeditor.data.PropertyAdapter;
import com.taldezo.iam.plugin.configeditor.field.MedusaEnumField;
import com.taldezo.iam.plugin.framework.domain.model.property.EnumPropertyTranslator;
import com.vaadin.v7.ui.Field;

/**
 * Controller for configuration properties of type {@link com.taldezo.iam.plugin.api.annotation.property.EnumProperty}.
 * Handles enum-annotated properties.
 */
public class VaadinEnumPropertyRenderer extends VaadinPropertyRenderer<EnumProperty, Object> {

	/**
	 * Instantiates a Vaadin controller
	 */
	@SuppressWarnings("unused")
	public VaadinEnumPropertyRenderer() {
		super();
	}

	@Override
	public Field<Object> createField(PropertyAdapter<EnumProperty> adapter) {
		EnumProperty prop = adapter.getFieldAnnotation();
		MedusaEnumField field = new MedusaEnumField(adapter, false);

		// The adapter's default comes as an Optional and is cast to Enum, becoming null when
		// absent.
		Enum<?> enumDefault = adapter.getDefaultValue().map(e -> (Enum<?>)e).orElse(null);
		// A missing default becomes the empty string, which renderDescription treats like null, so
		// the default line is left out.
		String defaultDisplayName = enumDefault != null ? EnumPropertyTranslator.getDisplayValue(enumDefault) : "";

		field.setInfo(renderDescription(adapter.getDisplayName(), prop.description(), null, defaultDisplayName,
										adapter.getRequiredLicenseTags(), adapter.getPropertyName()));
		field.setRequired(!prop.optional());
		// The options are the constants of the configured field type, in declaration order.
		field.fillEnums((Enum[]) adapter.getConfigFieldType().getEnumConstants());
		return field;
	}
}
