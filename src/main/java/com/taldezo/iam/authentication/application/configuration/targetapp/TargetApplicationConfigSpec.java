package com.taldezo.iam.authentication.application.configuration.targetapp;

import com.taldezo.iam.authentication.application.configuration.AuthenticationFlowConfigSpec;
import com.taldezo.iam.authentication.application.configuration.AuthorizationFlowConfig;
import com.taldezo.iam.authentication.application.configuration.idpropagation.IdentityPropagationConfig;
import com.taldezo.iam.common.api.application.configuration.valueprovider.UsernameToPropagateProviderConfig;
import com.taldezo.iam.flow.api.domain.model.flow.ApplicationId;
import com.taldezo.iam.login.api.application.configuration.targetapp.URIBasedApplicationSelectorConfig;
import com.taldezo.iam.login.application.configuration.targetapp.WafCredentialProviderConfig;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Optional;

/**
 * Read-only view of one target application's authentication, authorization and
 * identity-propagation settings.
 */
public interface TargetApplicationConfigSpec {

	/**
	 * These strings must match the implementing class's field names, because they address plugin
	 * properties by name.
	 */
	String ID_PROPERTY = "applicationId";
	String AUTHENTICATION_FLOW = "authenticationFlow";
	String AUTHORIZATION_FLOW = "authorizationFlow";
	String IDENTITY_PROPAGATION = "identityPropagation";

	/**
	 * @return the unique ID of this application.
	 */
	ApplicationId getApplicationId();

	/**
	 * Instead of the application ID, an URI might be used in the authorization endpoint to indicate
	 * that access to this application is requested.
	 */
	@Nullable
	URIBasedApplicationSelectorConfig getApplicationSelector();

	/**
	 * @return the authentication flow of this application.
	 */
	AuthenticationFlowConfigSpec getAuthenticationFlow();

	/**
	 * @return the authorization flow of this application, which comes after successful completion of the
	 * {@link #getAuthenticationFlow authentication flow}.
	 * <p>
	 * Identity propagation and awarding of Airlock roles are not done until the authorization flow has been
	 * completed successfully.
	 */
	Optional<AuthorizationFlowConfig> getAuthorizationFlow();

	/**
	 * @return roles to be added to the Airlock WAF.
	 */
	List<WafCredentialProviderConfig> getAirlockGatewayRoles();

	/**
	 * Propagators are applied in list order, so reordering changes which cookies or headers are
	 * added.
	 */
	List<IdentityPropagationConfig> getIdentityPropagation();

	/**
	 * The implementation defaults to a UserPrincipalNameProviderConfig when none is configured.
	 */
	UsernameToPropagateProviderConfig getUsernameToPropagateProvider();
}
