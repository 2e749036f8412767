/*
 * Validates and applies plugin fields that hold a list of strings and carry a StringListProperty
 * annotation. validateConfiguration reads the list stored under the field name for the given
 * environment and context. It checks the mandatory rules first, then, when a list is present, runs
 * the element checks in a fixed order; the first violation it finds is thrown. applyConfiguration
 * writes the configured list into the field by reflection, falling back to the annotation default
 * or to an empty LinkedList. checkAnnotationConstraints checks the field declaration and the
 * annotation's own settings, and returns an error message instead of throwing.
 */
package com.taldezo.iam.plugin.framework.misc.processor;

import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.ConfigurationVariable;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.StringListPropertyValueReader;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.ValidationEnvironment;
import com.taldezo.iam.plugin.framework.misc.config.properties.SimpleListPropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.exception.MandatoryPropertyMissingException;
import com.taldezo.iam.plugin.framework.misc.exception.PropertyConfigurationApplicationException;
import com.google.common.collect.Lists;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Stream;

import lombok.NonNull;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * By default, all String elements are checked for emptiness.
 */
public final class StringListPropertyProcessor extends PropertyProcessor<List<String>> {

	/**
	 * MessageFormat pattern: the doubled single quotes print as literal quotes around {0}.
	 * checkAnnotationConstraints fills {0} with the first example element that allowedValues
	 * rejects.
	 */
	static final String EXAMPLE_ELEMENT_NOT_ALLOWED_EXCEPTION = "You declared an example value ''{0}'' that is not allowed according to allowedValues.";

	/**
	 * Throws on the first failing check, so at most one violation is reported per call.
	 */
	@Override
	public void validateConfiguration(Field field, PluginConfiguration pluginConfiguration,
			ConfigurationEnvironment env, ConfigurationContext context, ValidationEnvironment validationEnv)
			throws ConfigurationException {

		Objects.requireNonNull(field, "field null");
		Objects.requireNonNull(pluginConfiguration, "pluginConfiguration null");
		Objects.requireNonNull(context, "context null");

		StringListProperty annotation = getAnnotation(field);
		// A null annotation means the caller skipped isCapableOfHandling; failing here stops every
		// later check from dereferencing it.
		Objects.requireNonNull(annotation,
				"Wrong usage of API: call isCapableOfHandling(field) first to ensure there is an "
						+ "annotation that can be handled by this property processor");
		String propertyName = field.getName();
		List<String> values = pluginConfiguration.getSimpleListPropertyConfigurationValue(propertyName, env, context);

		// Both mandatory checks run before the null guard below, so a missing required list fails
		// here. For an optional property, a null list skips all element checks.
		checkIfMandatory(annotation, propertyName, values, pluginConfiguration, env, context);
		checkMandatoryUnlessConstraints(annotation, propertyName, pluginConfiguration, env, context);

		// Element checks run for a non-empty list, for a required property even when its list is
		// empty, and for an empty list only at the default context, common environment and a
		// configuration without a parent. Example: an optional property with an empty list in a
		// non-default context skips them. A required one with an empty list and minElements 1 is
		// rejected by the min-size check.
		if ((values != null) && (!values.isEmpty() || (!annotation.optional())
				|| (context.isDefaultContext() && env.isCommonEnvironment() && !pluginConfiguration.hasParentConfiguration()))) {

			// Empty elements are reported first, before size, uniqueness, regex or allowed-value
			// errors.
			checkForNullOrEmptyEntries(propertyName, values, pluginConfiguration, env, context);
			checkMinEntriesInList(annotation, propertyName, values, pluginConfiguration, env, context);
			checkMaxEntriesInList(annotation, propertyName, values, pluginConfiguration, env, context);
			checkPropertyCombinations(annotation, propertyName, pluginConfiguration, env, context);
			checkPropertyUniqueness(annotation, propertyName, values, pluginConfiguration, env, context);
			checkValidationRegex(annotation, propertyName, values, pluginConfiguration, env, context);
			checkAllowedValues(annotation, propertyName, values, pluginConfiguration, env, context);
		}
	}

