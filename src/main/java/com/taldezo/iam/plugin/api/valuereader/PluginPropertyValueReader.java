/*
 * Resolves which plugin configuration a plugin property stands for, trying three sources in turn:
 * the configured child, then the global plugin the annotation names, then a synthetic
 * configuration of the annotation's default plugin class. The annotation is read from the
 * property's field through ValueReaderSupport. A property whose field cannot be found therefore
 * gets only its configured value. The static field checks tell whether a property may be left
 * without a plugin. The type check runs the full resolution before it tests the plugin class.
 */
package com.taldezo.iam.plugin.api.valuereader;

import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;

import java.lang.reflect.Field;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the values of {@link PluginProperty} properties: plugin configurations.
 */
public final class PluginPropertyValueReader {

	private PluginPropertyValueReader() {
	}

	public static PluginProperty annotationStatic(Field field) {
		return field.getAnnotation(PluginProperty.class);
	}

	public static boolean hasDefaultValueOnAnnotation(PluginProperty annotation) {
		// Object.class counts as no default plugin; any other class counts as a default.
		return !Object.class.equals(annotation.defaultValue());
	}

	public static boolean hasGlobalReference(PluginProperty annotation) {
		// A null, empty or whitespace-only reference counts as no global reference.
		return StringUtils.isNotBlank(annotation.globalPluginReference());
	}

	/**
	 * Whether the field is a plugin property that may be left unconfigured.
	 */
	public static boolean isOptional(Field field) {
		PluginProperty annotation = annotationStatic(field);
		// A field without the annotation is never optional.
		return annotation != null && annotation.optional();
	}

	/**
	 * Whether the field may stay without a plugin: it is optional and has no default plugin.
	 */
	public static boolean canHaveNullValue(Field field) {
		PluginProperty annotation = annotationStatic(field);
		// Example: an optional property whose defaultValue is Object.class gives true. An optional
		// property with a real default plugin class gives false, because the default fills the
		// gap.
		return annotation != null && annotation.optional() && !hasDefaultValueOnAnnotation(annotation);
	}

	/**
	 * The configured plugin or, if none is configured and the property refers to a global plugin,
	 * the global plugin (or its default); null if there is none.
	 */
	public static PluginConfiguration childPluginConfigurationOrGlobalConfiguration(PluginConfiguration config, ConfigurationEnvironment env,
			ConfigurationContext context, String propertyName, PluginProperty annotation) throws PropertyTypeMismatchException {
		PluginConfiguration child = config.getPluginPropertyConfigurationValue(propertyName, env, context);
		// The global plugin is consulted only when nothing is configured for the property, so an
		// explicitly configured child always takes precedence over the global reference.
		if (child == null && annotation != null && hasGlobalReference(annotation)) {
			child = config.getGlobalPluginOrDefault(annotation.globalPluginReference(), env);
		}
		return child;
	}

	/**
	 * The configured plugin, else the global plugin the property refers to, else a configuration of
	 * the default plugin of the property; null if there is none.
	 */
	public static PluginConfiguration effectivePluginPropertyValue(PluginConfiguration config, String propertyName,
			ConfigurationEnvironment env, ConfigurationContext context) throws PropertyTypeMismatchException {
		PluginProperty annotation = ValueReaderSupport.annotation(config, propertyName, PluginProperty.class);
		// The annotation may be null here, in which case only the configured value can be
		// returned.
		PluginConfiguration child = childPluginConfigurationOrGlobalConfiguration(config, env, context, propertyName, annotation);
		// The default plugin is the last fallback. It applies only when neither a configured nor a
		// global plugin was found.
		if (child == null && annotation != null && hasDefaultValueOnAnnotation(annotation)) {
			// Built from the annotation's default plugin class rather than read from the
			// configuration.
			child = config.createSyntheticPlugin(annotation.defaultValue());
		}
		return child;
	}

	/**
	 * Checks that the effective plugin of the property (if any) is of the given type.
	 *
	 * @throws PropertyConstraintViolationException with the message if it is not, or if its class cannot be loaded
	 */
	public static void assurePluginTypeInProperty(Class<?> type, String message, PluginConfiguration config, ConfigurationEnvironment env,
			ConfigurationContext context, String propertyName) throws PropertyTypeMismatchException, PropertyConstraintViolationException {
		PluginConfiguration child = effectivePluginPropertyValue(config, propertyName, env, context);
		// No effective plugin means there is nothing to check, so a property without a plugin
		// passes.
		if (child == null) {
			return;
		}
		try {
			// The test is assignability from the plugin class, so subclasses and implementations
			// of the type pass.
			if (!type.isAssignableFrom(child.getPluginClass())) {
				throw new PropertyConstraintViolationException(propertyName, config, env, context, message);
			}
		} catch (InitializeException e) {
			throw new PropertyConstraintViolationException(propertyName, config, env, context,
					"Cannot load the plugin class \"" + child.getPluginClassName() + "\": " + e.getMessage(), e);
		}
	}
}
