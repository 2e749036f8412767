/*
 * Builds PluginConfigurationDictionary instances by delegating to the dictionary's own static
 * factories. It supplies two IAM-specific sources: a sensitive values provider and the instance
 * environment from Config. Both are passed as method references, so PluginConfigurationDictionary
 * decides when and how often they are resolved.
 */
package com.taldezo.iam.core.misc.plugin.config;

import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.core.misc.util.config.SensitiveValuesProviderFactory;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.framework.misc.AppId;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationDictionary;
import com.taldezo.iam.plugin.framework.misc.frompersistence.TranslatedMedusaConfiguration;
import com.taldezo.iam.sensitivevalues.application.service.SensitiveValuesProvider;
import com.taldezo.iam.system.property.IamSystemProperties;

import java.util.Optional;

/**
 * Factory class for creating plugin configuration dictionaries with IAM specific providers for
 * {@link SensitiveValuesProvider} and {@link InstanceEnvironment}.
 */
public final class PluginConfigurationDictionaryFactory {

	/**
	 * Throws so that no instance can be created, not even by reflection; the class is used only
	 * through its static methods.
	 */
	private PluginConfigurationDictionaryFactory() {
		throw new IllegalStateException("a utility class should not be instanciated");
	}
	
	public static PluginConfigurationDictionary fromTranslatedConfiguration(TranslatedMedusaConfiguration config) {
		return PluginConfigurationDictionary.fromTranslatedConfiguration(
				config,
				PluginConfigurationDictionaryFactory::getSensitiveValuesProvider,
				Config::getInstanceEnvironment);
	}

	/**
	 * Uses the same two suppliers as above, plus the AppId that selects which configuration root
	 * to load. An InitializeException from the dictionary propagates to the caller.
	 */
	public static PluginConfigurationDictionary loadIamApplication(TranslatedMedusaConfiguration config,
			AppId selectedConfigRoot) throws InitializeException {
		return PluginConfigurationDictionary.loadIamApplication(
				config,
				PluginConfigurationDictionaryFactory::getSensitiveValuesProvider,
				Config::getInstanceEnvironment,
				selectedConfigRoot);
	}

	/**
	 * Creates a new factory on each call, reading the sensitive-values config from system
	 * properties at that moment and passing the root directory as a supplier. The returned
	 * Optional may be empty.
	 */
	private static Optional<SensitiveValuesProvider> getSensitiveValuesProvider() {
		final SensitiveValuesProviderFactory factory = new SensitiveValuesProviderFactory(
				IamSystemProperties::getRootDirectory,
				IamSystemProperties.getSensitiveValuesConfig());
		return factory.getSensitiveValuesProvider();
	}

}
