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
import com.taldezo.iam.publicselfservice.application.configuration.ui.PublicSelfServiceUiConfigValidator;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Optional;

/**
 * Helper class to validate public self-service -ui configurations contained in the login-rest user interfaces configurations.
 */
public final class LoginRestPublicSelfServiceUiConfigValidator {
	// may be <code>null</code> to indicate that no self-service configuration is available
	@Nullable
	private final PluginConfiguration publicSelfServiceFlowsConfig;
	private final PluginConfiguration uiConfig;
	private final PluginConfiguration loginappConfig;
	private final ConfigurationEnvironment env;
	private final ConfigurationContext context;


	/**
	 * Validates the public self-service UI configurations contained in login-rest UIs configuration.
	 *
	 * @throws ConfigurationException
	 */
	public void validate() throws ConfigurationException {
		PluginConfiguration publicSelfServiceUisConfig = PluginPropertyValueReader.effectivePluginPropertyValue(uiConfig, "publicSelfServiceUi", env, context);
		// Without public self-service UI settings there is nothing to check, and "flowUis" is
		// never read.
		if (publicSelfServiceUisConfig == null) {
			// not configured
			return;
		}
		List<PluginConfiguration> uiConfigs = PluginListPropertyValueReader.effectivePluginListPropertyValue(publicSelfServiceUisConfig, "flowUis", env, context);
		// Each flow UI is checked in list order. The first invalid one throws, and later UIs are
		// not validated.
		for (PluginConfiguration publicSelfServiceUiConfig : uiConfigs) {
			validatePublicSelfServiceUiConfig(publicSelfServiceUiConfig);
		}
	}

	private void validatePublicSelfServiceUiConfig(PluginConfiguration selfServiceUiConfig) throws ConfigurationException {
		// get ID of self-service flow
		Optional<String> flowId = FlowStepIdConfigValidators.extractFlowId(selfServiceUiConfig, "flowId", env, context);
		// A UI without a flow ID is skipped rather than rejected.
		if (flowId.isEmpty()) {
			return;
		}

		// get the definition of the flow
		Optional<PluginConfiguration> flowConfig = findPublicSelfServiceFlowConfigForId(flowId.get());
		// This is reached when no configured flow carries the ID. It is also reached for every ID
		// when publicSelfServiceFlowsConfig is null.
		if (flowConfig.isEmpty()) {
			throw new PropertyConstraintViolationException("flowId", selfServiceUiConfig, env, context, "The referenced public self-service flow with ID "
					+ LogUtil.quote(flowId.get()) + " is not configured.");
		}

		// The maintenance message checks run only after the self-service UI itself has passed,
		// because a failure here throws first.
		PublicSelfServiceUiConfigValidator validator = new PublicSelfServiceUiConfigValidator(selfServiceUiConfig, flowConfig.get(), env, context);
		validator.validate();

		MaintenanceMessageUiConfigValidator maintenanceMessageUiConfigValidator = new MaintenanceMessageUiConfigValidator(selfServiceUiConfig,loginappConfig, env,context);
		maintenanceMessageUiConfigValidator.validate();
	}

	/**
	 * Tries to find the flow configuration for the given flow id.
	 *
	 * @param flowId
	 * 					ID of the flow
	 * @return public self-service flow configuration for the given ID if present
	 * @throws PropertyTypeMismatchException
	 */
	private Optional<PluginConfiguration> findPublicSelfServiceFlowConfigForId(String flowId) throws PropertyTypeMismatchException {
		// Without a public self-service flows configuration, no flow ID can be resolved, so every
		// referencing UI fails in the caller.
		if (publicSelfServiceFlowsConfig == null) {
			return Optional.empty();
		}

		// There is no default flow here; only the "flows" list is searched. The first entry with
		// an equal flow ID wins, and entries without an ID never match.
		List<PluginConfiguration> flowsConfig = PluginListPropertyValueReader.effectivePluginListPropertyValue(publicSelfServiceFlowsConfig, "flows", env, context);
		for (PluginConfiguration flowConfig : flowsConfig) {
			Optional<String> referencedFlowId = FlowStepIdConfigValidators.extractFlowId(flowConfig, "flowId", env, context);
			if (referencedFlowId.isPresent() && referencedFlowId.get().equals(flowId)) {
				return Optional.of(flowConfig);
			}
		}
		return Optional.empty();
	}

	/**
	 * @param publicSelfServiceFlowsConfig
	 * 					public self-service flows configuration to be validated - may be <code>null</code>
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
	public LoginRestPublicSelfServiceUiConfigValidator(@Nullable PluginConfiguration publicSelfServiceFlowsConfig, PluginConfiguration uiConfig, PluginConfiguration loginappConfig, ConfigurationEnvironment env, ConfigurationContext context) {
		this.publicSelfServiceFlowsConfig = publicSelfServiceFlowsConfig;
		this.uiConfig = uiConfig;
		this.loginappConfig = loginappConfig;
		this.env = env;
		this.context = context;
	}
}
