/*
 * Validates and applies fields annotated with PluginProperty, whose values are whole child plugins
 * rather than scalars. Validation first resolves the child configuration from the parent, a global
 * reference or the annotation default. It then runs mandatory, type, context, combination and
 * mandatory-unless checks, stopping at the first that throws. applyConfiguration uses the same
 * resolution to decide whether the child instance held in the field is kept and reconfigured,
 * replaced, newly loaded, or unloaded and cleared. checkAnnotationConstraints inspects only the
 * field type and annotation, and the remaining overrides expose annotation metadata and pass
 * configuration values through unchanged.
 */
package com.taldezo.iam.plugin.framework.misc.processor;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GlobalPluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.ConfigurationVariable;
import com.taldezo.iam.plugin.api.config.LogTypes;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.framework.application.configuration.DefaultPluginConfiguration;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.ConfigurationProcessor;
import com.taldezo.iam.plugin.framework.misc.config.GlobalConfigurationSpec;
import com.taldezo.iam.plugin.framework.misc.config.ValidationEnvironment;
import com.taldezo.iam.plugin.framework.misc.config.properties.PluginPropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.exception.MandatoryPropertyMissingException;
import com.taldezo.iam.plugin.framework.misc.exception.PropertyConfigurationApplicationException;
import com.taldezo.iam.plugin.framework.misc.ioc.PluginLoader;
import com.google.common.collect.Lists;

import jakarta.annotation.Nullable;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Property processor for PluginProperties. Delegates to the {@link ConfigurationProcessor} to recursively process plugins.
 */
public final class PluginPropertyProcessor extends PropertyProcessor<MutablePluginConfiguration> {

	/**
	 * Used only by getPluginsFromField to report a field that could not be read reflectively.
	 */
	private static final ELogger LOG = ELoggerFactory.getLogger( PluginPropertyProcessor.class );

	@Override
	public void validateConfiguration(final Field reflectedField, final PluginConfiguration internalPluginConfiguration, final ConfigurationEnvironment configurationEnvironment,
	  								  final ConfigurationContext configurationContext, ValidationEnvironment validationEnvironment) throws ConfigurationException {
		// Any failed check surfaces as the thrown ConfigurationException, so the caller stops at
		// the first invalid plugin property.
		validateAndGetConfigurationValue( reflectedField, internalPluginConfiguration, configurationEnvironment, configurationContext );
	}

	@Override
	public void getValidationErrors(final Collection<ConfigurationException> validationErors, final Field reflectedField, final PluginConfiguration internalPluginConfiguration,
									final ConfigurationEnvironment configurationEnvironment,
									final ConfigurationContext configurationContext, ValidationEnvironment validationEnvironment) throws InitializeException {
		try {
			validateAndGetConfigurationValue( reflectedField, internalPluginConfiguration, configurationEnvironment, configurationContext );
		} catch (ConfigurationException e) {
			// Only one exception per field can be recorded, because
			// validateAndGetConfigurationValue aborts at its first failing check;
			// NullPointerExceptions from its argument guards are not caught and still propagate.
			validationErors.add( e );
		}
	}

	/**
	 * Runs the checks in a fixed order: mandatory, assignable type, contexts, notCombinableWith,
	 * mandatoryUnless; a throw from an earlier check hides every later problem on the same field.
	 */
	private void validateAndGetConfigurationValue(final Field reflectedField, final PluginConfiguration internalPluginConfiguration, final ConfigurationEnvironment configurationEnvironment,
	  								   final ConfigurationContext configurationContext) throws ConfigurationException {
		Objects.requireNonNull( reflectedField, "field null" );
		Objects.requireNonNull( internalPluginConfiguration, "pluginConfiguration null" );
		Objects.requireNonNull( configurationContext, "context null" );

		PluginProperty pluginProperty = getAnnotation( reflectedField );
		// Fails fast when the field carries no PluginProperty, which happens when a caller skips
		// isCapableOfHandling.
		Objects.requireNonNull( pluginProperty, "Wrong usage of API: call isCapableOfHandling(field) first to ensure there is an annotation that can be handled by this property processor" );
		final String propertyName = reflectedField.getName();

		// Can be null when the property is unset, its global reference yields nothing and the
		// annotation declares no default.
		PluginConfiguration childPluginConfiguration = getPluginConfigurationOrDefault( reflectedField, internalPluginConfiguration, configurationEnvironment, configurationContext, pluginProperty );

		// Runs before the type check, which simply skips a null child configuration, so an absent
		// optional plugin passes the type check.
		checkIfMandatory( pluginProperty, propertyName, childPluginConfiguration, internalPluginConfiguration, configurationEnvironment, configurationContext );
		checkIfFieldIsAssignableFromConfigPropertyClass( reflectedField, childPluginConfiguration, internalPluginConfiguration, configurationEnvironment, configurationContext );
		checkIfFieldSupportsContexts( pluginProperty, propertyName, internalPluginConfiguration, configurationEnvironment, configurationContext );
		checkPropertyCombinations( pluginProperty, propertyName, internalPluginConfiguration, configurationEnvironment, configurationContext );
		checkMandatoryUnlessConstraints( pluginProperty, propertyName, internalPluginConfiguration, configurationEnvironment, configurationContext );
	}

