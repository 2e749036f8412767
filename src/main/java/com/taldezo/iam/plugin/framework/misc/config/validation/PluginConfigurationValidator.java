/*
 * Validates one plugin configuration in two stages. First it runs each property field's processor,
 * and in strict mode it also reports configured names that match no property field. Only if that
 * stage finds nothing are the static cross-property validators run. validate stops at the first
 * error and throws it, while getValidationErrors collects every error.
 */
package com.taldezo.iam.plugin.framework.misc.config.validation;

import static java.lang.String.join;
import static java.util.Objects.requireNonNull;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.property.PropertyConfiguration;
import com.taldezo.iam.plugin.api.util.PropertyAnnotationException;
import com.taldezo.iam.plugin.framework.misc.config.StaticConfigurationValidators;
import com.taldezo.iam.plugin.framework.misc.config.ValidationEnvironment;
import com.taldezo.iam.plugin.framework.misc.ioc.PluginLoader;
import com.taldezo.iam.plugin.framework.misc.processor.FieldProcessors;
import com.taldezo.iam.plugin.framework.misc.processor.PropertyProcessor;
import com.taldezo.iam.plugin.impl.cache.PluginClassCache;
import com.taldezo.iam.system.property.IamSystemProperties;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * An object of this class validates {@link PluginConfiguration} objects.
 */
@RequiredArgsConstructor
public final class PluginConfigurationValidator {

	/**
	 * Configuration to validate.
	 */
	private final PluginConfiguration pluginConfiguration;
	/**
	 * The execution environment (server/studio/...) of the validation process.
	 */
	private final ConfigurationEnvironment environment;
	/**
	 * The configuration context (containing configuration references)
	 */
	private final ConfigurationContext configurationContext;
	/**
	 * For validation of individual properties.
	 */
	private final StaticConfigurationValidators staticConfigurationValidators;
	/**
	 * Holds a method reference, so strict mode is read on each validation run, not fixed when the
	 * validator is built.
	 */
	private final Supplier<Boolean> isStrictMode;

	/**
	 * Construct the validator for the given configuration
	 *
	 * @param env on what system is the configuration validated
	 *
	 * @throws InitializeException if the plugin class cannot be loaded
	 */
	public PluginConfigurationValidator(
			@NonNull PluginConfiguration pluginConfiguration,
			@NonNull ConfigurationEnvironment env,
			@NonNull ConfigurationContext configurationContext) throws InitializeException {
		this.pluginConfiguration = pluginConfiguration;
		this.environment = env;
		this.configurationContext = configurationContext;
		Class<?> pluginClass = this.pluginConfiguration.getPluginClass();
		if (pluginClass == null) {
			throw new ConfigurationException(pluginConfiguration, env, configurationContext,
					"Plugin configuration does not define a plugin class (not even in parent hierarchy).");
		}
		// Rejects any class that PluginLoader.isMedusaPlugin does not accept, before any
		// validators are built for it.
		if (!PluginLoader.isMedusaPlugin(pluginClass)) {
			throw new ConfigurationException(pluginConfiguration, env, configurationContext,
					"The type \"" + this.pluginConfiguration.getPluginClassName()
							+ "\" is not an Airlock IAM plugin. It has no \"" + Plugin.class.getName() + "\" annotation.");
		}
		// Built once with the resolved plugin class and reused by every later validateInternal
		// call.
		this.staticConfigurationValidators = new StaticConfigurationValidators(pluginConfiguration, environment,
				configurationContext, pluginClass);
		this.isStrictMode = IamSystemProperties::isStrictMode;
	}

	/**
	 * Initiate the validation of this plugin configuration.
	 *
	 * @throws ConfigurationException if there is at least one invalid property configured (the first validation exception is thrown).
	 */
	public void validate(final ValidationEnvironment validationEnv) throws ConfigurationException {
		final Set<ConfigurationException> res = validateInternal(validationEnv, true, false);
		if (!res.isEmpty()) {
			// In the normal paths res is a LinkedHashSet, so this is the earliest error added. The
			// early-exit sets hold exactly one element.
			throw res.stream().findFirst().get();
		}
	}

	/**
	 * Initiate the collection of all validation errors
	 **/
	public Set<ConfigurationException> getValidationErrors(final ValidationEnvironment validationEnv, boolean skipLocalValidation) {
		// With skipLocalValidation, the per-field stage is skipped and the same flag is passed on
		// to the static validators.
		return validateInternal(validationEnv, false, skipLocalValidation);
	}

