package com.taldezo.iam.saml2.infrastructure.util;

import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.saml2.application.configuration.SamlConfig;

import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * This class provides access to the config information of the airlock IAM instances.
 * The config information is not looked up directly; instead, it is supplied by the providers
 * registered with this class.
 */
public final class Saml2LoginappConfigProvider {

	/**
	 * These are null until the matching setter is called. Before then, each getter throws
	 * NullPointerException.
	 */
	private static Function<ConfigurationContext, Optional<SamlConfig>> configProvider;
	private static Function<ConfigurationContext, Optional<UserStore>> storeProvider;
	private static Supplier<Set<ConfigurationContext>> configContextsProvider;

	/**
	 * Get the Saml2 config object of the SamlIdp, passed via configContext.
	 */
	public static Optional<SamlConfig> getSamlConfig(ConfigurationContext configContext) {
		return configProvider.apply(configContext);
	}

	/**
	 * Get the UserStore of the SamlIdp, passed via configContext.
	 */
	public static Optional<UserStore> getUserStore(ConfigurationContext configContext) {
		return storeProvider.apply(configContext);
	}

	/**
	 * Get all loginapp ConfigurationContexts.
	 */
	public static Set<ConfigurationContext> getAllLoginappConfigurationContexts() {
		return configContextsProvider.get();
	}

	/**
	 * Replaces the provider for every caller, so the last call wins.
	 */
	public static void setSamlConfigProvider(Function<ConfigurationContext, Optional<SamlConfig>> configProvider) {
		Saml2LoginappConfigProvider.configProvider = configProvider;
	}

	public static void setUserStoreProvider(Function<ConfigurationContext, Optional<UserStore>> storeProvider) {
		Saml2LoginappConfigProvider.storeProvider = storeProvider;
	}

	public static void setConfigContextsProvider(Supplier<Set<ConfigurationContext>> configContextsProvider) {
		Saml2LoginappConfigProvider.configContextsProvider = configContextsProvider;
	}

	/**
	 * Not instantiable. The AssertionError also stops construction through reflection.
	 */
	private Saml2LoginappConfigProvider() {
		throw new AssertionError();
	}
}