	private void checkPropertyCombinations(PluginProperty pluginProperty, String propertyName, PluginConfiguration internalPluginConfiguration,
			ConfigurationEnvironment configurationEnvironment, ConfigurationContext configurationContext) throws ConfigurationException {
		String[] notCombinableWith = pluginProperty.notCombinableWith();
		validatePropertyCombinations(propertyName, internalPluginConfiguration, configurationEnvironment, configurationContext, notCombinableWith);
	}

	private void checkMandatoryUnlessConstraints(PluginProperty pluginProperty, String propertyName, PluginConfiguration internalPluginConfiguration,
			ConfigurationEnvironment configurationEnvironment, ConfigurationContext configurationContext) throws ConfigurationException {
		String mandatoryUnless = pluginProperty.mandatoryUnless();
		validateMandatoryUnlessConstraints(propertyName, internalPluginConfiguration, configurationEnvironment, configurationContext, mandatoryUnless);
	}

	private void checkIfFieldSupportsContexts(PluginProperty pluginProperty, String propertyName, PluginConfiguration internalPluginConfiguration,
			ConfigurationEnvironment configurationEnvironment, ConfigurationContext configurationContext) throws PropertyConfigurationException {
		// Throws only when all three hold: for example supportsContexts=false, a non-default
		// context, and a value defined for that context; the same value in the default context
		// passes.
		if(!pluginProperty.supportsContexts() && !configurationContext.isDefaultContext() && internalPluginConfiguration.isPropertyDefinedForContext(propertyName, configurationEnvironment, configurationContext)) {
			throw new PropertyConstraintViolationException(propertyName, internalPluginConfiguration, configurationEnvironment, configurationContext, "Plugin property does not support contexts; only the default context must be used.");
		}
	}

	private void checkIfFieldIsAssignableFromConfigPropertyClass(final Field reflectedField, final PluginConfiguration childPluginConfiguration,
			final PluginConfiguration internalPluginConfiguration, final ConfigurationEnvironment configurationEnvironment, final ConfigurationContext configurationContext) throws PropertyConstraintViolationException {
		try {
			// The configured class must be the field type or a subtype, e.g. an implementation of
			// the field's interface; getPluginClass can fail to load the class, which the
			// InitializeException branch reports.
			if(childPluginConfiguration != null && !reflectedField.getType().isAssignableFrom(childPluginConfiguration.getPluginClass())) {
				final String message = "Type mismatch: Cannot assign a plugin of type \"" + childPluginConfiguration.getPluginClassName() + "\" to a field of type \""
						+ reflectedField.getType().getName() + "\".";
				throw new PropertyConstraintViolationException(reflectedField.getName(), internalPluginConfiguration, configurationEnvironment,
						configurationContext, message);
			}
		} catch (final PropertyConstraintViolationException e) {
			// Rethrown unchanged so the type-mismatch message is not rewrapped as a class-loading
			// failure by the InitializeException branch below.
			throw e;
		} catch (final InitializeException e) {
			throw new PropertyConstraintViolationException(reflectedField.getName(), internalPluginConfiguration, configurationEnvironment,
					configurationContext, "Cannot load class of child plugin: " + e.getMessage(), e);
		}
	}

	private void checkIfMandatory(PluginProperty pluginProperty, String propertyName, PluginConfiguration childPluginConfiguration, PluginConfiguration internalPluginConfiguration,
			ConfigurationEnvironment configurationEnvironment, ConfigurationContext configurationContext) throws ConfigurationException {
		// Only a required property with no resolvable child configuration can fail; an annotation
		// default counts as resolved, because getPluginConfigurationOrDefault already supplied it.
		if (!pluginProperty.optional() && childPluginConfiguration == null) {
			String globalPluginReference = pluginProperty.globalPluginReference();

			// Global properties may be not set in a configuration, but their value may be set in the global configuration
			if (StringUtils.isBlank(globalPluginReference) ||
			    internalPluginConfiguration.getGlobalPluginOrDefault(globalPluginReference, configurationEnvironment) == null) {

				// Reached when there is no global reference, or the global lookup for this
				// environment returns null.
				throw new MandatoryPropertyMissingException(propertyName, internalPluginConfiguration, configurationEnvironment, configurationContext);
			}
		}
	}

