/*
 * Checks configured lists of regular-expression strings against a field's RegexListProperty
 * annotation, and writes them into the plugin field as compiled Pattern lists.
 * validateConfiguration reads the list for the given environment and context and runs the checks
 * in a fixed order: mandatory, mandatory-unless, empty entries, element count, property
 * combinations, then pattern syntax. applyConfiguration reads the same list, falls back to the
 * annotation default and compiles each entry with flags built from the case-sensitivity,
 * multi-line and dot-all settings. Both methods get the annotation through
 * RegexListPropertyValueReader and fail fast with a NullPointerException if the field lacks it.
 * The configuration side and the model side both hold List<String>, and the translate methods pass
 * them through unchanged.
 */
package com.taldezo.iam.plugin.framework.misc.processor;

import com.taldezo.iam.plugin.api.annotation.property.RegexListProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.ConfigurationVariable;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.RegexListPropertyValueReader;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.ValidationEnvironment;
import com.taldezo.iam.plugin.framework.misc.config.properties.SimpleListPropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.exception.MandatoryPropertyMissingException;
import com.taldezo.iam.plugin.framework.misc.exception.PropertyConfigurationApplicationException;
import com.taldezo.iam.plugin.framework.misc.properties.RegexHelper;
import com.google.common.collect.Lists;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import lombok.NonNull;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Property processor for properties of type {@code List<Pattern>}.
 */
public final class RegexListPropertyProcessor extends PropertyProcessor<List<String>> {

	/**
	 * The mandatory checks run before the early return so that a missing mandatory list is still
	 * rejected. The entry checks run only when a list exists. Each string's syntax check is handed
	 * to RegexPropertyProcessor.checkPatternSyntax.
	 */
	@Override
	public void validateConfiguration(final Field field, final PluginConfiguration pluginConfiguration,
		final ConfigurationEnvironment env, final ConfigurationContext context,
		ValidationEnvironment validationEnv) throws ConfigurationException {
		Objects.requireNonNull(field, "field null");
		Objects.requireNonNull(pluginConfiguration, "pluginConfiguration null");
		Objects.requireNonNull(context, "context null");

		final RegexListProperty annotation = getAnnotation(field);
		Objects.requireNonNull(annotation,
			"Wrong usage of API: call isCapableOfHandling(field) first to ensure there is an annotation that can be handled by this property processor");

		final String propertyName = field.getName();

		// A null result is what checkIfMandatory treats as "not configured", as opposed to an
		// empty list.
		List<String> values = pluginConfiguration.getSimpleListPropertyConfigurationValue(propertyName, env, context);

		checkIfMandatory(annotation, propertyName, values, pluginConfiguration, env, context);
		checkMandatoryUnlessConstraints(annotation, propertyName, pluginConfiguration, env, context);

		// An empty optional list skips the remaining checks, except at the root level (default
		// context, common environment, no parent configuration). For example, an optional property
		// with minElements 1 and an empty list returns here in a child context. At the root it
		// goes on, and checkMinEntriesInList rejects it with size 0.
		if (values == null || (values.isEmpty() && annotation.optional() && !(context.isDefaultContext()
			&& env.isCommonEnvironment() && !pluginConfiguration.hasParentConfiguration()))) {
			return;
		}
		// Empty entries are rejected before the syntax checks, so the syntax delegate never sees a
		// null or "" entry.
		checkForNullOrEmptyEntries(propertyName, values, pluginConfiguration, env, context);
		checkMinEntriesInList(annotation, propertyName, values, pluginConfiguration, env, context);
		checkMaxEntriesInList(annotation, propertyName, values, pluginConfiguration, env, context);
		checkPropertyCombinations(annotation, propertyName, pluginConfiguration, env, context);

		for (String patternString : values) {
			RegexPropertyProcessor.checkPatternSyntax(patternString, propertyName, pluginConfiguration, env, context);
		}
	}

	private void checkPropertyCombinations(RegexListProperty annotation, String propertyName,
		PluginConfiguration pluginConfiguration, ConfigurationEnvironment env, ConfigurationContext context)
		throws ConfigurationException {

		validatePropertyCombinations(propertyName, pluginConfiguration, env, context, annotation.notCombinableWith());
	}

	private void checkMandatoryUnlessConstraints(RegexListProperty annotation, String propertyName,
		PluginConfiguration pluginConfiguration, ConfigurationEnvironment env, ConfigurationContext context)
		throws ConfigurationException {

		validateMandatoryUnlessConstraints(propertyName, pluginConfiguration, env, context,
			annotation.mandatoryUnless());
	}

