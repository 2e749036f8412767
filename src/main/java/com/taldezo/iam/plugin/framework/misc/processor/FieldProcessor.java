package com.taldezo.iam.plugin.framework.misc.processor;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.InitializeException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Objects;

/**
 * This helper class processes all the annotations from all the plugins.
 * One field processor may be implemented for each property annotation type (like {@link StringProperty}), but
 * for user friendliness often there is one field processor per field type (like String) and the annotation type is
 * given in the {@link #isCapableOfHandling(Class)} method.
 * A field processor includes code that interacts with the {@link PluginConfiguration}, for example reading String
 * values for a String field.
 */
public abstract class FieldProcessor {

	/**
	 * Decides given a field if this processor will process its configuration.
	 *
	 * @param field Not null.
	 * @return true if it will process this field
	 */
	public boolean isCapableOfHandling(Field field) {
		// A field counts as handled when getAnnotation returns non-null for it.
		Objects.requireNonNull(field, "field null");
		// Reading annotations can throw at runtime, e.g. TypeNotPresentException when an
		// annotation element references a class that cannot be loaded. Any RuntimeException is
		// turned into an IllegalStateException naming the field and its declaring class, so the
		// faulty plugin field can be located.
		try {
			//noinspection ConstantConditions
			return getAnnotation(field) != null;
		} catch (RuntimeException e) {
			throw new IllegalStateException(String.format("An exception occurred while processing the annotation(s) of "
				+ "the field '%s' of '%s'. It is very likely that this field has an annotation that references a type "
				+ "that could not be found.", field.getName(), field.getDeclaringClass().getName()));
		}
	}

	/**
	 * Decides given a property annotation if this processor will process its configuration.
	 *
	 * @param propertyAnnotation a property annotation class
	 * @return true if it will process this field
	 */
	public abstract boolean isCapableOfHandling(Class<? extends Annotation> propertyAnnotation);

	/**
	 * Reads a configuration given a {@link PluginConfiguration} and applies it into the field within the plugin
	 * instance.
	 *
	 * @param plugin The instance of the plugin.
	 * @param field            Not null.
	 * @param pluginConfiguration Not null.
	 * @param env              Not null.
	 * @param context          Not null.
	 * @throws InitializeException due to failing configuration.
	 */
	public abstract void applyConfiguration(Object plugin, Field field, PluginConfiguration pluginConfiguration,
			  ConfigurationEnvironment env, ConfigurationContext context) throws InitializeException;

	/**
	 * This method checks if the annotation is correct given the field and plugin to which it should be applied.<br>
	 * This method currently looks at the following constraints:
	 * <li>at least valid combinations of supported annotations</li>
	 * <li>at least the field type and annotation makes sense and are combinable</li>
	 *
	 * @param field    Not null.
	 * @param fieldsOfSamePlugin This is to be used to resolve the constraint "mandatoryUnless" given a property
	 *                 name for which this constraint is active. Not null.
	 * @return null if the annotation is correct else an error message
	 */
	public abstract String checkAnnotationConstraints(Field field, Collection<Field> fieldsOfSamePlugin);

	/**
	 * Returns the annotation that is used within the processor.
	 *
	 * @param field A field in a plugin class. The field may or may not be annotated with the annotation
	 * @return the annotation or null if the field is not annotated with the annotation
	 */
	public abstract Annotation getAnnotation(Field field);
}
