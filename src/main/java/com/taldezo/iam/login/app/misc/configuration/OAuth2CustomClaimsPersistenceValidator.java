/*
 * Checks that an authorization server which does not persist claims configures no custom claim
 * plugins except generic ones. The entry method reads "persistClaims" and stops if it is true.
 * Otherwise it walks the access and ID token formats of the authorization code and OIDC grants,
 * then the custom claim lists of each static client. Each list found goes to one shared check,
 * which throws PropertyConstraintViolationException naming the offending plugins. A plugin class
 * that cannot be loaded becomes a ConfigurationException. The class is a stateless utility with
 * only static methods.
 */
package com.taldezo.iam.login.app.misc.configuration;

import com.taldezo.iam.oauth2.application.configuration.claims.GenericCustomClaimConfig;
import com.taldezo.iam.oauth2.application.configuration.token.JwtAccessTokenFormatConfig;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.taldezo.iam.base.misc.log.LogUtil.quote;
import static com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader.effectiveBooleanPropertyValue;
import static com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader.effectivePluginListPropertyValue;
import static com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader.effectivePluginPropertyValue;

public final class OAuth2CustomClaimsPersistenceValidator {

	private OAuth2CustomClaimsPersistenceValidator() { }

	/**
	 * Returns normally only when claims are persisted or no list holds a non-generic custom claim.
	 */
	public static void checkWhetherPersistedCustomClaimsAreConfiguredInOAuth2AndOidcFlows(PluginConfiguration asConfig,
	                                                                                     ConfigurationEnvironment env,
	                                                                                     ConfigurationContext context)
			throws ConfigurationException {

		boolean persistClaims = effectiveBooleanPropertyValue(asConfig, "persistClaims", env, context);
		// If claims are persisted there is no conflict with usage in oauth2 / oidc flows
		if (persistClaims) {
			return;
		}
		// Grant flows are checked before static clients, so when both break the rule, the grant
		// error is the one reported.
		checkOAuth2AndOidcFlows(asConfig, env, context);
		checkStaticClients(asConfig, env, context);
	}

	private static void checkOAuth2AndOidcFlows(PluginConfiguration asConfig,
	                                            ConfigurationEnvironment env,
	                                            ConfigurationContext context) throws ConfigurationException {
		// Without a grants block there are no token formats to check.
		PluginConfiguration grantsConfig = effectivePluginPropertyValue(asConfig, "oauth2Grants", env, context);
		if (grantsConfig == null) {
			return;
		}
		PluginConfiguration authorizationCodeGrantConfig = effectivePluginPropertyValue(grantsConfig, "authorizationCodeGrant", env, context);
		// The plain authorization code grant issues only an access token, so only its format is
		// checked.
		if (authorizationCodeGrantConfig != null) {
			PluginConfiguration accessTokenClaimConfig = effectivePluginPropertyValue(authorizationCodeGrantConfig, "accessTokenFormat", env, context);
			checkCustomClaimsInAccessToken(env, context, accessTokenClaimConfig, authorizationCodeGrantConfig);
		}

		PluginConfiguration oidcAuthorizationCodeGrantConfig = effectivePluginPropertyValue(grantsConfig, "oidcAuthorizationCodeGrant", env, context);
		// The OIDC grant has four token configurations, covering both the normal and the hybrid
		// flow. Each helper accepts a null configuration and skips it.
		if (oidcAuthorizationCodeGrantConfig != null) {
			PluginConfiguration accessTokenClaimConfig = effectivePluginPropertyValue(oidcAuthorizationCodeGrantConfig, "accessTokenFormat", env, context);
			checkCustomClaimsInAccessToken(env, context, accessTokenClaimConfig, oidcAuthorizationCodeGrantConfig);

			PluginConfiguration idTokenClaimConfig = effectivePluginPropertyValue(oidcAuthorizationCodeGrantConfig, "idToken", env, context);
			checkCustomClaimsInIdToken(env, context, idTokenClaimConfig);

			PluginConfiguration hybridFlowAccessTokenClaimConfig = effectivePluginPropertyValue(oidcAuthorizationCodeGrantConfig, "hybridFlowAccessTokenFormat", env, context);
			// The grant itself is passed so that a plugin class load failure is reported against
			// the grant.
			checkCustomClaimsInAccessToken(env, context, hybridFlowAccessTokenClaimConfig, oidcAuthorizationCodeGrantConfig);

			PluginConfiguration hybridFlowIdTokenClaimConfig = effectivePluginPropertyValue(oidcAuthorizationCodeGrantConfig, "hybridFlowIdToken", env, context);
			checkCustomClaimsInIdToken(env, context, hybridFlowIdTokenClaimConfig);
		}
	}

