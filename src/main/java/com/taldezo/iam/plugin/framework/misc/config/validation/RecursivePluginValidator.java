package com.taldezo.iam.plugin.framework.misc.config.validation;

import static com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader.effectivePluginListPropertyValue;
import static com.taldezo.iam.plugin.api.valuereader.PluginMapPropertyValueReader.effectivePluginMapPropertyValue;
import static com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader.effectivePluginPropertyValue;

import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginMapProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.impl.cache.PluginClassCache;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Validates a {@link PluginConfiguration} and checks that all the configured sub-plugin properties, as well as the
 * ones configured as part of a {@link PluginListProperty} or a {@link PluginMapProperty}
 */
@RequiredArgsConstructor
public class RecursivePluginValidator {

	/**
	 * Arguments handed to the validation function for one sub-plugin. Because of the non-null
	 * fields, build() throws NullPointerException if any of them is left unset.
	 */
	@Getter
	@Accessors(fluent = true)
	@Builder
	public static final class ValidatorArguments {
		@NonNull
		private final PluginConfiguration pluginConfig;

		/** the parent plugin */
		@NonNull
		private final PluginConfiguration parent;

		@NonNull
		private final String propertyName;

		@NonNull
		private final ConfigurationEnvironment env;

		@NonNull
		private final ConfigurationContext context;

		@NonNull
		private final Environment validationEnv;

	}

	/**
	 * The parent plugin configuration that needs validation
	 */
	@NonNull
	private final PluginConfiguration rootConfiguration;

	/**
	 * System environment in which validation happens (prod server , dev studio, etc)
	 */
	@NonNull
	private final ConfigurationEnvironment env;

	@NonNull
	private final ConfigurationContext context;

	/**
	 * Validation platform
	 */
	@NonNull
	private final Environment validationEnv;

	/**
	 * Validate the configuration and throw a {@link ConfigurationException} if errors are found
	 *
	 * @param pluginValidator the validation function to use in order to validate a sub-plugin
	 * @throws ConfigurationException
	 */
	public void validate(final Function<ValidatorArguments, Optional<PropertyConfigurationException>> pluginValidator)
			throws ConfigurationException {
		// The root itself is never passed to the validation function. Only its sub-plugins at
		// every depth are.
		validate(rootConfiguration, pluginValidator);
	}

	/**
	 * Validates the given plugin configuration using the givin plugin validator
	 *
	 * @param pc              the plugin to validate
	 * @param pluginValidator the validation function applied to each sub-plugin
	 * @throws ConfigurationException if the given plugin configuration has an invalid structure
	 */
	private void validate(PluginConfiguration pc, final Function<ValidatorArguments, Optional<PropertyConfigurationException>> pluginValidator)
			throws ConfigurationException {
		// Single plugin properties first, then lists, then maps. The first exception aborts
		// everything left, so this order decides which error gets reported. Each sub-plugin's
		// subtree is finished before its next sibling.
		validatePluginProperties(pc, pluginValidator);
		validatePluginListProperties(pc, pluginValidator);
		validatePluginMapProperties(pc, pluginValidator);
	}

	/**
	 * Validates all plugin properties
	 *
	 * @param pc              the plugin having the given property
	 * @param pluginValidator the validation function applied to each sub-plugin
	 * @throws ConfigurationException if the given plugin configuration has an invalid structure
	 */
	private void validatePluginProperties(PluginConfiguration pc,
			final Function<ValidatorArguments, Optional<PropertyConfigurationException>> pluginValidator)
			throws ConfigurationException {
		// check for plugin property
		for (String propertyName : collectAllPropertiesWithType(pc, PluginProperty.class)) {
			// A null value, for example an unset property, is skipped in
			// validatePluginConfiguration.
			PluginConfiguration pluginConfig = effectivePluginPropertyValue(pc, propertyName, env, context);
			validatePluginConfiguration(pluginConfig, pc, propertyName, pluginValidator);
		}
	}

