/*
 * Defines the configuration for one protected application. It holds the application ID, an
 * optional URI selector, the authentication and authorization flows, gateway roles, identity
 * propagators and the username value provider. Lombok generates the getters, a builder and both
 * constructors. Two accessors are written by hand and replace the generated ones, so the interface
 * gets a domain ApplicationId and an Optional authorization flow. A static validator checks the
 * two flows together against the effective values of their properties.
 */
package com.taldezo.iam.authentication.application.configuration.targetapp;

import com.taldezo.iam.authentication.application.configuration.AuthenticationFlowConfig;
import com.taldezo.iam.authentication.application.configuration.AuthorizationFlowConfig;
import com.taldezo.iam.authentication.application.configuration.idpropagation.IdentityPropagationConfig;
import com.taldezo.iam.common.api.application.configuration.valueprovider.UsernameToPropagateProviderConfig;
import com.taldezo.iam.common.application.configuration.valueprovider.UserPrincipalNameProviderConfig;
import com.taldezo.iam.flow.api.domain.model.flow.ApplicationId;
import com.taldezo.iam.flow.application.configuration.validation.FlowStepIdConfigValidators;
import com.taldezo.iam.login.api.application.configuration.targetapp.URIBasedApplicationSelectorConfig;
import com.taldezo.iam.login.application.configuration.targetapp.ApplicationIdConfig;
import com.taldezo.iam.login.application.configuration.targetapp.WafCredentialProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;
import java.util.Optional;

@Plugin(description = "Specification of authentication, authorization and identity propagation for " +
		"an application to be protected by Airlock IAM.")
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TargetApplicationConfig implements TargetApplicationConfigSpec {

	/**
	 * Compile-time constant, so it can be used as the display name in the annotation on
	 * applicationSelector.
	 */
	private static final String APPLICATION_SELECTOR_DISPLAY_NAME = "Application Selector";

	/**
	 * Required property, but the no-args constructor leaves it null until it is set, and
	 * getApplicationId depends on it.
	 */
	@PluginProperty(description =
			"Unique ID of this application. The ID must be used in the authorization endpoint to indicate " +
					"that access to this application is requested.",
			displayName = "Application ID", optional = false)
	private ApplicationIdConfig applicationId;

	@PluginProperty(description = "Instead of the application ID, an URI might be used in the authorization " +
			"endpoint to indicate that access to this application is requested." +
			"<p>The first application that matches the forward URI is used.<br/></p>" +
			"<p>The selector is <b>ignored for the default application</b>, which is always used when none of " +
			"the other applications match.</p>" +
			"<p>In combination with Authorization Conditions in Protected Self-Service Flows, the Application " +
			"Selector can be used to trigger step-up authentication.</p>",
			displayName = APPLICATION_SELECTOR_DISPLAY_NAME, optional = true)
	private URIBasedApplicationSelectorConfig applicationSelector;

	/**
	 * The annotation refers to AUTHENTICATION_FLOW_DISPLAY_NAME, which is declared below. This is
	 * legal because the constant is a compile-time static final String.
	 */
	@PluginProperty(description =
			"The authentication flow determines the user identity and awards tags to the user session " +
			"for completed authentication steps. After successful completion of the authentication flow, " +
			"the user is considered identified and the tags are awarded, but identity propagation will not be performed " +
				"until the authorization flow is also completed successfully.",
			optional = false, displayName = AUTHENTICATION_FLOW_DISPLAY_NAME)
	private AuthenticationFlowConfig authenticationFlow;
	/**
	 * Public so other code can reuse the same display name as this property.
	 */
	public static final String AUTHENTICATION_FLOW_DISPLAY_NAME = "Authentication Flow";

	@PluginProperty(description =
			"The authorization flow that comes after successful completion of the authentication flow. " +
			"Identity propagation and awarding of Airlock Gateway roles are only done once the authorization " +
			"is successfully completed.",
			displayName = "Authorization Flow", optional = true)
	private AuthorizationFlowConfig authorizationFlow;

	@PluginListProperty(description =
			"<p>These are the Airlock Gateway roles (credentials) that are set after the " +
			"authentication flow and the corresponding authorization flow (if configured) have successfully been completed. " +
			"These roles are used on the Gateway to control the access to protected backends. " +
			"If backend applications need user roles, those must be configured in the identity propagators.</p>" +
			"<p>Depending on the Gateway Settings, these roles either replace the current Gateway roles or are added to them (default).</p>",
			optional = true)
	@Singular
	private List<WafCredentialProviderConfig> airlockGatewayRoles;

	@PluginListProperty(displayName = IDENTITY_PROPAGATION_DISPLAY_NAME,
			description =
			"Identity propagators add cookies and/or headers to the response after successful authorization. " +
			"The identity propagators are applied in the order in which they are configured.",
			optional = true)
	private List<IdentityPropagationConfig> identityPropagation;
	/**
	 * Declared after its use in the annotation on identityPropagation, which compile-time
	 * constants allow.
	 */
	public static final String IDENTITY_PROPAGATION_DISPLAY_NAME = "Identity Propagation";

	/**
	 * If no provider is configured, UserPrincipalNameProviderConfig is named as the default.
	 */
	@PluginProperty(description =
			"Provides a value to be propagated to the backend applications by the identity propagators.",
			optional = true,
			defaultValue = UserPrincipalNameProviderConfig.class)
	private UsernameToPropagateProviderConfig usernameToPropagateProvider;

	/**
	 * Returns the raw config object. getApplicationId is taken by the hand-written method below,
	 * so the field is exposed under this name.
	 */
	public ApplicationIdConfig getId() {
		return applicationId;
	}

	@Override
	public ApplicationId getApplicationId() {
		// Because this method is declared, Lombok does not generate a getter of the same name. The
		// call needs applicationId to be set, otherwise it throws NullPointerException.
		return applicationId.getId();
	}

	@Override
	public Optional<AuthorizationFlowConfig> getAuthorizationFlow() {
		// Replaces the Lombok getter. A null field, for example an unset optional flow, gives
		// Optional.empty().
		return Optional.ofNullable(authorizationFlow);
	}

	@ConfigurationValidator
	static void validateFlowConstraints(
			PluginConfiguration config,
			ConfigurationEnvironment env,
			ConfigurationContext context,
			Environment validationEnvironment)
			throws ConfigurationException {
		// The literal property names must match the field names, and the AUTHENTICATION_FLOW and
		// AUTHORIZATION_FLOW constants in the interface, or the effective values will not be
		// found. Effective values are used so both flows are checked as they would resolve, not
		// only as typed.
		new FlowStepIdConfigValidators(
				config, env, context, false,
				PluginPropertyValueReader.effectivePluginPropertyValue(
						config, "authenticationFlow", env, context),
				PluginPropertyValueReader.effectivePluginPropertyValue(
						config, "authorizationFlow", env, context))
				.validateFlowConstraints();
	}

}
