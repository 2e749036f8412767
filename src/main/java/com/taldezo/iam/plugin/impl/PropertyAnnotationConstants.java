/*
 * Holds two fixed lists for reflection checks: the thirteen annotation types that mark a field as
 * a plugin property, and the four parameter types of a configuration validator method. Both are
 * built with List.of, so they are unmodifiable, contain no nulls and keep the order written here.
 */
package com.taldezo.iam.plugin.impl;

import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.DoubleProperty;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.LongProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginMapProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexListProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;

import java.lang.annotation.Annotation;
import java.util.List;

/**
 * The property annotations, and the parameters of a configuration validator method.
 */
public final class PropertyAnnotationConstants {

	/**
	 * Only these types are listed; GroupProperty, which also sits on property fields, is not among
	 * them, so a field carrying only that annotation does not match a check against this list.
	 */
	public static final List<Class<? extends Annotation>> PROPERTY_ANNOTATIONS = List.of(
			StringProperty.class,
			BooleanProperty.class,
			IntegerProperty.class,
			LongProperty.class,
			DoubleProperty.class,
			EnumProperty.class,
			FileProperty.class,
			RegexProperty.class,
			RegexListProperty.class,
			StringListProperty.class,
			PluginProperty.class,
			PluginListProperty.class,
			PluginMapProperty.class);

	/**
	 * An unmodifiable list of types; calling add or remove on it throws
	 * UnsupportedOperationException.
	 */
	public static final List<Class<?>> VALIDATOR_METHOD_PARAMETERS = List.of(
			PluginConfiguration.class,
			ConfigurationEnvironment.class,
			ConfigurationContext.class,
			Environment.class);

	private PropertyAnnotationConstants() {
	}
}
