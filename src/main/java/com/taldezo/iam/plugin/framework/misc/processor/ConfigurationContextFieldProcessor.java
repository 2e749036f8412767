/*
 * Injects the ConfigurationContext in use into plugin fields marked with
 * ConfigurationContextField, instead of reading any value from the plugin configuration.
 * applyConfiguration only checks its arguments and the annotation before assigning the context.
 * checkAnnotationConstraints restricts such fields to exactly the type ConfigurationContext.
 */
package com.taldezo.iam.plugin.framework.misc.processor;

import com.taldezo.iam.plugin.api.annotation.config.ConfigurationContextField;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.framework.misc.exception.PropertyConfigurationApplicationException;

import jakarta.annotation.Nullable;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Objects;

/**
 * Field processor for fields annotated with {@link ConfigurationContextField @ConfigurationContextField}.
 */
public final class ConfigurationContextFieldProcessor extends FieldProcessor {

	@Override
	public void applyConfiguration(Object plugin, Field field, PluginConfiguration pluginConfiguration, ConfigurationEnvironment env,
			ConfigurationContext context) throws ConfigurationException {
		Objects.requireNonNull(field, "field null");
		Objects.requireNonNull(pluginConfiguration, "pluginConfiguration null");
		Objects.requireNonNull(context, "context null");

		// The annotation carries no settings that are read here; fetching it serves only to reject
		// a field this processor cannot handle.
		ConfigurationContextField annotation = getAnnotation(field);
		Objects.requireNonNull(annotation,
			"Wrong usage of API: call isCapableOfHandling(field) first to ensure there is an annotation that can be handled by this property processor");

		// The plugin configuration and environment are used only to build the error when the
		// assignment fails, for example on a field that is not accessible or whose type cannot
		// hold the context.
		try {
			field.set(plugin, context);
		} catch ( IllegalArgumentException | IllegalAccessException e ) {
			throw new PropertyConfigurationApplicationException(field.getName(), pluginConfiguration, env, context, e);
		}
	}

	@Override
	public ConfigurationContextField getAnnotation(Field field) {
		return field.getAnnotation(ConfigurationContextField.class);
	}

	@Override
	public boolean isCapableOfHandling(Class<? extends Annotation> propertyAnnotation) {
		return propertyAnnotation.equals(ConfigurationContextField.class);
	}

	/**
	 * Checks that the given field has a valid annotation: being of type {@link ConfigurationContext}.
	 *
	 * @param field                  the field to inspect
	 * @param fieldsOfSamePluginType ignored parameter
	 * @return error message or {@code null}
	 */
	@Nullable
	@Override
	public String checkAnnotationConstraints(Field field, Collection<Field> fieldsOfSamePluginType) {
		// equals demands the exact type, so a field declared as Object is rejected even though the
		// context could be assigned to it.
		if ( !field.getType().equals(ConfigurationContext.class) ) {
			return "@ConfigurationContextProperty annotations are for ConfigurationContexts. Is not possible at a field of type: " + field.getType();
		}
		// null signals that the field declaration is usable.
		return null;
	}

}