	/**
	 * Validates all plugin list properties
	 *
	 * @param pc              the plugin having the given property
	 * @param pluginValidator the validation function applied to each sub-plugin
	 * @throws ConfigurationException if the given plugin configuration has an invalid structure
	 */
	private void validatePluginListProperties(PluginConfiguration pc,
			final Function<ValidatorArguments, Optional<PropertyConfigurationException>> pluginValidator)
			throws ConfigurationException {
		// check for plugin list property
		for (String propertyName : collectAllPropertiesWithType(pc, PluginListProperty.class)) {
			List<PluginConfiguration> pluginListConfig = effectivePluginListPropertyValue(pc, propertyName, env,
					context);
			// Every list entry is validated under the same property name. The entry's position is
			// not passed on.
			for (PluginConfiguration pluginConfig : pluginListConfig) {
				validatePluginConfiguration(pluginConfig, pc, propertyName, pluginValidator);
			}
		}
	}

	/**
	 * Validates all plugin map properties
	 *
	 * @param pc              the plugin having the given property
	 * @param pluginValidator the validation function applied to each sub-plugin
	 * @throws ConfigurationException if the given plugin configuration has an invalid structure
	 */
	private void validatePluginMapProperties(PluginConfiguration pc,
			final Function<ValidatorArguments, Optional<PropertyConfigurationException>> pluginValidator)
			throws ConfigurationException {
		// check for plugin map property
		for (String propertyName : collectAllPropertiesWithType(pc, PluginMapProperty.class)) {
			Map<String, PluginConfiguration> pluginMapConfig = effectivePluginMapPropertyValue(pc, propertyName, env,
					context);
			// Only the map values are validated. The keys are not passed to the validation
			// function.
			for (PluginConfiguration pluginConfig : pluginMapConfig.values()) {
				validatePluginConfiguration(pluginConfig, pc, propertyName, pluginValidator);
			}
		}
	}

	/**
	 * Perform plugin validation
	 *
	 * @param pluginConfiguration the plugin to validate
	 * @param parent              the parent of the plugin to validate
	 * @param propertyName        the name of the corresponding property that the given plugin configuration refers to
	 * @param pluginValidator     the validation function applied to each sub-plugin
	 * @throws ConfigurationException if the given plugin configuration has an invalid structure
	 */
	private void validatePluginConfiguration(PluginConfiguration pluginConfiguration, PluginConfiguration parent,
			String propertyName,
			final Function<ValidatorArguments, Optional<PropertyConfigurationException>> pluginValidator)
			throws ConfigurationException {

		// Nothing is configured here, so there is neither a validation call nor a recursion into
		// this branch.
		if (pluginConfiguration == null) {
			return;
		}

		// apply specific validation logic if required
		Optional<PropertyConfigurationException> exception = pluginValidator.apply(ValidatorArguments.builder()
				.pluginConfig(pluginConfiguration)
				.parent(parent)
				.propertyName(propertyName)
				.env(env)
				.context(context)
				.validationEnv(validationEnv)
				.build());
		// Thrown at once: no errors are collected across siblings or deeper levels.
		if (exception.isPresent()) {
			throw exception.get();
		}

		// recursively validate
		validate(pluginConfiguration, pluginValidator);
	}

	/**
	 * Collect property names of the plugin specified by the given configuration (class hierarchy is handled too) that
	 * have the required annotation.
	 *
	 * @param pc              the plugin configuration having the given property
	 * @param annotationClass the annotation that must be present on each property
	 * @return the list of property names of the plugin configuration which have the specified annotation presented
	 * @throws ConfigurationException if a class loading error occurs
	 */
	private List<String> collectAllPropertiesWithType(final PluginConfiguration pc,
			final Class<? extends Annotation> annotationClass) throws ConfigurationException {
		try {
			return PluginClassCache.collectAllAnnotatedFields(pc.getPluginClass(), annotationClass).stream()
					.map(Field::getName)
					.collect(Collectors.toList());
		} catch (InitializeException e) {
			// A plugin class that cannot be loaded aborts the whole recursive validation.
			throw new ConfigurationException(pc, env, context,
					"Cannot load plugin class " + pc.getPluginClassName());
		}
	}
}