	@Override
	public void applyConfiguration(final Object plugin, final Field field, final PluginConfiguration pluginConfiguration, final ConfigurationEnvironment configurationEnvironment,
	  final ConfigurationContext configurationContext) throws InitializeException {

		Objects.requireNonNull( field, "field null" );
		Objects.requireNonNull( pluginConfiguration, "pluginConfiguration null" );
		Objects.requireNonNull( configurationContext, "context null" );

		PluginProperty pluginProperty = getAnnotation( field );
		Objects.requireNonNull( pluginProperty, "Wrong usage of API: call isCapableOfHandling(field) first to ensure there is an annotation that can be handled by this property processor" );

		PluginConfiguration childPluginConfiguration = getPluginConfigurationOrDefault( field, pluginConfiguration, configurationEnvironment, configurationContext, pluginProperty );

		try {
			// Reads the child instance currently in the field so it can be compared with the
			// configured class.
			final Object childPluginBeforeConfigApplication = field.get( plugin );
			if ( childPluginConfiguration == null ) {
				if (childPluginBeforeConfigApplication == null) {
					// Nothing configured and nothing present, so the field stays null without
					// touching the loader.
					return;
				}

				// The configuration no longer names a child, so the existing plugin tree is
				// unloaded before the field is cleared.
				PluginLoader.unloadPluginTree(childPluginBeforeConfigApplication);
				field.set( plugin, null );
			} else {
				final Class<?> childPluginClassFromConfiguration = childPluginConfiguration.getPluginClass();
				if ( childPluginBeforeConfigApplication == null ) {
					field.set( plugin, PluginLoader.get().loadPlugin( childPluginConfiguration, configurationEnvironment, configurationContext ));
				} else if (childPluginClassFromConfiguration.equals(childPluginBeforeConfigApplication.getClass())) {
					new ConfigurationProcessor(childPluginConfiguration, configurationEnvironment, configurationContext).applyConfiguration(childPluginBeforeConfigApplication, false);
				} else {
					// The configured class differs from the live instance, so the old tree is
					// unloaded before the replacement is loaded and stored.
					PluginLoader.unloadPluginTree(childPluginBeforeConfigApplication);
					field.set( plugin, PluginLoader.get().loadPlugin( childPluginConfiguration, configurationEnvironment, configurationContext ));
				}
			}
		} catch (final IllegalArgumentException | IllegalAccessException e) {
			// Reflection failures are reported with the property name and the configuration,
			// environment and context they happened in.
			throw new PropertyConfigurationApplicationException(field.getName(), pluginConfiguration, configurationEnvironment, configurationContext, e);
		}
	}

	@Nullable
	private static PluginConfiguration getPluginConfigurationOrDefault( Field field, PluginConfiguration pluginConfiguration, ConfigurationEnvironment configurationEnvironment, ConfigurationContext configurationContext, PluginProperty pluginProperty ) throws PropertyTypeMismatchException {
		PluginConfiguration childPluginConfiguration = PluginPropertyValueReader.childPluginConfigurationOrGlobalConfiguration(pluginConfiguration, configurationEnvironment, configurationContext, field.getName(), pluginProperty );
		if ( childPluginConfiguration == null && PluginPropertyValueReader.hasDefaultValueOnAnnotation( pluginProperty ) ) {
			// Builds a configuration from the class named in the annotation's defaultValue, with a
			// null first argument, and marks it synthetic.
			childPluginConfiguration = new DefaultPluginConfiguration( null, pluginProperty.defaultValue().getName() ).setSynthetic( true );
		}
		return childPluginConfiguration;
	}

	@Override
	public boolean isMandatory(Field field) {
		// Reads only the optional flag, unlike checkIfMandatory, which also accepts a resolvable
		// global plugin reference.
		return !(getAnnotation( field ).optional());
	}

	@Override
	public PluginProperty getAnnotation( Field field ) {
		return PluginPropertyValueReader.annotationStatic( field );
	}

