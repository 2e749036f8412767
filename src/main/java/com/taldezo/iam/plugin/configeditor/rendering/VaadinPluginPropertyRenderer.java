/*
 * Builds the editor field for a property referencing one plugin and fills its inner selector with
 * the plugins that may be chosen. After the info text is set, exactly one of three initialisations
 * runs: global-reference selection if the annotation declares a global reference, default-plugin
 * selection if defaultValue names a class other than Object, otherwise plain selection.
 */
package com.taldezo.iam.plugin.configeditor.rendering;

import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.configeditor.data.PropertyAdapter;
import com.taldezo.iam.plugin.configeditor.field.MedusaPluginField;
import com.vaadin.v7.ui.Field;

/**
 * Controller for configuration properties of type {@link com.taldezo.iam.plugin.api.annotation.property.PluginProperty}.
 */
public class VaadinPluginPropertyRenderer extends VaadinPropertyRenderer<PluginProperty, Object> {

	/**
	 * Instantiates a Vaadin controller
	 */
	@SuppressWarnings("unused")
	public VaadinPluginPropertyRenderer() {
		super();
	}

	@Override
	public Field<Object> createField(PropertyAdapter<PluginProperty> propertyAdapter) {
		PluginProperty prop = propertyAdapter.getFieldAnnotation();
		MedusaPluginField mpf = new MedusaPluginField(propertyAdapter);

		// The five-argument overload takes the default as a Class and shows the plugin's display
		// name, unless it is Object, which marks no default.
		mpf.setInfo(renderDescription(propertyAdapter.getDisplayName(), prop.description(), prop.defaultValue(),
									  propertyAdapter.getRequiredLicenseTags(), propertyAdapter.getPropertyName()));
		mpf.setRequired(!prop.optional());

		try {
			// This check comes first, so a global reference wins even when a default plugin class
			// is also declared.
			if (isGlobalReference(propertyAdapter)) { // special plugin selection for global plugin reference
				mpf.getInnerField()
						.initSelectablePluginsWithGlobalPluginReference(propertyAdapter.getPluginConfiguration(),
																		propertyAdapter.getConfigFieldType(),
																		propertyAdapter.getConfigurationEnvironment());
			}
			else if (prop.defaultValue() != Object.class) {
				// use default plugin selection driven by the defaultValue() in the annotation
				mpf.getInnerField()
						.initSelectablePluginsWithDefaultPlugin(propertyAdapter.getPluginConfiguration(),
																propertyAdapter.getConfigFieldType(),
																prop.defaultValue(),
																propertyAdapter.getConfigurationEnvironment());
			}
			else { // default situation
				mpf.getInnerField()
						.initSelectablePlugins(propertyAdapter.getPluginConfiguration(), propertyAdapter.getConfigFieldType(),
											   propertyAdapter.getConfigurationEnvironment());
			}
		} catch (InitializeException e) {
			// The checked InitializeException is wrapped because createField declares no checked
			// exceptions.
			throw new IllegalStateException(e);
		}

		return mpf;
	}

	/**
	 * Reads the PluginProperty annotation from the adapter and asks PluginPropertyValueReader
	 * whether it declares a global reference.
	 */
	private boolean isGlobalReference(PropertyAdapter<PluginProperty> propertyAdapter) {
		return PluginPropertyValueReader.hasGlobalReference(propertyAdapter.getAnnotation(PluginProperty.class));
	}
}