	private static void checkStaticClients(PluginConfiguration asConfig,
	                                       ConfigurationEnvironment env,
	                                       ConfigurationContext context) throws ConfigurationException {
		// The "staticClients" block wraps a list stored under the same property name.
		PluginConfiguration staticClientConfig = effectivePluginPropertyValue(asConfig, "staticClients", env, context);
		if (staticClientConfig == null) {
			return;
		}
		List<PluginConfiguration> staticClientConfigs = effectivePluginListPropertyValue(staticClientConfig, "staticClients", env, context);
		if (staticClientConfigs.isEmpty()) {
			return;
		}
		for (PluginConfiguration staticClient : staticClientConfigs) {
			// A violation is reported against the static client, using the property name of the
			// failing list.
			List<PluginConfiguration> accessTokenCustomClaims = effectivePluginListPropertyValue(staticClient, "accessTokenCustomClaims", env, context);
			checkListOfCustomClaims(env, context, staticClient, accessTokenCustomClaims, "accessTokenCustomClaims");

			List<PluginConfiguration> idTokenCustomClaims = effectivePluginListPropertyValue(staticClient, "idTokenCustomClaims", env, context);
			checkListOfCustomClaims(env, context, staticClient, idTokenCustomClaims, "idTokenCustomClaims");
		}
	}

	private static void checkCustomClaimsInAccessToken(ConfigurationEnvironment env, ConfigurationContext context,
	                                                   PluginConfiguration accessTokenClaimConfig,
	                                                   PluginConfiguration authorizationCodeGrantConfig) throws ConfigurationException {
		try {
			// Only access token formats whose plugin class is JwtAccessTokenFormatConfig or a
			// subtype carry custom claims; other formats are skipped. An InitializeException is
			// rethrown as a ConfigurationException against the grant.
			if (accessTokenClaimConfig != null
					&& JwtAccessTokenFormatConfig.class.isAssignableFrom(accessTokenClaimConfig.getPluginClass())) {
				List<PluginConfiguration> accessTokenCustomClaims =
						effectivePluginListPropertyValue(accessTokenClaimConfig, "customClaims", env, context);
				checkListOfCustomClaims(env, context, accessTokenClaimConfig, accessTokenCustomClaims, "customClaims");
			}
		} catch (InitializeException e) {
			throw new ConfigurationException(authorizationCodeGrantConfig, env, context,
					"Cannot validate configuration: " + e.getMessage(), e);
		}
	}

	private static void checkCustomClaimsInIdToken(ConfigurationEnvironment env, ConfigurationContext context,
	                                               PluginConfiguration hybridFlowIdTokenClaimConfig) throws ConfigurationException {
		// An ID token configuration without a "claims" subconfiguration has nothing to check.
		if (null != hybridFlowIdTokenClaimConfig) {
			PluginConfiguration oidcIdTokenClaims =
					effectivePluginPropertyValue(hybridFlowIdTokenClaimConfig, "claims", env, context);
			if (null != oidcIdTokenClaims) {
				List<PluginConfiguration> idTokenCustomClaims =
						effectivePluginListPropertyValue(oidcIdTokenClaims, "customClaims", env, context);
				checkListOfCustomClaims(env, context, oidcIdTokenClaims, idTokenCustomClaims, "customClaims");
			}
		}
	}

	private static void checkListOfCustomClaims(ConfigurationEnvironment env, ConfigurationContext context,
	                                            PluginConfiguration parentConfigOfCustomClaimConfigList,
	                                            List<PluginConfiguration> customClaims,
	                                            String propertyNameOfCustomClaimList) throws ConfigurationException {
		// An empty list cannot break the rule, so the plugin classes are never loaded.
		if (!customClaims.isEmpty()) {
			checkCustomClaimConfigForInvalidConfigurationCombination(env, context, customClaims, parentConfigOfCustomClaimConfigList, propertyNameOfCustomClaimList);
		}
	}

	/**
	 * Collects the display names of every claim whose plugin class is not GenericCustomClaimConfig
	 * or a subtype, then throws if any were found. The HashSet drops duplicates, so two claims
	 * with the same display name are listed once, and the joined order is not fixed. For example,
	 * one generic claim and one claim shown as "X" produce a message listing "X".
	 */
	private static void checkCustomClaimConfigForInvalidConfigurationCombination(ConfigurationEnvironment env,
	                                                                             ConfigurationContext context,
	                                                                             List<PluginConfiguration> customClaimsConfigs,
	                                                                             PluginConfiguration configLevelWithTheInvalidConfiguration,
	                                                                             String propertyNameWithInvalidConfig) throws ConfigurationException {
		Set<String> persistenceRequiringCustomClaimNames = new HashSet<>();
		try {
			for (PluginConfiguration customClaimPlugin : customClaimsConfigs) {
				if (!GenericCustomClaimConfig.class.isAssignableFrom(customClaimPlugin.getPluginClass())) {
					persistenceRequiringCustomClaimNames.add(customClaimPlugin.getPluginClassDisplayName());
				}
			}
		} catch (InitializeException e) {
			throw new ConfigurationException(configLevelWithTheInvalidConfiguration, env, context,
					"Cannot validate configuration: " + e.getMessage(), e);
		}
		if (persistenceRequiringCustomClaimNames.isEmpty()) {
			return;
		}
		// The names are joined with a comma and space, for example "A, B", and the message quotes
		// them.
		String invalidPlugins = String.join(", ", persistenceRequiringCustomClaimNames);
		throw new PropertyConstraintViolationException(propertyNameWithInvalidConfig, configLevelWithTheInvalidConfiguration, env, context,
				"The following custom claim plugins require \"Persist Claims\" enabled: " + quote(invalidPlugins));
	}
}