	@Override
	public boolean isCapableOfHandling(final Class<? extends Annotation> propertyAnnotation) {
		// Matches the exact annotation type only; other plugin-related annotations go to other
		// processors.
		return propertyAnnotation.equals(PluginProperty.class);
	}

	static boolean isPluginPropertyField(final Field field) {
		Objects.requireNonNull( field, "field null" );
		// Reads the annotation directly from the field rather than through
		// PluginPropertyValueReader.
		return field.getAnnotation(PluginProperty.class) != null;
	}

	@Override
	public String checkAnnotationConstraints( Field field, Collection<Field> fieldsOnSamePlugin ) {

		Class<?> compileTimeType = field.getType();
		// Primitive, enum, Integer, Long, Boolean and String fields are rejected at once with a
		// single message, and none of the later checks run for them.
		if (compileTimeType.isPrimitive() || compileTimeType.isEnum() || Integer.class.isAssignableFrom(compileTimeType) || Long.class.isAssignableFrom(compileTimeType) || Boolean.class.isAssignableFrom(compileTimeType) || String.class.isAssignableFrom(compileTimeType)){
			return
					"Invalid field type. There is a specialized annotation for type = " + compileTimeType
							+ " - Change the annotation or the type.";
		}

		// A mandatoryUnless or notCombinableWith problem is returned on its own and short-circuits
		// the remaining checks.
		String validationErrors = checkAllConstraintsForMandatoryUnlessAndNotCombinableWithAnnotation( field, fieldsOnSamePlugin );
		if( validationErrors != null ) {
			return validationErrors;
		}

		List<String> errors = Lists.newArrayList();
		// trimToEmpty turns a null result (no problem) into an empty string, so the blank test
		// below skips it.
		String error = StringUtils.trimToEmpty( checkCompileTimePluginType( compileTimeType ) );
		if (StringUtils.isNotBlank( error )) {
			errors.add( error );
		}

		StringBuilder invalidExampleClasses = new StringBuilder();
		PluginProperty pluginPropertyAnnotation = getAnnotation( field );
		for (Class<?> example : examplePlugins( pluginPropertyAnnotation )) {
			if (!compileTimeType.isAssignableFrom( example )) {
				// For example, an example class Bar that is not a subtype of the field type adds
				// "Bar, " to the list; the trailing comma stays in the message.
				invalidExampleClasses.append( example.getSimpleName() ).append(", " );
			}
		}
		if( StringUtils.isNotBlank(invalidExampleClasses.toString())){
			errors.add( "Invalid example value: " + invalidExampleClasses + " Examples must be assignment compatible with the field which is injected. Required type = " + compileTimeType.getSimpleName());
		}

		if ( PluginPropertyValueReader.hasGlobalReference(pluginPropertyAnnotation)) {
			// A global reference and an annotation default may not be combined, so this case is
			// reported as an error.
			if ( PluginPropertyValueReader.hasDefaultValueOnAnnotation(pluginPropertyAnnotation)) {
				errors.add( "PluginProperties with a global plugin reference must not have a default value defined." );
			}
		}

		final GlobalPluginProperty globalAnnotation = field.getAnnotation(GlobalPluginProperty.class);
		// A GlobalPluginProperty whose id is blank counts as having no id.
		if (globalAnnotation != null && StringUtils.isBlank(globalAnnotation.id()) ) {

			errors.add("Global Plugin Property has no ID set.");
		}

		// Fields declared on a GlobalConfigurationSpec type must be global or opt out of contexts;
		// a non-global field with supportsContexts=true fails.
		if (GlobalConfigurationSpec.class.isAssignableFrom(field.getDeclaringClass()) && (globalAnnotation == null && pluginPropertyAnnotation.supportsContexts())) {

			errors.add("Plugins defined in the Global Configuration must either be global (have a @GlobalPluginProperty annotation) or must be marked as supportsContexts=false");
		}

		if( errors.isEmpty() ) {
			return null;
		}
		// Collected messages are joined into one string, e.g. two errors become "A / B"; null
		// means the field passed every check.
		return StringUtils.join( errors, " / ");
	}

	private static Class<?>[] examplePlugins(final PluginProperty annotation) {
		return annotation.exampleValues();
	}