	/**
	 * StringUtils.isEmpty is true for null and "", so either one fails here, while a
	 * whitespace-only string passes. The reported index is zero-based: for ["a", "", "b"] the
	 * message names index 1. Only the first offending entry is reported.
	 */
	private void checkForNullOrEmptyEntries(final String propertyName, final List<String> values,
		final PluginConfiguration pluginConfiguration, final ConfigurationEnvironment env,
		final ConfigurationContext context) throws PropertyConstraintViolationException {
		Objects.requireNonNull(values, "values null");
		int index = 0;
		for (String entry : values) {
			if (StringUtils.isEmpty(entry)) {
				throw new PropertyConstraintViolationException(propertyName, pluginConfiguration, env, context,
					"Empty element at index " + index + " (starting with 0).");
			}
			index++;
		}
	}

	private void checkMinEntriesInList(RegexListProperty annotation, String propertyName, List<String> values,
		PluginConfiguration pluginConfiguration, ConfigurationEnvironment env, ConfigurationContext context)
		throws PropertyConstraintViolationException {
		Objects.requireNonNull(values, "values null");
		// With two entries and minElements 3, this throws with "Actual list size: 2, minimum list
		// size: 3".
		if (values.size() < annotation.minElements()) {
			throw new PropertyConstraintViolationException(propertyName, pluginConfiguration, env, context,
				"Too few elements in list: "
					+ "Actual list size: " + values.size() + ", minimum list size: "
					+ annotation.minElements() + ". ");
		}
	}

	private void checkMaxEntriesInList(RegexListProperty annotation, String propertyName, List<String> values,
		PluginConfiguration pluginConfiguration, ConfigurationEnvironment env, ConfigurationContext context)
		throws PropertyConstraintViolationException {
		Objects.requireNonNull(values, "values null");
		// The bound is inclusive: a list exactly maxElements long is accepted.
		if (values.size() > annotation.maxElements()) {
			throw new PropertyConstraintViolationException(propertyName, pluginConfiguration, env, context,
				"Too many elements in list: "
					+ "Actual list size: " + values.size() + ", maximum list size: "
					+ annotation.maxElements() + ". ");
		}
	}

	private void checkIfMandatory(RegexListProperty annotation, String propertyName, List<String> values,
		PluginConfiguration pluginConfiguration, ConfigurationEnvironment env, ConfigurationContext context)
		throws ConfigurationException {
		// Only a null list counts as missing. An empty list passes this check and is left to the
		// size checks.
		if (!annotation.optional() && values == null) {
			throw new MandatoryPropertyMissingException(propertyName, pluginConfiguration, env, context);
		}
	}

	/**
	 * The value is resolved in three steps: configured list, then the annotation default, then an
	 * empty LinkedList. Every pattern is compiled with the same flag set. Reflection failures are
	 * wrapped in PropertyConfigurationApplicationException, but syntax errors surface as
	 * PropertyConstraintViolationException.
	 */
	@Override
	public void applyConfiguration(final Object plugin, final Field field,
		final PluginConfiguration pluginConfiguration, final ConfigurationEnvironment env,
		final ConfigurationContext context) throws ConfigurationException {
		Objects.requireNonNull(field, "field null");
		Objects.requireNonNull(pluginConfiguration, "pluginConfiguration null");
		Objects.requireNonNull(context, "context null");

		final RegexListProperty annotation = getAnnotation(field);
		Objects.requireNonNull(annotation,
			"Wrong usage of API: call isCapableOfHandling(field) first to ensure there is an annotation that can be "
				+ "handled by this property processor");

		List<String> configuredPatternStrings;
		configuredPatternStrings = pluginConfiguration
			.getSimpleListPropertyConfigurationValue(field.getName(), env, context);

		// The default replaces both a null list and an empty one, but only when the default array
		// has at least one entry. For example, an empty configured list with default {"a.*"}
		// yields a single pattern.
		if ((configuredPatternStrings == null || configuredPatternStrings.isEmpty())
			&& annotation.defaultValue().length > 0) {
			configuredPatternStrings = Arrays.asList(annotation.defaultValue());
		}

		try {

			// This is reached only when nothing is configured and the default array is empty. The
			// field then gets an empty list rather than null.
			if (configuredPatternStrings == null) {
				field.set(plugin, new LinkedList<>());
				return;
			}
			// Case sensitivity is resolved against the plugin's runtime class, which the
			// CONFIGURED_BY_PROPERTY lookup needs to find the named boolean property.
			boolean caseSensitive = isMatchingCaseSensitive(plugin.getClass(), annotation, field.getName(),
				pluginConfiguration, env, context);
			int flags = RegexHelper.flags(caseSensitive, annotation.isMultiLine(), annotation.useDotAll());

			List<Pattern> newPatterns = new LinkedList<>();

			for (String patternString : configuredPatternStrings) {
				try {
					// A blank entry, including whitespace-only, is stored as a null element
					// instead of being dropped. This keeps each position in the field aligned with
					// the configured strings. For example, ["x", " "] becomes [Pattern x, null].
					newPatterns
						.add(StringUtils.isBlank(patternString) ? null : Pattern.compile(patternString, flags));
				} catch (final PatternSyntaxException e) {
					throw new PropertyConstraintViolationException(field.getName(), pluginConfiguration, env,
						context, "Invalid regular expression pattern \"" + patternString
						+ "\".", e);
				}
			}
			// The field is replaced with a freshly built list on each call, not updated in place.
			field.set(plugin, newPatterns);
		} catch (final IllegalArgumentException | IllegalAccessException e) {
			throw new PropertyConfigurationApplicationException(field.getName(), pluginConfiguration, env, context,
				e);
		}
	}