	/**
	 * HashSet.add returns false on the second occurrence, so ["a","b","a"] fails on the third
	 * element with "Non-unique element: a". Comparison uses String equality and is case-sensitive.
	 */
	private void checkPropertyUniqueness(StringListProperty annotation, String propertyName, List<String> values,
			PluginConfiguration pluginConfiguration, ConfigurationEnvironment env, ConfigurationContext context)
			throws PropertyConstraintViolationException {
		Objects.requireNonNull(values, "values null");
		if (annotation.unique()) {
			Set<String> uniques = new HashSet<>();
			for (String string : values) {
				if (!uniques.add(string)) {
					throw new PropertyConstraintViolationException(propertyName, pluginConfiguration, env, context, "Non-unique element: " + string);
				}
			}
		}
	}

	private void checkValidationRegex(StringListProperty annotation, String propertyName, List<String> values,
			PluginConfiguration pluginConfiguration, ConfigurationEnvironment env, ConfigurationContext context)
			throws PropertyConstraintViolationException {
		// An empty validationRegex disables the check. The compiled pattern is taken from
		// getCachedPattern on each element.
		if (StringUtils.isNotEmpty(annotation.validationRegex())) {
			for (String value : values) {
				// matches() requires the whole element to fit, so with "[a-z]+" the value "abc1"
				// fails. Empty elements are skipped here.
				if (StringUtils.isNotEmpty(value) && !getCachedPattern(annotation.validationRegex()).matcher(value).matches()) {
					throw new PropertyConstraintViolationException(
							propertyName, pluginConfiguration, env, context,
							"Invalid value: \"" + value + "\" (does not match pattern \"" + annotation
									.validationRegex() + "\")");
				}
			}
		}
	}

	/**
	 * When allowedValues is declared, every element must equal one of them exactly.
	 */
	private void checkAllowedValues(StringListProperty annotation, String propertyName, List<String> values,
			PluginConfiguration pluginConfiguration, ConfigurationEnvironment env, ConfigurationContext context)
			throws PropertyConstraintViolationException {
		// An empty allowedValues array disables the check. ArrayUtils.contains compares with
		// equals, so "Foo" does not satisfy an allowed "foo".
		if (ArrayUtils.isNotEmpty(annotation.allowedValues())) {
			for (String value : values) {
				if (!ArrayUtils.contains(annotation.allowedValues(), value)) {
					throw new PropertyConstraintViolationException(propertyName, pluginConfiguration, env, context,
							"Invalid value: \"" + value + "\" (allowed values: " + Arrays.toString(annotation.allowedValues()) + ")");
				}
			}
		}
	}

	private void checkPropertyCombinations(StringListProperty annotation, String propertyName,
			PluginConfiguration pluginConfiguration, ConfigurationEnvironment env, ConfigurationContext context)
			throws ConfigurationException {
		// The notCombinableWith names are checked by the shared base-class routine.
		validatePropertyCombinations(propertyName, pluginConfiguration, env, context, annotation.notCombinableWith());
	}

	private void checkMandatoryUnlessConstraints(StringListProperty annotation, String propertyName,
			PluginConfiguration pluginConfiguration, ConfigurationEnvironment env, ConfigurationContext context)
			throws ConfigurationException {
		// An empty mandatoryUnless name is passed on like any other; the base-class routine
		// decides what it means.
		validateMandatoryUnlessConstraints(propertyName, pluginConfiguration, env, context, annotation.mandatoryUnless());
	}

	private void checkForNullOrEmptyEntries(String propertyName, List<String> values,
			PluginConfiguration pluginConfiguration, ConfigurationEnvironment env, ConfigurationContext context)
			throws PropertyConstraintViolationException {
		Objects.requireNonNull(values, "values null");
		int index = 0;
		for (String string : values) {
			// StringUtils.isEmpty is true for null and "", but " " passes. The reported index is
			// zero-based, so ["a", ""] reports index 1.
			if (StringUtils.isEmpty(string)) {
				throw new PropertyConstraintViolationException(propertyName, pluginConfiguration, env, context,
						"Empty element at index " + index + " (starting with 0).");
			}
			index++;
		}
	}

	private void checkMinEntriesInList(StringListProperty annotation, String propertyName, List<String> values,
			PluginConfiguration pluginConfiguration, ConfigurationEnvironment env, ConfigurationContext context)
			throws PropertyConstraintViolationException {
		Objects.requireNonNull(values, "values null");
		// Example: a one-element list with minElements 2 fails with actual size 1, minimum 2.
		if (values.size() < annotation.minElements()) {
			throw new PropertyConstraintViolationException(propertyName, pluginConfiguration, env, context,
					"Too few elements in list: Actual list size: " + values.size() + ", "
							+ "minimum list size: " + annotation.minElements() + ". ");
		}
	}