	public static String checkCompileTimePluginType(Class<?> extensionPoint) {

		if (extensionPoint.isArray()) {
			// Arrays are refused outright, whatever their component type.
			return "Invalid field type. Must be a plugin type but is an array. For lists of plugins use PluginList annotation.";
		}

		// A final type without @Plugin cannot be subclassed and is not itself a plugin, so no
		// configured class could ever match; a final @Plugin class is accepted.
		if (Modifier.isFinal( extensionPoint.getModifiers() )) {
			if (extensionPoint.getAnnotation( Plugin.class ) == null) {
				return "No plugin can ever by configured to match the type " + extensionPoint.getName()
					+ " because this class is final and not annotated with @Plugin.";		
			}
		}

		// Null signals an acceptable type; callers treat a blank result the same way.
		return null;
	}
	
	@Override
	public void setValueInConfiguration(@NonNull MutablePluginConfiguration config, @NonNull Field field, @NonNull ConfigurationEnvironment env, @NonNull ConfigurationContext context, @NonNull Optional<ConfigurationVariable> variable, MutablePluginConfiguration value) {
		// Wraps the child configuration, together with the optional variable, as a property named
		// after the field before storing it for the given environment and context.
		final PluginPropertyConfiguration pluginPropertyConfiguration = new PluginPropertyConfiguration(field.getName(), value, variable);
		config.setProperty(pluginPropertyConfiguration, env, context);
	}
	
	@Override
	public String getDescription(Field field) {
		return getAnnotation( field ).description();
	}

	@Override
	public List<Object> getPluginsFromField( Object object, Field field) {
		// A null owner yields no plugins instead of a reflective failure.
		if( object == null ) {
			return Collections.emptyList();
		}

		try {
			// Opens access first, so private fields can be read as well.
			field.setAccessible( true );
			Object value = field.get( object );
			if( value != null ) {
				// Returns a single-element list; an unset field falls through to the empty list
				// below.
				return Collections.singletonList( value );
			}

		} catch( IllegalArgumentException|IllegalAccessException e ) {
			// A read failure is logged and treated as having no plugin, so callers never see the
			// exception.
			LOG.warn( LogTypes.PLUGIN_INFO, "Error getting field value " + object.getClass().getSimpleName() + "." + field.getName() , e);
		}

		return Collections.emptyList();
	}

	@Override
	public MutablePluginConfiguration translateFromConfigToModel(Field field, Object configValue) {
		// Plain cast: a config value that is not a MutablePluginConfiguration fails here with
		// ClassCastException.
		return (MutablePluginConfiguration) configValue;
	}

	@Override
	public Object translateFromModelToConfig(MutablePluginConfiguration modelValue) {
		return modelValue;
	}

	@Override
	public MutablePluginConfiguration getDefaultValue(Field reflectedField) {
		// Within this class, getPluginConfigurationOrDefault turns the annotation's defaultValue
		// into a synthetic configuration.
		return null; // Default value is determined elsewhere for plugins
	}
	
	@Override
	protected String getDisplayNameFromAnnotation(Field reflectedField) {
		return getAnnotation(reflectedField).displayName();
	}

	public Optional<PluginConfiguration> getGlobalPluginConfig(PluginConfiguration pluginConfiguration,
			Field reflectedField, ConfigurationEnvironment configurationEnvironment) {
		
		final PluginProperty pluginPropertyAnnotation = getAnnotation(reflectedField);
		if(PluginPropertyValueReader.hasGlobalReference(pluginPropertyAnnotation)) {
			// Empty when a global reference is set but nothing resolves for this environment, as
			// well as when no reference exists.
			return Optional.ofNullable(pluginConfiguration.getGlobalPluginOrDefault(pluginPropertyAnnotation.globalPluginReference(), configurationEnvironment));
		} else {
			return Optional.empty();
		}
	}

	@Override
	public boolean hasDefaultValue(Field reflectedField) {
		return PluginPropertyValueReader.hasDefaultValueOnAnnotation(getAnnotation(reflectedField));
	}
	
	@Override
	protected boolean isMandatoryUnless(Field reflectedField) {
		// Uses isEmpty rather than isBlank, so a whitespace-only value still counts as a
		// constraint.
		return !getAnnotation(reflectedField).mandatoryUnless().isEmpty();
	}
	
	@Override
	protected String getMandatoryUnlessPropertyName(Field reflectedField) {
		return getAnnotation(reflectedField).mandatoryUnless();
	}
	
	@Override
	protected List<String> getNotCombinableWithPropertyNames(Field reflectedField) {
		// Arrays.asList returns a fixed-size view backed by the annotation array.
		return Arrays.asList(getAnnotation(reflectedField).notCombinableWith());
	}

	@Override
	public PropertyType getPropertyType() {
		// Marks this processor as the one for nested plugin values.
		return PropertyType.PLUGIN;
	}
}
