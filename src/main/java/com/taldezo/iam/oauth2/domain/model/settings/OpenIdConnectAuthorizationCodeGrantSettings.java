/*
 * Immutable settings for the OpenID Connect authorization code grant, built through the Lombok
 * builder or the all-args constructor and read through generated getters; each field marked
 * NonNull gets a null check at construction, so build() throws when one is unset.
 */
package com.taldezo.iam.oauth2.domain.model.settings;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.application.configuration.OpenIdConnectAcrClaimConfig;
import com.taldezo.iam.oauth2.application.configuration.scopepolicy.ScopePolicyConfig;
import com.taldezo.iam.oauth2.domain.model.PkceCodeChallengeMethod;

import java.util.Optional;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

@Getter
@AllArgsConstructor
@Builder
public class OpenIdConnectAuthorizationCodeGrantSettings implements OAuth2OidcAuthorizationCodeGrantSettings {

	/**
	 * Because this final field is initialized here, Lombok leaves it out of the constructor and
	 * builder, so it is always true.
	 */
	private final boolean requireRedirectUri = true;
	@NonNull
	private final ScopePolicyConfig scopePolicy;
	@NonNull
	private final Set<OAuth2Scope> alwaysGrantedScopes;
	@NonNull
	private final PkceCodeChallengeMethod pkceCodeChallengeMethod;
	private final boolean logOnInfo;
	private final boolean allowEmptyScope;
	private final int authorizationCodeExpiresIn;

    private final int idTokenExpiresIn;
	@NonNull
	private final OAuth2ApplicationFlowSelectionSettings flowSelectionSettings;

    /**
     * Missing configuration must be passed as Optional.empty(); a null fails the NonNull check.
     */
    @NonNull
    private final Optional<OpenIdConnectAcrClaimConfig> acrFlowConfig;

	@NonNull
	private final Optional<HybridFlowSettings> hybridFlowSettings;
	@NonNull
	private final OAuth2SupportedResponseModes supportedResponseModes;
	private final boolean pushedAuthorizationRequestsEnabled;
	private final boolean pushedAuthorizationRequestsRequired;

}