	/**
	 * CASE_INSENSITIVE gives false. CONFIGURED_BY_PROPERTY defers to the boolean property named in
	 * caseSensitivityProperty, through RegexPropertyProcessor.isSensitiveByPlugin. Any other
	 * selector gives true. The method is static so other code can resolve case sensitivity without
	 * an instance.
	 */
	public static boolean isMatchingCaseSensitive(
		Class<?> pluginClass, RegexListProperty annotation, String configPropertyName,
		PluginConfiguration pluginConfiguration, ConfigurationEnvironment env, ConfigurationContext context)
		throws ConfigurationException {

		if (RegexProperty.CaseSensitivitySelector.CASE_INSENSITIVE == annotation.caseSensitivity()) {
			return false;
		}
		if (RegexProperty.CaseSensitivitySelector.CONFIGURED_BY_PROPERTY == annotation.caseSensitivity()) {
			return RegexPropertyProcessor.isSensitiveByPlugin(pluginClass, annotation.caseSensitivityProperty(),
				configPropertyName, pluginConfiguration, env, context);
		}
		return true;
	}

	@Override
	public boolean isMandatory(Field field) {
		return !getAnnotation(field).optional();
	}

	@Override
	public RegexListProperty getAnnotation(Field field) {
		return RegexListPropertyValueReader.annotationStatic(field);
	}

	@Override
	public boolean isCapableOfHandling(Class<? extends Annotation> propertyAnnotation) {
		// Only an exact match on the RegexListProperty type is accepted; other annotation types
		// are not.
		return propertyAnnotation.equals(RegexListProperty.class);
	}

	/**
	 * Tells you whether a field is annotated with {@link RegexListProperty}.
	 *
	 * @param field Plugin property {@link java.lang.reflect.Field}.
	 * @return <code>true</code> if the field is annotated with {@link RegexListProperty}, <code>false</code> otherwise.
	 * @throws NullPointerException Thrown if <code>field</code> <code>null</code>.
	 */
	public static boolean isRegexListPropertyField(Field field) {
		Objects.requireNonNull(field, "field null");

		// This check needs no processor instance, unlike getAnnotation, which goes through the
		// value reader.
		return field.getAnnotation(RegexListProperty.class) != null;
	}

