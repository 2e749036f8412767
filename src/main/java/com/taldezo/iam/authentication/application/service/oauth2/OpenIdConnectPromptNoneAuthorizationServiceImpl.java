/*
 * Runs an OIDC authorization request with prompt=none and turns the outcome into a redirect URI.
 * The request's query string goes to OAuth2AuthorizationService. A successful flow yields the
 * propagated target URI. An invalid-authorization-request error yields the client redirect URI
 * carried in the flow result. Any other outcome, an empty result or a runtime exception becomes an
 * OAuth 2.0 server_error redirect. That redirect is built from the authorization request stored as
 * a flow session attribute, and the method returns empty when no such request exists or building
 * the redirect fails.
 */
package com.taldezo.iam.authentication.application.service.oauth2;

import com.taldezo.iam.authentication.domain.model.idpropagation.TargetUriToPropagate;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.application.service.flow.FlowTerminationService;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2AuthorizationCodeGrantFlowSessionAttribute;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2OidcAuthorizationRequestAttributes;
import com.taldezo.iam.oauth2.domain.model.response.OAuth2ErrorResponseBuilder;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error;
import com.taldezo.iam.oauth2.domain.service.OpenIdProviderUserAgentStateService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.net.URI;
import java.util.Optional;

public final class OpenIdConnectPromptNoneAuthorizationServiceImpl implements OpenIdConnectPromptNoneAuthorizationService {

	private static final ELogger LOG = ELoggerFactory.getLogger(OpenIdConnectPromptNoneAuthorizationServiceImpl.class);

	/**
	 * Each dependency is held as a Provider and resolved with get() at the moment of use, not once
	 * at construction.
	 */
	private final Provider<OAuth2AuthorizationService> authorizationService;
	private final Provider<TargetUriToPropagate> targetUri;
	private final Provider<FlowAttributeRepository> attributes;
	private final Provider<FlowTerminationService> flowTerminationService;
	private final Provider<OpenIdProviderUserAgentStateService> sessionStateService;

	@Inject
	public OpenIdConnectPromptNoneAuthorizationServiceImpl(
		Provider<OAuth2AuthorizationService> authorizationService,
		Provider<TargetUriToPropagate> targetUri,
		Provider<FlowAttributeRepository> attributes,
		Provider<FlowTerminationService> flowTerminationService,
		Provider<OpenIdProviderUserAgentStateService> sessionStateService
	) {
		this.authorizationService = authorizationService;
		this.targetUri = targetUri;
		this.attributes = attributes;
		this.flowTerminationService = flowTerminationService;
		this.sessionStateService = sessionStateService;
	}

	@Override
	public Optional<URI> accessWithPromptNone(URI requestUri) {
		// Runtime exceptions from the flow, from the missing-URI suppliers in accessInternal or
		// from a failed cast are all caught here and answered with a server_error redirect. The
		// result can still be empty when createErrorRedirect cannot build a redirect.
		try {
			return accessInternal(requestUri)
				.or(() -> createErrorRedirect(OAuth2Error.SERVER_ERROR));
		} catch (RuntimeException e) {
			LOG.info("Exception while trying OIDC authorization with prompt=none, returning 'server error': " + e.getMessage());
			return createErrorRedirect(OAuth2Error.SERVER_ERROR);
		}
	}

	private Optional<URI> accessInternal(URI requestUri) {
		// Only the raw query part of the request URI is handed to the authorization service; the
		// path and fragment are not passed.
		FlowResult result = authorizationService.get().authenticationRequest(requestUri.getQuery(), true);

		if (result.flowCompletedSuccessfully()) {
			// On success a propagated target URI must exist. If it is absent, the supplier throws
			// instead of returning empty, so the outer catch turns that case into a server_error
			// redirect.
			return targetUri.get().getTargetUri().or(() -> {
				throw new FailureException("No URI has been propagated, possibly there's no 'OAuth 2.0/OIDC ID Propagator' configured");
			});
		} else if (isInvalidAuthorizationError(result)) {
			// The attribute is cast to URI. A missing value throws FailureException, and a value
			// of another type fails the cast. In both cases the outer handler reports
			// server_error.
			return Optional.ofNullable((URI) result.additionalAttributes().get("clientRedirectUri")).or(() -> {
				throw new FailureException("Flow result is an OAuth2 error but does not contain a client redirect uri");
			});
		} else {
			LOG.info("Internal error in flow, returning 'server error'.");
			// The flow is aborted before the redirect is built, so it does not stay open after an
			// unexpected result.
			flowTerminationService.get().abortFlow();
			return createErrorRedirect(OAuth2Error.SERVER_ERROR);
		}
	}

	private Optional<URI> createErrorRedirect(OAuth2Error error) {
		return createErrorRedirect(error, Optional.empty());
	}

	/**
	 * Returns empty when the code-grant attribute is absent from the flow. When a description is
	 * present, the two-argument buildResponse is used; otherwise the one-argument form is used.
	 * Runtime exceptions are logged and give empty instead of propagating. The shown caller always
	 * passes Optional.empty().
	 */
	private Optional<URI> createErrorRedirect(OAuth2Error error, Optional<String> errorDescription) {
		try {
			return getRequest()
				.map(this::errorRedirectBuilder)
				.map(redirectBuilder -> errorDescription.map(description ->
					redirectBuilder.buildResponse(error, description).redirectUri())
						.orElseGet(() -> redirectBuilder.buildResponse(error).redirectUri()));
		} catch (RuntimeException exception) {
			LOG.info("Exception while trying to determine error redirect: " + exception.getMessage());
			return Optional.empty();
		}
	}

	/**
	 * Reads the authorization request saved with the code-grant flow session attribute. Without
	 * that attribute there is nowhere to send an error.
	 */
	private Optional<OAuth2OidcAuthorizationRequestAttributes> getRequest() {
		return attributes.get().tryGetAttribute(OAuth2AuthorizationCodeGrantFlowSessionAttribute.class).map(ac -> ac.request());
	}

	/**
	 * The response combines the current user-agent session state with the client id, effective
	 * redirect URI, state and response mode of the original request.
	 */
	private OAuth2ErrorResponseBuilder errorRedirectBuilder(OAuth2OidcAuthorizationRequestAttributes request) {
		return OAuth2ErrorResponseBuilder.errorResponseBuilder(
			sessionStateService.get().state(),
			request.clientId(),
			request.effectiveRedirectUri(),
			request.state(),
			request.responseMode());
	}

	/**
	 * Compares by name() rather than by instance, so any error whose name equals
	 * OAUTH2_AUTHORIZATION_SERVER_INVALID_AUTHORIZATION_REQUEST counts, even if its type is
	 * different.
	 */
	private static boolean isInvalidAuthorizationError(FlowResult result) {
		return result.error().isPresent()
			&&
			result.error().get().name().equals(OAuth2AuthorizationService.OAuth2AuthorizationEndpointErrors.OAUTH2_AUTHORIZATION_SERVER_INVALID_AUTHORIZATION_REQUEST.name());
	}

}
