package com.taldezo.iam.login.app.application.configuration.ui;

import com.taldezo.iam.authentication.application.configuration.ui.AuthenticationUiConfigValidator;
import com.taldezo.iam.authentication.application.configuration.ui.AuthenticationUiConfigValidatorUtil;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.login.rest.application.configuration.ui.LoginRestUisConfigValidator;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Optional;

/**
 * Helper class to validate authentication-ui configurations contained in the login-rest user interfaces configurations.
 */
public final class LoginRestAuthUiConfigValidator {
	// may be <code>null</code> to indicate that no authentication flows configuration is available
	@Nullable
	private final PluginConfiguration authFlowsConfig;
	private final PluginConfiguration uiConfig;
	private final PluginConfiguration loginappConfig;
	private final ConfigurationEnvironment env;
	private final ConfigurationContext context;

	/**
	 * Validates the authentication UI configurations contained in login-rest UIs configuration.
	 *
	 * @throws ConfigurationException
	 */
	public void validateAuthUiConfig() throws ConfigurationException {
		// Every authentication UI found in the login-rest UIs configuration is checked in turn.
		// The first invalid one throws and stops the loop.
		List<PluginConfiguration> authUiConfigs = AuthenticationUiConfigValidatorUtil.authenticationUiConfigs(LoginRestUisConfigValidator.authenticationUisConfig(uiConfig, env, context), env, context);
		for (PluginConfiguration authUiConfig : authUiConfigs) {
			validateAuthUiConfig(authUiConfig);
		}
	}

	private void validateAuthUiConfig(PluginConfiguration authUiConfig) throws ConfigurationException {
		// get name of target application
		Optional<String> appId = AuthenticationUiConfigValidatorUtil.extractApplicationId(authUiConfig, "targetApplicationId", env, context);
		// A UI without a target application ID is skipped rather than rejected.
		if (appId.isEmpty()) {
			return;
		}

		// get the definition of the target application
		Optional<PluginConfiguration> targetApp = findTargetAppForId(appId.get());
		// This covers an ID that no configured application carries. It also covers every ID when
		// authFlowsConfig is null, because the lookup then finds nothing.
		if (targetApp.isEmpty()) {
			throw new PropertyConstraintViolationException("targetApplicationId", authUiConfig, env, context, "The referenced application with ID "
					+ LogUtil.quote(appId.get()) + " is not configured.");
		}

		// The maintenance message checks run only after the authentication UI itself has passed,
		// since a failure here throws first.
		AuthenticationUiConfigValidator validator = new AuthenticationUiConfigValidator(authUiConfig, targetApp.get(), env, context);
		validator.validate();

		MaintenanceMessageUiConfigValidator maintenanceMessageUiConfigValidator = new MaintenanceMessageUiConfigValidator(authUiConfig,loginappConfig, env,context);
		maintenanceMessageUiConfigValidator.validate();
	}

	/**
	 * Tries to find the target application for the given application ID.
	 *
	 * @param applicationId
	 * 					ID of the target application
	 * @return target application
	 * @throws ConfigurationException
	 */
	private Optional<PluginConfiguration> findTargetAppForId(String applicationId) throws ConfigurationException {
		// With no authentication flows configuration, no application can be resolved. Every UI
		// that names a target then fails in the caller.
		if (authFlowsConfig == null) {
			return Optional.empty();
		}
		PluginConfiguration defaultAppConfig = PluginPropertyValueReader.effectivePluginPropertyValue(authFlowsConfig, "defaultApplication", env, context);
		if (defaultAppConfig != null) {
			// The default application is compared before the "applications" list. If both carry
			// the same ID, the default one is returned.
			Optional<String> appId = AuthenticationUiConfigValidatorUtil.extractApplicationId(defaultAppConfig, "applicationId", env, context);
			if (appId.isPresent() && appId.get().equals(applicationId)) {
				return Optional.of(defaultAppConfig);
			}
		}
		// Applications are compared in list order and the first equal ID wins. Entries without an
		// application ID never match.
		List<PluginConfiguration> appConfigs = PluginListPropertyValueReader.effectivePluginListPropertyValue(authFlowsConfig, "applications", env, context);
		for (PluginConfiguration appConfig : appConfigs) {
			Optional<String> appId = AuthenticationUiConfigValidatorUtil.extractApplicationId(appConfig, "applicationId", env, context);
			if (appId.isPresent() && appId.get().equals(applicationId)) {
				return Optional.of(appConfig);
			}
		}
		return Optional.empty();
	}


	/**
	 * @param authFlowsConfig
	 * 					authentication flows configuration to be validated - may be <code>null</code>
	 * @param uiConfig
	 * 					UI settings contained in login-rest UIs configuration.
	 * @param loginappConfig
	 * 					login application configuration
	 * @param env
	 * 					the configuration environment passed to the Validator
	 * @param context
	 * 					the configuration context passed to the Validator
	 */
	@SuppressFBWarnings(justification = "generated code")
	public LoginRestAuthUiConfigValidator(@Nullable PluginConfiguration authFlowsConfig, PluginConfiguration uiConfig, PluginConfiguration loginappConfig, ConfigurationEnvironment env, ConfigurationContext context) {
		this.authFlowsConfig = authFlowsConfig;
		this.uiConfig = uiConfig;
		this.loginappConfig = loginappConfig;
		this.env = env;
		this.context = context;
	}
}
