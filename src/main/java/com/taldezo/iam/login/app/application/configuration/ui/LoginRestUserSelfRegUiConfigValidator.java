package com.taldezo.iam.login.app.application.configuration.ui;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.flow.application.configuration.validation.FlowStepIdConfigValidators;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.userselfreg.application.configuration.ui.UserSelfRegUiConfigValidator;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Optional;

/**
 * Helper class to validate user self-registration -ui configurations contained in the login-rest user interfaces configurations.
 */
public final class LoginRestUserSelfRegUiConfigValidator {
	// may be <code>null</code> to indicate that no self-registration configuration is available
	@Nullable
	private final PluginConfiguration selfRegConfig;
	private final PluginConfiguration uiConfig;
	private final PluginConfiguration loginappConfig;
	private final ConfigurationEnvironment env;
	private final ConfigurationContext context;


	/**
	 * Validates the user self-registration UI configurations contained in login-rest UIs configuration.
	 *
	 * @throws ConfigurationException
	 */
	public void validateSelfRegUiConfig() throws ConfigurationException {
		PluginConfiguration selfRegUisConfig = PluginPropertyValueReader.effectivePluginPropertyValue(uiConfig, "userSelfRegUi", env, context);
		// Without self-registration UI settings there is nothing to check, and "flowUis" is never
		// read.
		if (selfRegUisConfig == null) {
			// not configured
			return;
		}

		List<PluginConfiguration> selfRegUiConfigs = PluginListPropertyValueReader.effectivePluginListPropertyValue(selfRegUisConfig, "flowUis", env, context);
		// Each registration flow UI is checked in list order. The first invalid one throws, and
		// the remaining UIs are not validated.
		for (PluginConfiguration selfRegUiConfig : selfRegUiConfigs) {
			validateSelfRegUiConfig(selfRegUiConfig);
		}
	}

	private void validateSelfRegUiConfig(PluginConfiguration selfRegUiConfig) throws ConfigurationException {
		// get ID of registration flow
		Optional<String> flowId = FlowStepIdConfigValidators.extractFlowId(selfRegUiConfig, "flowId", env, context);
		// A UI without a flow ID is skipped rather than rejected.
		if (flowId.isEmpty()) {
			return;
		}

		// get the definition of the flow
		Optional<PluginConfiguration> flowConfig = findFlowConfigForId(flowId.get());
		// This is reached when no configured registration flow carries the ID. It is also reached
		// for every ID when selfRegConfig is null.
		if (flowConfig.isEmpty()) {
			throw new PropertyConstraintViolationException("flowId", selfRegUiConfig, env, context, "The referenced user self-registration flow with ID "
					+ LogUtil.quote(flowId.get()) + " is not configured.");
		}

		// The maintenance message checks run only after the self-registration UI itself has
		// passed, since a failure here throws first.
		UserSelfRegUiConfigValidator validator = new UserSelfRegUiConfigValidator(selfRegUiConfig, flowConfig.get(), env, context);
		validator.validate();

		MaintenanceMessageUiConfigValidator maintenanceMessageUiConfigValidator = new MaintenanceMessageUiConfigValidator(selfRegUiConfig,loginappConfig, env,context);
		maintenanceMessageUiConfigValidator.validate();
	}

	/**
	 * Tries to find the flow configuration for the given flow id.
	 *
	 * @param id
	 * 					ID of the flow
	 * @return flow configuration for the given id if present
	 * @throws PropertyTypeMismatchException
	 */
	private Optional<PluginConfiguration> findFlowConfigForId(String id) throws PropertyTypeMismatchException {
		// Without a self-registration configuration, no flow can be resolved, so every UI that
		// names a flow fails in the caller.
		if (selfRegConfig == null) {
			return Optional.empty();
		}
		PluginConfiguration defaultFlowConfig = PluginPropertyValueReader.effectivePluginPropertyValue(selfRegConfig, "defaultFlow", env, context);
		if (defaultFlowConfig != null) {
			// The default flow is compared before the "flows" list. If both carry the same ID, the
			// default flow is returned.
			Optional<String> flowId = FlowStepIdConfigValidators.extractFlowId(defaultFlowConfig, "flowId", env, context);
			if (flowId.isPresent() && flowId.get().equals(id)) {
				return Optional.of(defaultFlowConfig);
			}
		}
		// Flows are compared in list order and the first equal ID wins. Entries without a flow ID
		// never match.
		List<PluginConfiguration> flowConfigs = PluginListPropertyValueReader.effectivePluginListPropertyValue(selfRegConfig, "flows", env, context);
		for (PluginConfiguration flowConfig : flowConfigs) {
			Optional<String> flowId = FlowStepIdConfigValidators.extractFlowId(flowConfig, "flowId", env, context);
			if (flowId.isPresent() && flowId.get().equals(id)) {
				return Optional.of(flowConfig);
			}
		}
		return Optional.empty();
	}

	/**
	 * @param selfRegConfig
	 * 					self-registration configuration to be validated - may be <code>null</code>
	 * @param uiConfig
	 * 					UI settings contained in login-rest UIs configuration
	 * @param loginappConfig
	 * 					login application configuration
	 * @param env
	 * 					the configuration environment passed to the Validator
	 * @param context
	 * 					the configuration context passed to the Validator
	 */
	@SuppressFBWarnings(justification = "generated code")
	public LoginRestUserSelfRegUiConfigValidator(@Nullable PluginConfiguration selfRegConfig, PluginConfiguration uiConfig, PluginConfiguration loginappConfig, ConfigurationEnvironment env, ConfigurationContext context) {
		this.selfRegConfig = selfRegConfig;
		this.uiConfig = uiConfig;
		this.loginappConfig = loginappConfig;
		this.env = env;
		this.context = context;
	}

}
