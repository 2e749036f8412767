package com.taldezo.iam.login.app.misc.configuration.oneshot;

import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.login.app.misc.oneshot.AirlockOneShotAuthenticationWorkflow;
import com.taldezo.iam.login.app.misc.session.UserSpecificRoleTimeoutCalculator;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import java.util.regex.Pattern;

/**
 * Configuration of a target application/service for a one-shot authentication.
 *
 */
public interface OneShotTargetApplication {

	/**
	 * The pattern to match the URL, that the user tried to access before entering the IAM.
	 *
	 * @return The pattern to match the URL
	 */
	Pattern getUrlPattern();

	/**
	 * Create the one-shot authentication workflow to use for this target application.
	 *
	 * @param gatewayConfig configuration of the gateway that sent the one-shot request
	 * @param configurationContext the configuration context
	 * @param userSpecificRoleTimeoutCalculator user-specific role-timeout calculator
	 * @return the created One-Shot authentication workflow
	 */
	AirlockOneShotAuthenticationWorkflow createWorkflow(AirlockGatewayConfig gatewayConfig,
			ConfigurationContext configurationContext,
			UserSpecificRoleTimeoutCalculator userSpecificRoleTimeoutCalculator);

}