	/**
	 * Returns the first failing check's message, or the result of the shared mandatory-unless and
	 * not-combinable-with checks when the field-specific checks pass. The order is: generic type
	 * declaration, element type Pattern, the optional property's default values, then the
	 * case-sensitivity property name.
	 */
	@Override
	public String checkAnnotationConstraints(Field field, Collection<Field> fieldsOfSamePlugin) {
		if (field.getGenericType() != null) {
			// Check whether type declaration contains exactly ONE type parameter
			if (!field.getType().isAssignableFrom(List.class)
				|| ((ParameterizedType) field.getGenericType()).getActualTypeArguments().length
				!= 1
				|| !(((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0]
				instanceof Class<?>)) {
				return "Invalid field type declaration. Must be List<Pattern> but is " + field
					.getGenericType();
			}

			// Check whether this one type parameter is of type "Pattern"
			final Class<?> declaredType = (Class<?>) ((ParameterizedType) field.getGenericType())
				.getActualTypeArguments()[0];
			if (!Pattern.class.equals(declaredType)) {
				return "Invalid field type declaration. Must be List<Pattern> but is " + declaredType
					.getName();
			}
		} else {
			return "Invalid field type declaration. Must be List<Pattern> but is " + field.getType()
				.getName();
		}
		RegexListProperty annotation = getAnnotation(field);

		// Defaults are checked only for optional properties. The count is compared with
		// maxElements but not with minElements.
		if (annotation.optional()) {
			// check default value
			String[] defaultPatternStrings = annotation.defaultValue();
			int defaultValueArraySize = defaultPatternStrings.length;
			if (defaultValueArraySize > getAnnotation(field).maxElements()) {
				return "The maxListLength constraint is not fulfilled by default value '"
					+ Arrays.toString(defaultPatternStrings) + "'";
			}
			for (String defaultPatternString : defaultPatternStrings) {

				try {
					// The defaults are compiled without flags here, so this checks syntax only;
					// the flags applied at apply time do not take part.
					Pattern.compile(defaultPatternString);
				} catch (PatternSyntaxException e) {
					return "The default pattern \"" + defaultPatternString + "\" is not a valid "
						+ "regular expression.";
				}
			}
		}

		// Validating the configuration would otherwise look up a boolean property with a blank
		// name, so the name is required here.
		if (annotation.caseSensitivity() == RegexProperty.CaseSensitivitySelector.CONFIGURED_BY_PROPERTY) {
			String caseSensitivityPropertyName = annotation.caseSensitivityProperty();
			if (StringUtils.isBlank(caseSensitivityPropertyName)) {
				return "If the \"caseSensitivity\" property is set to \"" +
					RegexProperty.CaseSensitivitySelector.CONFIGURED_BY_PROPERTY.name() +
					"\", \"caseSensitivityProperty\" MUST be defined and contain the name of a boolean property.";
			}
		}
		return checkAllConstraintsForMandatoryUnlessAndNotCombinableWithAnnotation(field, fieldsOfSamePlugin);
	}

	@Override
	public void setValueInConfiguration(
		@NonNull MutablePluginConfiguration config,
		@NonNull Field field,
		@NonNull ConfigurationEnvironment env,
		@NonNull ConfigurationContext context,
		@NonNull Optional<ConfigurationVariable> variable,
		List<String> value) {

		// translateFromModelToConfig returns the list itself, so the cast only restores the static
		// type. The optional variable is stored alongside the value in the
		// SimpleListPropertyConfiguration.
		Object configValue = translateFromModelToConfig(value);
		@SuppressWarnings("unchecked")
		List<String> processedValue = (List<String>) configValue;
		config.setProperty(
			new SimpleListPropertyConfiguration(field.getName(), processedValue, variable),
			env,
			context);
	}

	@Override
	public String getDescription(Field field) {
		return getAnnotation(field).description();
	}

	@Override
	public List<String> translateFromConfigToModel(Field field, Object configValue) {
		// The unchecked cast assumes the stored value is a list of strings, the shape that
		// setValueInConfiguration writes.
		@SuppressWarnings("unchecked")
		final List<String> configList = (List<String>) configValue;
		return configList;
	}

	@Override
	public Object translateFromModelToConfig(List<String> modelValue) {
		return modelValue;
	}

	@Override
	public List<String> getDefaultValue(final Field reflectedField) {
		return RegexListPropertyValueReader.defaultValueStatic(reflectedField);
	}

	@Override
	protected String getDisplayNameFromAnnotation(final Field reflectedField) {
		return getAnnotation(reflectedField).displayName();
	}

	@Override
	public boolean hasDefaultValue(Field reflectedField) {
		// A default counts as present only when the array has at least one element. This matches
		// the length test applyConfiguration uses before falling back to the default.
		return !ArrayUtils.isEmpty(getAnnotation(reflectedField).defaultValue());
	}

	@Override
	protected boolean isMandatoryUnless(Field reflectedField) {
		// An empty mandatoryUnless string means no condition is set.
		return !getAnnotation(reflectedField).mandatoryUnless().isEmpty();
	}

	@Override
	protected String getMandatoryUnlessPropertyName(Field reflectedField) {
		return getAnnotation(reflectedField).mandatoryUnless();
	}

	@Override
	protected List<String> getNotCombinableWithPropertyNames(Field reflectedField) {
		// The annotation's array is copied into a new ArrayList, so callers can change the result
		// without touching the annotation's value.
		return Lists.newArrayList(getAnnotation(reflectedField).notCombinableWith());
	}

	@Override
	public PropertyType getPropertyType() {
		return PropertyType.REGEX_LIST;
	}
}
