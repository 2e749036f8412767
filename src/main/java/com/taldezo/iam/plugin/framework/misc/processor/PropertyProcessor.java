/*
 * Base class for processors that each handle one kind of annotated plugin property field. It
 * declares the hooks a subclass supplies: reading annotation attributes and defaults, converting
 * values between configuration and model form, and validating and setting values. It also supplies
 * two groups of shared checks. Declaration-time checks compare a field's annotations with the
 * other fields of the same plugin and return an error message. Configuration-time checks inspect a
 * PluginConfiguration for a given environment and context and throw
 * PropertyConstraintViolationException. Cross-field checks resolve each referenced field's own
 * processor through FieldProcessors.
 */
package com.taldezo.iam.plugin.framework.misc.processor;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.ConfigurationVariable;
import com.taldezo.iam.plugin.api.config.LogTypes;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.property.PropertyConfiguration;
import com.taldezo.iam.plugin.api.util.PropertyAnnotationException;
import com.taldezo.iam.plugin.api.util.PropertyDisplayNameReader;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.ValidationEnvironment;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import jakarta.annotation.Nullable;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class PropertyProcessor<VALUE> extends FieldProcessor {

	private static final ELogger LOG = ELoggerFactory.getLogger(PropertyProcessor.class);

	/**
	 * Process-wide cache shared by every subclass and thread: each distinct regex string is
	 * compiled once and the Pattern is reused. No size limit or expiry is set, so entries stay for
	 * the life of the class.
	 */
	private static final LoadingCache<String, Pattern> PATTERNS = CacheBuilder.newBuilder().build(new CacheLoader<>() {
		@Override
		public Pattern load(final String regexp) {
			return Pattern.compile(regexp);
		}
	});

	/**
	 * Messages returned by checkAllConstraintsForMandatoryUnlessAndNotCombinableWithAnnotation; a
	 * caller gets at most one of them per field, for the first rule found broken.
	 */
	public static final String MANDATORY_CONSTRAINT_EXCEPTION =
			"You cannot declare a property to be mandatory AND mandatoryUnless at the same time. " +
					"If you want the property to be mandatory unless another property is configured, use mandatoryUnless and make the property optional. " +
					"If the property is not dependent on other properties and must be configured, declare it mandatory.";

	public static final String MANDATORY_WITH_DEFAULT_EXCEPTION =
			"You cannot declare a property to be mandatory AND provide a default value. " +
					"Either remove the default value or make the property optional (= the default value is injected if no configuration for the property is present).";

	public static final String MANDATORY_UNLESS_WITH_DEFAULT_EXCEPTION =
			"You cannot declare a property to be mandatoryUnless AND provide a default value. " +
					"Either remove the default value or make the property optional (= the default value is injected if no configuration for the property is present).";

	protected static final String PRIMITIVE_NUMBER_EXCEPTION =
			"For a primitive number either there is a default value or it is mandatory. " +
					"Reason: there is no 'correct number' for 'no number configured'.";

	protected static final String EXAMPLE_VALUE_EXCEPTION =
			"At least one of the example values is not within the valid range.";

	public static final String MANDATORY_UNLESS_PROPERTY_DOES_NOT_EXIST_EXCEPTION =
			"There is no property with the name specified in the mandatoryUnless attribute in this plugin or any superclass.";

	public static final String NOT_COMBINABLE_WITH_PROPERTIES_DO_NOT_EXIST_EXCEPTION =
			"There is at least one property not existent with the name specified in the notCombinableWith attribute in this plugin or any superclass.";

	public static final String NOT_COMBINABLE_WITH_DEFAULT_EXCEPTION =
			"You cannot declare a property to be notCombinableWith AND provide a default value, since the property will always have a value with the default. " +
					"This makes the referenced and not combinable properties always unconfigurable.";

	public static final String NOT_COMBINABLE_WITH_MANDATORY_EXCEPTION =
			"You cannot declare a property to be notCombinableWith AND mandatory at the same time, " +
					"since the property will always require a value. " +
					"This makes the referenced and not combinable properties always unconfigurable.";

	public static final String MANDATORY_UNLESS_WITH_DEFAULT_ON_REFERENCED_PROPERTY_EXCEPTION =
			"You cannot reference a property in the mandatoryUnless annotation " +
					"that has a default value, since it will always have a value. " +
					"This makes the annotated property always optional.";

	public static final String NOT_COMBINABLE_WITH_DEFAULT_ON_REFERENCED_PROPERTY_EXCEPTION =
			"You cannot reference a property in the notCombinableWith annotation " +
					"that has a default value, since it will always have a value. " +
					"This makes the annotated property always unconfigurable.";

	public static final String NOT_COMBINABLE_WITH_ANNOTATION_MISSING_EXCEPTION =
			"If you annotate a property with notCombinableWith, you " +
					"have to annotate all referenced properties as well with the same annotation.";

	/**
	 * Throws on the first problem found for this field; getValidationErrors turns that throw into
	 * a collected entry.
	 */
	public abstract void validateConfiguration(Field field, PluginConfiguration pluginConfiguration,
											   ConfigurationEnvironment env,
											   ConfigurationContext configurationContext,
											   ValidationEnvironment validationEnvironment)
			throws ConfigurationException;

	/**
	 * Lets a caller gather problems across many fields without stopping at the first. A
	 * ConfigurationException from validateConfiguration is appended to the list instead of
	 * propagating, while unchecked exceptions still escape. The list must be non-null and is only
	 * appended to.
	 */
	public void getValidationErrors(Collection<ConfigurationException> validationErrors, Field field,
									PluginConfiguration pluginConfiguration, ConfigurationEnvironment env,
									ConfigurationContext configurationContext,
									ValidationEnvironment validationEnvironment)
			throws InitializeException {
		Objects.requireNonNull(validationErrors, "error list argument null");
		try {
			validateConfiguration(field, pluginConfiguration, env, configurationContext, validationEnvironment);
		} catch (ConfigurationException e) {
			validationErrors.add(e);
		}
	}

	/**
	 * A mandatory property must always come from configuration, so a default could never apply;
	 * this is the first rule in the declaration check chain.
	 */
	protected boolean isMandatoryWithDefaultConstraintViolated(Field field) {
		return hasDefaultValue(field) && isMandatory(field);
	}

	public abstract String getDescription(Field field);

	public abstract void setValueInConfiguration(MutablePluginConfiguration config, Field field,
												 ConfigurationEnvironment env,
												 ConfigurationContext configurationContext,
												 Optional<ConfigurationVariable> defaultableField, VALUE value)
			throws PropertyConstraintViolationException;

	/**
	 * The base version reports no nested plugins and returns an immutable empty list.
	 */
	public List<Object> getPluginsFromField(Object plugin, Field field) {
		return Collections.emptyList();
	}

	public abstract boolean isMandatory(Field field);

	/**
	 * Converts a raw configuration value into the model type; translateFromModelToConfig goes the
	 * other way.
	 */
	public abstract VALUE translateFromConfigToModel(Field field, Object val);

	public abstract Object translateFromModelToConfig(VALUE value);

	/**
	 * May return null, so callers must not assume a value is present.
	 */
	@Nullable
	public abstract VALUE getDefaultValue(Field field);

	public abstract boolean hasDefaultValue(Field field);

	protected abstract boolean isMandatoryUnless(Field field);

	protected abstract String getDisplayNameFromAnnotation(Field field);

	/**
	 * The checks here call isEmpty on the result and treat an empty string as no reference, so an
	 * implementation must return an empty string rather than null when the attribute is unset.
	 */
	protected abstract String getMandatoryUnlessPropertyName(Field field);

	/**
	 * An empty list means no constraint; the checks here iterate it and call isEmpty on it, so it
	 * must not be null.
	 */
	protected abstract List<String> getNotCombinableWithPropertyNames(Field field);

	/**
	 * Rejects a null field at once. Prefers a non-blank annotation name and otherwise derives the
	 * name from the Java field name, so a blank or whitespace-only annotation value falls back the
	 * same way as none.
	 */
	public String getDisplayName(Field reflectedField) {

		Objects.requireNonNull(reflectedField);

		final String fromAnnotation = getDisplayNameFromAnnotation(reflectedField);
		if (StringUtils.isNotBlank(fromAnnotation)) {
			return fromAnnotation;
		}
		// fromAnnotation is blank
		return PropertyDisplayNameReader.propertyDisplayName(reflectedField.getName());
	}

	/**
	 * Configuration-time check for notCombinableWith. Nothing is checked unless the name list is
	 * non-empty and this property has a value. The first listed property that also has a value
	 * causes the throw, whose message names every listed property, not just the clashing one.
	 * Example: if a is configured with list {b, c} and only c is configured, the exception names
	 * both b and c.
	 */
	protected void validatePropertyCombinations(String reflectedFieldName,
												PluginConfiguration pluginConfiguration,
												ConfigurationEnvironment env, ConfigurationContext configurationContext,
												String[] uncombinablePropertyNames) throws PropertyConstraintViolationException {

		PropertyConfiguration thisPropertyConfiguration = pluginConfiguration.getPropertyConfiguration(reflectedFieldName, env, configurationContext);

		if (ArrayUtils.isEmpty(uncombinablePropertyNames) || !isConfigured(thisPropertyConfiguration)) {
			return;
		}

		for (String uncombinablePropertyName : uncombinablePropertyNames) {
			PropertyConfiguration propertyConfiguration = pluginConfiguration.getPropertyConfiguration(uncombinablePropertyName, env, configurationContext);
			if (isConfigured(propertyConfiguration)) {
				throw new PropertyConstraintViolationException(
						reflectedFieldName,
						pluginConfiguration,
						env,
						configurationContext,
						"Property \"" + PropertyDisplayNameReader.propertyDisplayName(pluginConfiguration, reflectedFieldName) +
								"\" cannot be combined with properties: " + printArrayWithQuotes(uncombinablePropertyNames, pluginConfiguration));
			}
		}
	}

	/**
	 * A missing configuration entry counts the same as one without a value.
	 */
	private boolean isConfigured(PropertyConfiguration pluginConf) {
		if (pluginConf == null) {
			return false;
		}

		return pluginConf.hasValue();
	}

	/**
	 * Each non-null name is rendered as its display name with a leading space and quotes, and the
	 * results are joined by commas. A null entry contributes an empty string but still takes its
	 * place in the join.
	 */
	private String printArrayWithQuotes(String[] uncombinablePropertyNames, PluginConfiguration pluginConfiguration) {
		return Arrays.stream(uncombinablePropertyNames)
				.map(s -> s != null ? " \"" + PropertyDisplayNameReader.propertyDisplayName(pluginConfiguration, s) + "\"" : "")
				.collect(Collectors.joining(","));
	}

	/**
	 * Configuration-time check for mandatoryUnless. An empty reference name disables the check,
	 * and a value on this property satisfies it. Otherwise the referenced property must have a
	 * value, or the throw names both properties. mandatoryUnless must be non-null because isEmpty
	 * is called on it.
	 */
	protected void validateMandatoryUnlessConstraints(String reflectedFieldName,
													  PluginConfiguration pluginConfiguration,
													  ConfigurationEnvironment env, ConfigurationContext context,
													  String mandatoryUnless)
			throws PropertyConstraintViolationException {

		PropertyConfiguration thisPropertyConfiguration = pluginConfiguration.getPropertyConfiguration(reflectedFieldName, env, context);

		if (mandatoryUnless.isEmpty() || isConfigured(thisPropertyConfiguration)) {
			return;
		}

		PropertyConfiguration propertyConfiguration = pluginConfiguration.getPropertyConfiguration(mandatoryUnless, env, context);

		if (!isConfigured(propertyConfiguration)) {
			throw new PropertyConstraintViolationException(
					reflectedFieldName,
					pluginConfiguration,
					env,
					context,
					"At least one of the properties \"" +
							PropertyDisplayNameReader.propertyDisplayName(pluginConfiguration, reflectedFieldName) +
							"\" or \"" +
							PropertyDisplayNameReader.propertyDisplayName(pluginConfiguration, mandatoryUnless) + "\" must be configured.");
		}
	}

	/**
	 * True when a field declares both mandatory and mandatoryUnless, which contradict each other.
	 */
	protected boolean isMandatoryConstraintViolated(Field reflectedField) {
		return isMandatoryUnless(reflectedField) && isMandatory(reflectedField);
	}

	protected boolean isMandatoryUnlessWithDefaultConstraintViolated(Field reflectedField) {
		return isMandatoryUnless(reflectedField) && hasDefaultValue(reflectedField);
	}

	/**
	 * Scans the plugin's fields for one named by the mandatoryUnless reference and returns true
	 * only when none matches. An empty reference counts as no reference, which the loop reports as
	 * false at its first field.
	 */
	protected boolean isMandatoryUnlessReferencedPropertyNotExistent(Field field, Collection<Field> fieldsOfSamePlugin) {

		String mandatoryUnless = getMandatoryUnlessPropertyName(field);

		for (Field pluginField : fieldsOfSamePlugin) {
			if (mandatoryUnless.isEmpty() || pluginField.getName().equals(mandatoryUnless)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * True as soon as any name in the notCombinableWith list has no field of that name; an empty
	 * list yields false.
	 */
	protected boolean areNotCombinableWithPropertiesNotExistent(Field field, Collection<Field> fieldsOfSamePlugin) {
		for (String notCombinablePropertyName : getNotCombinableWithPropertyNames(field)) {
			if (!doesFieldWithNameExist(notCombinablePropertyName, fieldsOfSamePlugin)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Names are compared exactly and case-sensitively; the first match wins.
	 */
	private boolean doesFieldWithNameExist(String fieldName, Collection<Field> fieldsOfSamePlugin) {
		for (Field pluginField : fieldsOfSamePlugin) {
			if (fieldName.equals(pluginField.getName())) {
				return true;
			}
		}

		return false;
	}

	protected boolean isNotCombinableWithDefaultConstraintViolated(Field field) {
		return !getNotCombinableWithPropertyNames(field).isEmpty() && hasDefaultValue(field);
	}

	protected boolean isNotCombinableWithAndMandatoryConstraintViolated(Field field) {
		return !getNotCombinableWithPropertyNames(field).isEmpty() && isMandatory(field);
	}

	/**
	 * Resolves the referenced field's own processor to read its default, because that field may be
	 * of a different property type. If the processor cannot be resolved because of bad
	 * annotations, the error is logged and counted as a violation, so the declaration is rejected
	 * rather than passed. In the check chain, a missing referenced field is ruled out before this
	 * runs.
	 */
	protected boolean isMandatoryUnlessWithDefaultOnReferencedPropertyConstraintViolated(Field field, Collection<Field> fieldsOfSamePlugin) {
		if (!isMandatoryUnless(field)) {
			return false;
		}

		try {
			Field referencedField = findFieldByName(getMandatoryUnlessPropertyName(field), fieldsOfSamePlugin);
			PropertyProcessor<?> propertyProcessorForReferencedField = FieldProcessors.getPropertyProcessorForField(referencedField);
			return isMandatoryUnless(field) && propertyProcessorForReferencedField.hasDefaultValue(referencedField);
		} catch (PropertyAnnotationException e) {
			LOG.error(LogTypes.CONFIGURATION_ERROR, "Trying to get the field processor but the field is wrongly annotated.", e);
			return true;
		}

	}

	/**
	 * True when any referenced notCombinableWith property has a default; a lookup failure is
	 * logged and counted as a violation.
	 */
	protected boolean isNotCombinableWithDefaultOnReferencedPropertyConstraintViolated(Field field, Collection<Field> fieldsOfSamePlugin) {
		if (getNotCombinableWithPropertyNames(field).isEmpty()) {
			return false;
		}

		try {
			return isDefaultOnAnyPropertyExistent(getNotCombinableWithPropertyNames(field), fieldsOfSamePlugin);
		} catch (NoSuchFieldException e) {
			LOG.error(LogTypes.CONFIGURATION_ERROR, "Trying to read annotation of field to get default but field does not exist.", e);
			return true;
		}
	}

	/**
	 * Stops at the first referenced property that has a default, or at the first whose processor
	 * cannot be resolved, and returns true in both cases. It returns false only when every
	 * referenced property was checked and none has a default.
	 */
	private boolean isDefaultOnAnyPropertyExistent(List<String> notCombinableWithPropertyNames, Collection<Field> fieldsOfSamePlugin) throws NoSuchFieldException {
		for (String propertyName : notCombinableWithPropertyNames) {
			try {
				Field referencedField = findFieldByName(propertyName, fieldsOfSamePlugin);
				PropertyProcessor<?> propertyProcessorForReferencedField = FieldProcessors.getPropertyProcessorForField(referencedField);
				if (propertyProcessorForReferencedField.hasDefaultValue(referencedField)) {
					return true;
				}
			} catch (PropertyAnnotationException e) {
				LOG.error(LogTypes.CONFIGURATION_ERROR, "Trying to get the field processor but the field is wrongly annotated.", e);
				return true;
			}

		}

		return false;
	}

	/**
	 * Requires the constraint to be declared on both sides: each referenced field's own
	 * notCombinableWith list must contain this field's name. Example: if a lists b but b lists
	 * only c, the result is true. A processor that cannot be resolved also counts as missing.
	 */
	protected boolean isNotCombinableWithAnnotationMissingOnAnyInvolvedProperties(Field field, Collection<Field> fieldsOfSamePlugin) {
		List<String> notCombinableWithPropertyNames = getNotCombinableWithPropertyNames(field);

		for (String propertyName : notCombinableWithPropertyNames) {
			Field fieldToCheckAnnotation = findFieldByName(propertyName, fieldsOfSamePlugin);
			try {
				if (!FieldProcessors.getPropertyProcessorForField(fieldToCheckAnnotation)
						.getNotCombinableWithPropertyNames(fieldToCheckAnnotation).contains(field.getName())) {
					return true;
				}
			} catch (PropertyAnnotationException e) {
				LOG.error(LogTypes.CONFIGURATION_ERROR, "Trying to get the field processor but the field is wrongly annotated.", e);

				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the first field with exactly that name, or null when none matches, so callers depend
	 * on the existence checks having passed first.
	 */
	private static Field findFieldByName(String propertyName, Collection<Field> fieldsOfSamePlugin) {
		for (Field f : fieldsOfSamePlugin) {
			if (f.getName().equals(propertyName)) {
				return f;
			}
		}

		return null;
	}

	/**
	 * Compares the configured plugin class with the object's exact runtime class, so an instance
	 * of a subclass does not match.
	 */
	protected static boolean isPluginOfType(PluginConfiguration plugin, Object expectedType) throws InitializeException {
		return plugin.getPluginClass().equals(expectedType.getClass());
	}

	/**
	 * Runs the declaration rules in a fixed order and returns the message of the first one broken,
	 * or null when the field passes all of them. The order matters because the existence checks
	 * run before the checks that look up referenced fields. findFieldByName returns null for an
	 * unknown name, and those later checks expect a real field.
	 */
	protected String checkAllConstraintsForMandatoryUnlessAndNotCombinableWithAnnotation(Field field, Collection<Field> fieldsOfSamePlugin) {
		if (isMandatoryWithDefaultConstraintViolated(field)) {
			return MANDATORY_WITH_DEFAULT_EXCEPTION;
		} else if (isMandatoryConstraintViolated(field)) {
			return MANDATORY_CONSTRAINT_EXCEPTION;
		} else if (isMandatoryUnlessWithDefaultConstraintViolated(field)) {
			return MANDATORY_UNLESS_WITH_DEFAULT_EXCEPTION;
		} else if (isMandatoryUnlessReferencedPropertyNotExistent(field, fieldsOfSamePlugin)) {
			return MANDATORY_UNLESS_PROPERTY_DOES_NOT_EXIST_EXCEPTION;
		} else if (areNotCombinableWithPropertiesNotExistent(field, fieldsOfSamePlugin)) {
			return NOT_COMBINABLE_WITH_PROPERTIES_DO_NOT_EXIST_EXCEPTION;
		} else if (isNotCombinableWithDefaultConstraintViolated(field)) {
			return NOT_COMBINABLE_WITH_DEFAULT_EXCEPTION;
		} else if (isNotCombinableWithAndMandatoryConstraintViolated(field)) {
			return NOT_COMBINABLE_WITH_MANDATORY_EXCEPTION;
		} else if (isMandatoryUnlessWithDefaultOnReferencedPropertyConstraintViolated(field, fieldsOfSamePlugin)) {
			return MANDATORY_UNLESS_WITH_DEFAULT_ON_REFERENCED_PROPERTY_EXCEPTION;
		} else if (isNotCombinableWithDefaultOnReferencedPropertyConstraintViolated(field, fieldsOfSamePlugin)) {
			return NOT_COMBINABLE_WITH_DEFAULT_ON_REFERENCED_PROPERTY_EXCEPTION;
		} else if (isNotCombinableWithAnnotationMissingOnAnyInvolvedProperties(field, fieldsOfSamePlugin)) {
			return NOT_COMBINABLE_WITH_ANNOTATION_MISSING_EXCEPTION;
		}
		return null;
	}

	/**
	 * Tells which PropertyType this processor handles.
	 */
	public abstract PropertyType getPropertyType();

	/**
	 * Returns the shared compiled Pattern for the string, compiling and storing it on the first
	 * request. An ExecutionException from the cache load is rethrown as IllegalStateException
	 * naming the expression.
	 */
	protected Pattern getCachedPattern(final String regexp) {
		try {
			return PATTERNS.get(regexp);
		} catch (ExecutionException e) {
			throw new IllegalStateException("Invalid regular expression: \"" + regexp + "\": " + e.getMessage(), e);
		}
	}

}
