/*
 * Builds an OpenID Connect ID token for the authorization code flow and stores it for the
 * session's user. The single public method first resolves an ACR value through an optional
 * selector. It bundles that value with the granted scopes, the request nonce and the user-agent
 * session id. It then creates a new OAuth2-type token record, gives it a random key and the
 * configured lifetime, and assigns it. Each collaborator is obtained through Provider.get() where
 * it is used. A persistence failure is logged and surfaced as a FailureException.
 */
package com.taldezo.iam.oauth2.domain.service.persistence;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.token.KnownTokenTypes;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.domain.model.acr.OpenIdConnectAcrValue;
import com.taldezo.iam.oauth2.domain.model.codegrant.OpenIdConnectAuthenticationRequestAttributes;
import com.taldezo.iam.oauth2.domain.model.logger.IntegrationLoggerFactory;
import com.taldezo.iam.oauth2.domain.model.oidc.OidcUserAgentSessionId;
import com.taldezo.iam.oauth2.domain.model.token.IdTokenInfo;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2TokenKey;
import com.taldezo.iam.oauth2.domain.model.token.OpenIDConnectTokenTableIDToken;
import com.taldezo.iam.oauth2.domain.model.token.SessionInfo;
import com.taldezo.iam.oauth2.domain.service.acr.OpenIdConnectIdTokenAcrSelection;
import com.taldezo.iam.oauth2.domain.service.codegrant.CodeFlowOpenIdConnectIdTokenGenerator;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2RandomTokenGenerator;
import com.taldezo.iam.plugin.api.config.LogTypes;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Provider;

import java.util.Optional;
import java.util.Set;

/**
 * An {@link OpenIDConnectTokenTableIDToken} generator for the authorization code grant where the parameter
 * {@code nonce} must be supported. Implements {@link CodeFlowOpenIdConnectIdTokenGenerator}.
 */
public final class CodeFlowOpenIdConnectIdTokenGeneratorImpl implements CodeFlowOpenIdConnectIdTokenGenerator {
	/**
	 * The binding for the optional ACR selector must be registered under this name, because the
	 * constructor's acrSelection parameter is qualified with it.
	 */
	public static final String CODE_FLOW_ACR_SELECTION = "codeFlowAcrSelection";
	private final Provider<CodeFlowOpenIdConnectIdTokenLifetime> tokenLifetime;
	private final Provider<TokenDataProvider> tokenDataProvider;
	private final Provider<OAuth2RandomTokenGenerator> randomTokenGenerator;
	/**
	 * May hold an empty Optional, in which case no ACR is ever selected and the ID token carries
	 * an empty ACR.
	 */
	private final Provider<Optional<OpenIdConnectIdTokenAcrSelection>> acrSelection;
	private final Provider<IntegrationLoggerFactory> loggerFactory;

	@Inject
	public CodeFlowOpenIdConnectIdTokenGeneratorImpl(final Provider<CodeFlowOpenIdConnectIdTokenLifetime> tokenLifetime,
			final Provider<TokenDataProvider> tokenDataProvider,
			final Provider<OAuth2RandomTokenGenerator> randomTokenGenerator,
			final @Named(CODE_FLOW_ACR_SELECTION) Provider<Optional<OpenIdConnectIdTokenAcrSelection>> acrSelection,
			final Provider<IntegrationLoggerFactory> loggerFactory) {
		this.tokenLifetime = tokenLifetime;
		this.tokenDataProvider = tokenDataProvider;
		this.randomTokenGenerator = randomTokenGenerator;
		this.acrSelection = acrSelection;
		this.loggerFactory = loggerFactory;
	}

	@Override
	public void generateAndAssignIdToken(OpenIdConnectAuthenticationRequestAttributes oidcRequest,
			SessionInfo sessionInfo,
			Set<OAuth2Scope> grantedScopes,
			Optional<OidcUserAgentSessionId> oidcUserAgentSessionId) {

		// The result is empty either when no selector is bound or when the selector finds no match
		// for the requested acr_values and client id.
		Optional<OpenIdConnectAcrValue> selectedAcr =
				acrSelection.get().flatMap(s -> s.select(oidcRequest.acrValues(), oidcRequest.clientId()));

		IdTokenInfo idTokenInfo = new IdTokenInfo(grantedScopes, oidcRequest.nonce(), selectedAcr, oidcUserAgentSessionId);

		try {
			// A fresh persistent record typed as an OAuth2 token becomes the delegate that the ID
			// token wraps.
			TokenBean delegate = tokenDataProvider.get().createNewToken(KnownTokenTypes.OAUTH2.getId());
			OAuth2TokenKey idTokenKey = randomTokenGenerator.get().generateKey();
			// The expiry comes from the injected lifetime record's tokenExpiresIn value, read on
			// every call.
			OpenIDConnectTokenTableIDToken idToken = OpenIDConnectTokenTableIDToken.createOpenIDConnectIDToken(delegate,
					idTokenKey,
					idTokenInfo,
					sessionInfo,
					tokenLifetime.get().tokenExpiresIn());
			// The session's username is passed for both user arguments when linking the stored
			// delegate.
			tokenDataProvider.get().assign(idToken.getDelegate(), sessionInfo.getUsername(), sessionInfo.getUsername());

		} catch (PersisterException e) {
			// Only PersisterException from record creation, key generation or assignment is caught
			// here.
			getLogger().warn(LogTypes.PLUGIN_INFO,
					"OpenID Connect: Couldn't generate ID token for authorization code flow");
			// The method declares no checked exceptions, so FailureException must be unchecked and
			// propagates to the caller without the original cause attached.
			throw new FailureException("ID token generation and assignment for authorization code flow failed");
		}

	}

	/**
	 * A new logger is created on every call, which in this class only happens on the failure path.
	 */
	private ELogger getLogger() {
		return loggerFactory.get().create(CodeFlowOpenIdConnectIdTokenGeneratorImpl.class);
	}

}
