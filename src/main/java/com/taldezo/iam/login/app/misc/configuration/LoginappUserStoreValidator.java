/*
 * Decides whether the login app configuration may leave out a user store, and throws
 * MandatoryPropertyMissingException for "userStore" when something configured needs one. A
 * configured user store ends the check at once. Otherwise the checks run in a fixed order and the
 * first one that fails throws: self-registration or public self-service flows, then authentication
 * flows that are not all persistencyless, then protected self-services that use list-type services
 * or flows that are not custom and persistencyless. Every property read resolves its effective
 * value through the same environment and context fields.
 */
package com.taldezo.iam.login.app.misc.configuration;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.framework.misc.exception.MandatoryPropertyMissingException;
import com.taldezo.iam.selfservice.application.configuration.flow.CustomProtectedSelfServiceFlowConfig;

import lombok.RequiredArgsConstructor;

import java.util.ArrayList;
import java.util.List;

import static com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader.effectiveBooleanPropertyValue;
import static com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader.effectivePluginListPropertyValue;
import static com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader.effectivePluginPropertyValue;

/**
 * Lombok builds the single constructor from the three final fields, in the order they are
 * declared.
 */
@RequiredArgsConstructor
final class LoginappUserStoreValidator {

	/**
	 * Root login app configuration that all the top-level properties are read from.
	 */
	private final PluginConfiguration loginappConfig;
	private final ConfigurationEnvironment env;
	private final ConfigurationContext context;

	/**
	 * Returns normally in two cases: a user store is set, or everything configured can run without
	 * one. For example, with no user store, no self-registration or public flows, and only
	 * persistencyless authentication flows, the method returns without throwing.
	 */
	void validateUserStoreRequired() throws ConfigurationException {
		PluginConfiguration userStoreConfig = effectivePluginPropertyValue(loginappConfig, "userStore", env, context);
		if (userStoreConfig != null) {
			return;
		}
		PluginConfiguration selfRegFlowsConfig = effectivePluginPropertyValue(loginappConfig, "selfRegFlows", env, context);
		PluginConfiguration publicSelfServiceFlowsConfig =
				effectivePluginPropertyValue(loginappConfig, "publicSelfServiceFlows", env, context);
		// These two properties need a store whatever they contain, so their presence alone is
		// enough to fail.
		if (selfRegFlowsConfig != null || publicSelfServiceFlowsConfig != null) {
			throw new MandatoryPropertyMissingException("userStore", loginappConfig, env, context);
		}

		PluginConfiguration authFlowsConfig =
				effectivePluginPropertyValue(loginappConfig, "authenticationFlows", env, context);
		// Leaving out authentication flows entirely passes this step.
		if (authFlowsConfig != null && !hasOnlyPersistencyLessAuthFlows(authFlowsConfig)) {
			throw new MandatoryPropertyMissingException("userStore", loginappConfig, env, context);
		}

		PluginConfiguration protectedSelfServicesConfig =
				effectivePluginPropertyValue(loginappConfig, "protectedSelfServices", env, context);
		if (protectedSelfServicesConfig != null && !hasOnlyPersistencyLessProtectedFlows(protectedSelfServicesConfig)) {
			throw new MandatoryPropertyMissingException("userStore", loginappConfig, env, context);
		}
	}

	/**
	 * Collects the optional default application and the application list into one list. It returns
	 * false at the first flow whose "persistencyless" flag is false. Applications without an
	 * authentication flow are skipped, and an empty list gives true. For example, a default
	 * application with a persistencyless flow plus one application whose flag is false gives
	 * false.
	 */
	private boolean hasOnlyPersistencyLessAuthFlows(PluginConfiguration authFlowsConfig)
			throws PropertyTypeMismatchException, PropertyConstraintViolationException {
		List<PluginConfiguration> appConfigs = new ArrayList<>();
		PluginConfiguration defaultApp = effectivePluginPropertyValue(authFlowsConfig, "defaultApplication", env, context);
		if (defaultApp != null) {
			appConfigs.add(defaultApp);
		}
		List<PluginConfiguration> otherApps =
				effectivePluginListPropertyValue(authFlowsConfig, "applications", env, context);
		appConfigs.addAll(otherApps);

		for (PluginConfiguration appConfig : appConfigs) {
			PluginConfiguration authFlow = effectivePluginPropertyValue(appConfig, "authenticationFlow", env, context);
			if (authFlow == null) {
				continue;
			}
			boolean persistencyLess = effectiveBooleanPropertyValue(authFlow, "persistencyless", env, context);
			if (!persistencyLess) {
				return false;
			}
		}
		return true;
	}

	private boolean hasOnlyPersistencyLessProtectedFlows(PluginConfiguration selfServicesConfig)
			throws PropertyTypeMismatchException, PropertyConstraintViolationException {
		// Any list-type self-service makes a user store mandatory before any flow is looked at.
		if (hasAnyProtectedListSelfService(selfServicesConfig)) {
			return false;
		}
		PluginConfiguration selfServiceFlowsConfig =
				effectivePluginPropertyValue(selfServicesConfig, "selfServiceFlows", env, context);
		// Protected self-services without a flows block need no persistence.
		if (selfServiceFlowsConfig == null) {
			return true;
		}
		List<PluginConfiguration> selfServiceConfigs =
				effectivePluginListPropertyValue(selfServiceFlowsConfig, "flows", env, context);
		for (PluginConfiguration selfService : selfServiceConfigs) {
			// A flow whose plugin class is not custom fails, even before its persistencyless flag
			// is read.
			if (!isCustomSelfServiceFlowConfig(selfService)) {
				return false;
			}
			boolean persistencyLess = effectiveBooleanPropertyValue(selfService, "persistencyless", env, context);
			if (!persistencyLess) {
				return false;
			}
		}
		return true;
	}

	private boolean hasAnyProtectedListSelfService(PluginConfiguration protectedSelfServicesConfig)
			throws PropertyTypeMismatchException {
		return effectivePluginPropertyValue(protectedSelfServicesConfig, "airlock2FADeviceList", env, context) != null ||
				effectivePluginPropertyValue(protectedSelfServicesConfig, "mtanNumberList", env, context) != null ||
				effectivePluginPropertyValue(protectedSelfServicesConfig, "crontoDeviceList", env, context) != null ||
				effectivePluginPropertyValue(protectedSelfServicesConfig, "fidoCredentialList", env, context) != null ||
				effectivePluginPropertyValue(protectedSelfServicesConfig, "accountLinkingLists", env, context) != null ||
				effectivePluginPropertyValue(protectedSelfServicesConfig, "oAuth2SessionList", env, context) != null ||
				effectivePluginPropertyValue(protectedSelfServicesConfig, "rememberMeDeviceList", env, context) != null ||
				effectivePluginPropertyValue(protectedSelfServicesConfig, "oAuth2ConsentList", env, context) != null;
	}

	/**
	 * If the plugin class cannot be resolved, the flow counts as not custom, so the caller
	 * requires a user store.
	 */
	private static boolean isCustomSelfServiceFlowConfig(PluginConfiguration selfService) {
		try {
			return CustomProtectedSelfServiceFlowConfig.class.isAssignableFrom(selfService.getPluginClass());
		} catch (InitializeException e) {
			return false;
		}
	}
}