	/**
	 * @return validation exceptions
	 */
	private Set<ConfigurationException> validateInternal(final ValidationEnvironment validationEnv,
			final boolean stopAtFirstException, boolean skipLocalValidation) {
		// Fails fast with a NullPointerException before any reflection or processor work if the
		// validation environment carries no environment.
		requireNonNull(validationEnv.environment());

		// A mutable LinkedHashSet keeps insertion order, so callers see errors in discovery order.
		// The immutable single-element sets returned by validatePropertyConstraints are never
		// empty, so addAll below is never applied to them.
		Set<ConfigurationException> res = skipLocalValidation ? new LinkedHashSet<>()
				: validatePropertyConstraints(validationEnv, stopAtFirstException);

		if (res.isEmpty()) {
			// inter-property validation is only triggered if there are no property validation exceptions
			res.addAll(staticConfigurationValidators.invokeConfigurationValidators(validationEnv.environment(),
					stopAtFirstException, skipLocalValidation));
		}
		return res;
	}

	private Set<ConfigurationException> validatePropertyConstraints(final ValidationEnvironment validationEnv,
			final boolean stopAtFirstException) {
		Collection<Field> fields;
		try {
			fields = PluginClassCache.collectAllFields(pluginConfiguration.getPluginClass());
		} catch (InitializeException e) {
			// A class-loading failure yields this single error and no fields are checked.
			return Set.of(new ConfigurationException(pluginConfiguration, environment, configurationContext,
					"Error loading plugin classes to validate: ", e));
		}
		Set<String> existingPropertyNames = new HashSet<>();
		Set<ConfigurationException> res = new LinkedHashSet<>();
		for (Field field : fields) {
			// Lets the processors read non-public property fields reflectively.
			field.setAccessible(true);
			try {
				PropertyProcessor<?> pp = FieldProcessors.getPropertyProcessorForField(field);
				// A field with no processor is not a property and is not recorded, so in strict
				// mode a configured value with its name counts as unknown.
				if (pp == null) {
					continue;
				}
				// Recorded before validation, so a property that fails its checks still counts as
				// existing for the strict-mode comparison.
				existingPropertyNames.add(field.getName());
				try {
					// iterate over all fields and check property constraints
					if (stopAtFirstException) {
						pp.validateConfiguration(field, pluginConfiguration, environment, configurationContext,
								validationEnv);
					} else {
						// Appends to res instead of throwing. A ConfigurationException thrown
						// anyway is returned alone, dropping errors already collected.
						pp.getValidationErrors(res, field, pluginConfiguration, environment, configurationContext,
								validationEnv);
					}
				} catch (ConfigurationException e) {
					// do not wrap!
					return Set.of(e);
				} catch (Throwable t) {
					// Any other failure is wrapped; in collect mode the loop moves on to the next
					// field.
					res.add(new ConfigurationException(pluginConfiguration, environment, configurationContext,
							"Error validating configuration:", t));
					if (stopAtFirstException) {
						return res;
					}
				}
			} catch (PropertyAnnotationException e) {
				// The inner catch of Throwable handles everything from the processors, so this is
				// reached only from the processor lookup for the field.
				res.add(new ConfigurationException(pluginConfiguration, environment, configurationContext,
						"Error in the Plugin class: wrong property annotations.", e));
				if (stopAtFirstException)
					return res;
			}
		}
		// In stop-at-first mode, reaching this point means res is still empty, because every error
		// path above has already returned.
		if (isStrictMode.get()) {
			Set<String> configuredProperties = pluginConfiguration.getDirectlyConfiguredProperties(environment,
							configurationContext)
					.stream().map(PropertyConfiguration::getName).collect(Collectors.toSet());
			// For example, configured {a, b, zz} minus fields {a, b} leaves {zz}, which is
			// reported as non-existent.
			configuredProperties.removeAll(existingPropertyNames);
			// Sorting makes the message order stable regardless of set iteration order, for
			// example "x,y".
			List<String> sortedProperties = configuredProperties.stream().sorted().toList();
			if (!sortedProperties.isEmpty()) {
				res.add(new PropertyConfigurationException(pluginConfiguration, environment,
						configurationContext, "Found configurations for non-existent properties: " + join(",", sortedProperties),
						sortedProperties.toArray(new String[0])));
			}
		}
		return res;
	}

}