	private void checkMaxEntriesInList(StringListProperty annotation, String propertyName, List<String> values,
			PluginConfiguration pluginConfiguration, ConfigurationEnvironment env, ConfigurationContext context)
			throws PropertyConstraintViolationException {
		Objects.requireNonNull(values, "values null");
		// Example: three elements with maxElements 2 fail here.
		if (values.size() > annotation.maxElements()) {
			throw new PropertyConstraintViolationException(propertyName, pluginConfiguration, env, context,
					"Too many elements in list: " + "Actual list size: " + values.size() + ", "
							+ "maximum list size: " + annotation.maxElements() + ". ");
		}
	}

	private void checkIfMandatory(StringListProperty annotation, String propertyName, List<String> values,
			PluginConfiguration pluginConfiguration, ConfigurationEnvironment env, ConfigurationContext context)
			throws ConfigurationException {
		// Only null counts as missing; an empty list passes here and is left to the min-size
		// check.
		if (!annotation.optional() && (values == null)) {
			throw new MandatoryPropertyMissingException(propertyName, pluginConfiguration, env, context);
		}
	}

	@Override
	public void applyConfiguration(Object plugin, Field field, PluginConfiguration pluginConfiguration,
								   ConfigurationEnvironment env, ConfigurationContext context)
			throws ConfigurationException {

		Objects.requireNonNull(field, "field null");
		Objects.requireNonNull(pluginConfiguration, "pluginConfiguration null");
		Objects.requireNonNull(context, "context null");

		StringListProperty annotation = getAnnotation(field);
		Objects.requireNonNull(annotation,
				"Wrong usage of API: call isCapableOfHandling(field) first to ensure there is an "
						+ "annotation that can be handled by this property processor");

		// Read from the same source as validateConfiguration, so the list assigned is the one that
		// was validated.
		List<String> elementConfigurations = pluginConfiguration
				.getSimpleListPropertyConfigurationValue(field.getName(), env, context);

		// Both a null and an empty list fall back to the default, but only when the annotation
		// declares at least one default element.
		if ((elementConfigurations == null || elementConfigurations.isEmpty())
				&& annotation.defaultValue().length > 0) {
			// Arrays.asList returns a fixed-size list, so the plugin cannot add or remove default
			// elements.
			elementConfigurations = Arrays.asList(annotation.defaultValue());
		}

		try {
			// With nothing configured and no default, the field gets an empty list rather than
			// null.
			if (elementConfigurations == null) {
				field.set(plugin, new LinkedList<String>());
			} else {
				field.set(plugin, elementConfigurations);
			}
		} catch (IllegalArgumentException | IllegalAccessException e) {
			// Reflection failures, such as an inaccessible field or a mismatched type, are
			// rethrown with the property name and configuration attached.
			throw new PropertyConfigurationApplicationException(field.getName(), pluginConfiguration, env, context, e);
		}
	}

	@Override
	public boolean isMandatory(Field field) {
		return !getAnnotation(field).optional();
	}

	@Override
	public StringListProperty getAnnotation(Field field) {
		return StringListPropertyValueReader.annotationStatic(field);
	}

	@Override
	public boolean isCapableOfHandling(Class<? extends Annotation> propertyAnnotation) {
		// Matches the annotation class exactly.
		return propertyAnnotation.equals(StringListProperty.class);
	}

	@Override
	public String checkAnnotationConstraints(Field field, Collection<Field> fieldsOfSamePlugin) {
		// The field type must be assignable from List, with exactly one type argument that is a
		// plain Class. A wildcard such as List<? extends String> is rejected here. The pattern
		// variable declaredType is reused in the next check.
		if (!field.getType().isAssignableFrom(List.class) ||
				(((ParameterizedType) field.getGenericType()).getActualTypeArguments().length != 1) ||
				!(((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0] instanceof Class<?> declaredType)) {
			return "Invalid field type declaration. " +
					"Must be List<String> but is " + field
					.getGenericType();
		}
		if (!String.class.equals(declaredType)) {
			return "Invalid field type declaration. " +
					"Must be List<String> but is List<" + declaredType.getName() + ">";
		}
		StringListProperty annotation = getAnnotation(field);
		// The size check applies only to optional properties. Example: three default elements with
		// maxElements 2 return an error.
		if (annotation.optional()) {
			String[] defaultValue = annotation.defaultValue();
			if ((defaultValue.length > getAnnotation(field).maxElements()))
				return "The maxListLength constraint is not fulfilled by default value '"
						+ Arrays.toString(defaultValue) + "'";
		}

		// Each example element must be one of allowedValues; the first that is not is named in the
		// message.
		if (!ArrayUtils.isEmpty(annotation.allowedValues()) && !ArrayUtils.isEmpty(annotation.exampleElements())) {
			for (String example : annotation.exampleElements()) {
				if (!ArrayUtils.contains(annotation.allowedValues(), example)) {
					return MessageFormat.format(EXAMPLE_ELEMENT_NOT_ALLOWED_EXCEPTION, example);
				}
			}
		}

		// validationRegex and allowedValues are mutually exclusive. The pattern is compiled here,
		// not taken from the cache, so bad syntax comes back as a message. Every default and every
		// example element must fully match it.
		if (StringUtils.isNotEmpty(annotation.validationRegex())) {
			if (ArrayUtils.isNotEmpty(annotation.allowedValues())) {
				return "Allowed Values and Validation Regexp cannot be combined.";
			}
			try {
				Pattern regexp = Pattern.compile(annotation.validationRegex());
				if (Stream.of(annotation.defaultValue()).anyMatch(value -> !regexp.matcher(value).matches())) {
					return "Default Value does not match the Validation Regexp.";
				}
				if (Stream.of(annotation.exampleElements()).anyMatch(value -> !regexp.matcher(value).matches())) {
					return "Example Value does not match the Validation Regexp.";
				}
			} catch (PatternSyntaxException e) {
				return "Invalid validation pattern: \"" + annotation.validationRegex()
						+ "\": " + e.getMessage();
			}

		}

		// Reached only when every check above passes; the cross-field checks are delegated to the
		// base class.
		return checkAllConstraintsForMandatoryUnlessAndNotCombinableWithAnnotation(field, fieldsOfSamePlugin);
	}

	@Override
	public void setValueInConfiguration(@NonNull MutablePluginConfiguration config, @NonNull Field field,
			@NonNull ConfigurationEnvironment env, @NonNull ConfigurationContext context,
			@NonNull Optional<ConfigurationVariable> variable, List<String> value) {
		// translateFromModelToConfig is declared to return Object, so an unchecked cast restores
		// the list type; here it returns the list unchanged.
		@SuppressWarnings("unchecked") List<String> configValue = (List<String>) translateFromModelToConfig(value);
		// The stored entry is keyed by the field name and keeps the optional variable binding,
		// then it is written for the given environment and context.
		final SimpleListPropertyConfiguration propertyConfiguration = new SimpleListPropertyConfiguration(field.getName(), configValue, variable);
		config.setProperty(propertyConfiguration, env, context);
	}

	@Override
	public String getDescription(Field field) {
		return getAnnotation(field).description();
	}

	@Override
	public List<String> translateFromConfigToModel(Field field, Object configValue) {
		// Only the List type is checked at run time; a non-list value throws ClassCastException,
		// and element types are not checked.
		@SuppressWarnings("unchecked") List<String> result = (List<String>) configValue;
		return result;
	}

	@Override
	public Object translateFromModelToConfig(List<String> modelValue) {
		return modelValue;
	}

	@Override
	public List<String> getDefaultValue(Field reflectedField) {
		return StringListPropertyValueReader.defaultValueStatic(reflectedField);
	}

	@Override
	protected String getDisplayNameFromAnnotation(Field reflectedField) {
		return getAnnotation(reflectedField).displayName();
	}

	@Override
	public boolean hasDefaultValue(Field reflectedField) {
		// True when the annotation declares at least one default element.
		return !ArrayUtils.isEmpty(getAnnotation(reflectedField).defaultValue());
	}

	@Override
	protected boolean isMandatoryUnless(Field reflectedField) {
		// An empty mandatoryUnless string means the property has no such condition.
		return !getAnnotation(reflectedField).mandatoryUnless().isEmpty();
	}

	@Override
	protected String getMandatoryUnlessPropertyName(Field reflectedField) {
		return getAnnotation(reflectedField).mandatoryUnless();
	}

	@Override
	protected List<String> getNotCombinableWithPropertyNames(Field reflectedField) {
		// Copies the annotation array into a new ArrayList.
		return Lists.newArrayList(getAnnotation(reflectedField).notCombinableWith());
	}

	@Override
	public PropertyType getPropertyType() {
		return PropertyType.STRING_LIST;
	}

}
