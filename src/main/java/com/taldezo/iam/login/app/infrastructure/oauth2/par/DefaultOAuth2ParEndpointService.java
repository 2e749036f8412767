/*
 * Handles Pushed Authorization Requests for an authorization server. It authenticates the calling
 * client, parses and validates the pushed parameters, and stores them as a query string under a
 * new request URI that expires. handleParRequest drives the flow and throws when the server has no
 * PAR settings, so isParDisabled is the check to run first. The configured endpoint mode chooses
 * OpenID Connect or plain OAuth 2.0 parsing and validation. Client, parse and validation failures
 * come back as OAuth2ParError results, not exceptions; the exception is a client ID that cannot be
 * resolved from either source.
 */
package com.taldezo.iam.login.app.infrastructure.oauth2.par;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthenticationPayload;
import com.taldezo.iam.oauth2.api.domain.service.clientauthentication.OAuth2ClientAuthenticationParser;
import com.taldezo.iam.oauth2.application.service.par.OAuth2ParEndpointService;
import com.taldezo.iam.oauth2.domain.model.AuthorizationErrorResult;
import com.taldezo.iam.oauth2.domain.model.OAuth2Response;
import com.taldezo.iam.oauth2.domain.model.authorization.OAuth2AuthorizationEndpointMode;
import com.taldezo.iam.oauth2.domain.model.codegrant.AuthorizationCodeRequestParser;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2AuthorizationCodeGrantRequestParseException;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2AuthorizationRequest;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2CodeGrantSettings;
import com.taldezo.iam.oauth2.domain.model.codegrant.OpenIdConnectAuthenticationRequest;
import com.taldezo.iam.oauth2.domain.model.par.OAuth2AuthorizationRequestQuery;
import com.taldezo.iam.oauth2.domain.model.par.OAuth2ParError;
import com.taldezo.iam.oauth2.domain.model.par.OAuth2ParRequestRepository;
import com.taldezo.iam.oauth2.domain.model.par.OAuth2ParRequestUri;
import com.taldezo.iam.oauth2.domain.model.par.OAuth2ParResponse;
import com.taldezo.iam.oauth2.domain.model.settings.OAuth2ParSettings;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error;
import com.taldezo.iam.oauth2.domain.service.clientauthentication.OAuth2ClientAuthenticationService;
import com.taldezo.iam.oauth2.domain.service.codegrant.OAuth2AuthorizationCodeRequestValidator;
import com.taldezo.iam.oauth2.domain.service.codegrant.OpenIdConnectAuthenticationCodeRequestValidator;
import com.taldezo.iam.oauth2.domain.service.settings.OAuth2SettingsExtractor;
import com.taldezo.iam.oauth2.infrastructure.request.OAuth2HttpServletRequestWrapper;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class DefaultOAuth2ParEndpointService implements OAuth2ParEndpointService {

	private static final ELogger LOG = ELoggerFactory.getLogger(DefaultOAuth2ParEndpointService.class);

	/**
	 * Every collaborator is a Provider fetched with get() at each use, so instances come from the
	 * injector's scope at call time rather than at construction.
	 */
	private final Provider<OAuth2SettingsExtractor> settingsExtractor;
	private final Provider<OAuth2ClientAuthenticationService<OAuth2ClientAuthenticationPayload>> authenticationService;
	private final Provider<OAuth2ClientAuthenticationParser<OAuth2ClientAuthenticationPayload>> authenticationParser;
	private final Provider<OAuth2ParRequestRepository> repository;
	/**
	 * Gives the externally visible request URI. It is used both to wrap the servlet request for
	 * client authentication and as the request URI handed to the parsers.
	 */
	private final Provider<ExternalUriInfo> externalUriInfo;
	private final Provider<OAuth2AuthorizationCodeRequestValidator> oauth2RequestValidator;
	private final Provider<OpenIdConnectAuthenticationCodeRequestValidator> oidcRequestValidator;
	/**
	 * Source of the current instant from which each stored request's expiry is computed.
	 */
	private final Provider<TimeProvider> timeProvider;

	@Inject
	public DefaultOAuth2ParEndpointService(Provider<OAuth2SettingsExtractor> settingsExtractor,
					Provider<OAuth2ClientAuthenticationService<OAuth2ClientAuthenticationPayload>> authenticationService,
					Provider<OAuth2ClientAuthenticationParser<OAuth2ClientAuthenticationPayload>> authenticationParser,
					Provider<OAuth2ParRequestRepository> repository, Provider<ExternalUriInfo> externalUriInfo,
					Provider<OAuth2AuthorizationCodeRequestValidator> oauth2RequestValidator,
					Provider<OpenIdConnectAuthenticationCodeRequestValidator> oidcRequestValidator,
					Provider<TimeProvider> timeProvider) {
		this.settingsExtractor = settingsExtractor;
		this.authenticationService = authenticationService;
		this.authenticationParser = authenticationParser;
		this.repository = repository;
		this.externalUriInfo = externalUriInfo;
		this.oauth2RequestValidator = oauth2RequestValidator;
		this.oidcRequestValidator = oidcRequestValidator;
		this.timeProvider = timeProvider;
	}

	@Override
	public boolean isParDisabled(AuthorizationServerId authorizationServerId) {
		// True when the server has no code grant settings, or has them but without PAR settings.
		return oAuth2ParSettings(authorizationServerId).isEmpty();
	}

	@Override
	public Result<OAuth2ParResponse, OAuth2ParError> handleParRequest(HttpServletRequest servletRequest,
			AuthorizationServerId authorizationServerId, Optional<OAuth2ClientId> clientIdFromRequest,
			Map<String, List<String>> authorizationParameters) {

		// This is thrown, not returned as an OAuth2ParError, so a disabled server must be ruled
		// out with isParDisabled to get a result instead of an exception.
		if (isParDisabled(authorizationServerId)) {
			throw new IllegalStateException("Pushed Authorization Requests are disabled.");
		}
		Optional<OAuth2ClientAuthentication> authentication = oAuth2ClientAuthentication(servletRequest);
		// Resolved before the authentication check. When authentication is empty and no client ID
		// parameter was sent, the ViolationException from resolveClientId propagates instead of
		// the INVALID_CLIENT failure below.
		OAuth2ClientId clientId = resolveClientId(clientIdFromRequest,
				authentication.map(OAuth2ClientAuthentication::getPayload));

		// Both client failures give the same INVALID_CLIENT description, so only the log lines
		// tell them apart.
		if (authentication.isEmpty()) {
			LOG.info("Failed to validate PAR request: Client authentication failed.");
			return Result.failure(
							new OAuth2ParError(OAuth2Error.INVALID_CLIENT, "Client authentication failed."));
		} else if (!clientIdMatchesAuthentication(clientIdFromRequest, authentication.get())) {
			LOG.info("Failed to validate PAR request: Client ID does not match the authenticated client.");
			return Result.failure(
							new OAuth2ParError(OAuth2Error.INVALID_CLIENT, "Client authentication failed."));
		} else {
			try {
				// The settings are read again here, and orElseThrow relies on the entry check
				// having found them. OIDC mode selects OpenID Connect parsing and validation; any
				// other mode uses plain OAuth 2.0.
				if (oAuth2ParSettings(authorizationServerId).orElseThrow().endpointMode()
								== OAuth2AuthorizationEndpointMode.OIDC) {
					// On successful validation the query is stored and its request URI returned; a
					// validation failure is carried through unchanged as this method's failure.
					return validateOidcParRequest(externalUriInfo.get().getRequestUri(),
									servletRequest.getContentType(), authorizationParameters)
									.mapResult(attrs -> persistAuthorizationRequest(attrs, authorizationServerId, clientId))
									.orMapFailure(Result::failure);
				} else {
					return validateOAuth2ParRequest(externalUriInfo.get().getRequestUri(),
									servletRequest.getContentType(), authorizationParameters)
									.mapResult(requestAttributes -> persistAuthorizationRequest(requestAttributes, authorizationServerId, clientId))
									.orMapFailure(Result::failure);
				}
			} catch (OAuth2AuthorizationCodeGrantRequestParseException e) {
				LOG.info("Failed to parse PAR request: " + e.getMessage());
				return Result.failure(new OAuth2ParError(OAuth2Error.INVALID_REQUEST, e.getMessage()));
			}
		}
	}

	/**
	 * Uses the client ID from the request parameter if present, otherwise the client ID from the client
	 * authentication payload.
	 */
	private static OAuth2ClientId resolveClientId(Optional<OAuth2ClientId> clientIdFromRequest,
					Optional<OAuth2ClientAuthenticationPayload> authPayload) {
		// Example: with no request parameter and payload client ID "c1", the result is
		// OAuth2ClientId "c1". With a request parameter "c2", "c2" is used without consulting the
		// payload, and clientIdMatchesAuthentication then decides whether it is accepted.
		return clientIdFromRequest
						.or(() -> authPayload
										.flatMap(OAuth2ClientAuthenticationPayload::clientId)
										.map(id -> OAuth2ClientId.oAuth2ClientId(id.id())))
						.orElseThrow(() -> new ViolationException("Could not resolve client ID from request or authentication payload."));
	}

	/**
	 * Checks that a client ID given as request parameter is the one of the authenticated client.
	 */
	private static boolean clientIdMatchesAuthentication(Optional<OAuth2ClientId> clientIdFromRequest,
					OAuth2ClientAuthentication authentication) {
		// A null payload, or a payload without a client ID, leaves this empty.
		Optional<OAuth2ClientId> authenticatedClientId = Optional.ofNullable(authentication.getPayload())
						.flatMap(OAuth2ClientAuthenticationPayload::clientId)
						.map(id -> OAuth2ClientId.oAuth2ClientId(id.id()));
		// Only a conflict fails, and a missing side passes. Request "a" with authenticated "b"
		// gives false, while request "a" with no authenticated ID gives true.
		return clientIdFromRequest.isEmpty() || authenticatedClientId.isEmpty()
						|| authenticatedClientId.equals(clientIdFromRequest);
	}

	private Result<OAuth2ParResponse, OAuth2ParError> persistAuthorizationRequest(OAuth2AuthorizationRequestQuery query,
					AuthorizationServerId authorizationServerId, OAuth2ClientId clientId) {
		// Expiry is now plus the configured lifetime. For instant T and a 90-second lifetime,
		// validUntil is T+90s and the response carries the same 90 seconds. orElseThrow throws
		// NoSuchElementException if the settings are absent at this point.
		return oAuth2ParSettings(authorizationServerId)
						.map(parSettings -> {
							Instant validUntil = timeProvider.get().getCurrentInstant()
											.plus(parSettings.requestUriLifetime());
							// The repository stores the query with client, server and expiry, and
							// returns the request URI that refers to it.
							OAuth2ParRequestUri requestUri = repository.get()
											.insert(clientId, authorizationServerId, query, validUntil);
							return new OAuth2ParResponse(requestUri, parSettings.requestUriLifetime());
						})
						.map(this::parSucceeded)
						.orElseThrow();
	}

	private Optional<OAuth2ParSettings> oAuth2ParSettings(AuthorizationServerId authorizationServerId) {
		return settingsExtractor.get().extractGrantSettings(authorizationServerId)
						.codeGrantSettings()
						.flatMap(OAuth2CodeGrantSettings::parSettings);
	}

	/**
	 * Parses the OAuth 2.0 client authentication from the given request and authorizes it.
	 */
	private Optional<OAuth2ClientAuthentication> oAuth2ClientAuthentication(HttpServletRequest servletRequest) {
		// The servlet request is wrapped with the external URI info before parsing. An empty parse
		// result, or an empty result from authorize, yields empty, which handleParRequest reports
		// as INVALID_CLIENT.
		var authenticationPayload = authenticationParser.get()
						.parse(new OAuth2HttpServletRequestWrapper(servletRequest, externalUriInfo.get()));
		return authenticationPayload.flatMap(authenticationService.get()::authorize);
	}

	private Result<OAuth2AuthorizationRequestQuery, OAuth2ParError> validateOAuth2ParRequest(URI requestUri,
					String contentType, Map<String, List<String>> authorizationParameters)
					throws OAuth2AuthorizationCodeGrantRequestParseException {
		// Parsing can throw OAuth2AuthorizationCodeGrantRequestParseException, which is left for
		// handleParRequest to catch.
		OAuth2AuthorizationRequest authorizationRequest =
						AuthorizationCodeRequestParser.parseOAuth2PushedAuthorizationRequest(requestUri,
										contentType, authorizationParameters);
		// The validator's success value is ignored, and the stored query is built from the parsed
		// request itself. Any failure goes through parValidationFailed.
		return oauth2RequestValidator.get().validate(authorizationRequest)
						.mapResult(attrs -> oauth2ParValidationSucceeded(authorizationRequest))
						.orMapFailure(DefaultOAuth2ParEndpointService::parValidationFailed);
	}

	private Result<OAuth2AuthorizationRequestQuery, OAuth2ParError> validateOidcParRequest(URI requestUri,
					String contentType, Map<String, List<String>> authorizationParameters)
					throws OAuth2AuthorizationCodeGrantRequestParseException {
		// Same flow as validateOAuth2ParRequest, using the OpenID Connect parser and validator
		// instead.
		OpenIdConnectAuthenticationRequest authenticationRequest =
						AuthorizationCodeRequestParser.parseOpenIdConnectPushedAuthorizationRequest(requestUri,
										contentType, authorizationParameters);
		return oidcRequestValidator.get().validate(authenticationRequest)
						.mapResult(attrs -> oidcParValidationSucceeded(authenticationRequest))
						.orMapFailure(DefaultOAuth2ParEndpointService::parValidationFailed);
	}

	private static Result<OAuth2AuthorizationRequestQuery, OAuth2ParError> oidcParValidationSucceeded(
					OpenIdConnectAuthenticationRequest request) {
		// The query string serialised from the parsed request is the value stored and later
		// referred to by the request URI.
		return
						Result.result(new OAuth2AuthorizationRequestQuery(request.toQueryParametersString()));
	}

	private static Result<OAuth2AuthorizationRequestQuery, OAuth2ParError> oauth2ParValidationSucceeded(
					OAuth2AuthorizationRequest request) {
		return Result.result(new OAuth2AuthorizationRequestQuery(request.toQueryParametersString()));
	}

	private static Result<OAuth2AuthorizationRequestQuery, OAuth2ParError> parValidationFailed(
					AuthorizationErrorResult error) {
		// The error code is read from the validator's error redirect and mapped with fromCode. A
		// missing redirect, a missing error, or a code fromCode does not recognise falls back to
		// INVALID_REQUEST; a missing description falls back to the fixed text.
		var oAuth2Error =
						error.getErrorRedirect().flatMap(OAuth2Response::error).flatMap(OAuth2Error::fromCode)
										.orElse(OAuth2Error.INVALID_REQUEST);
		var errorDescription = error.getErrorRedirect().flatMap(OAuth2Response::errorDescription)
						.orElse("PAR request validation failed.");
		return Result.failure(new OAuth2ParError(oAuth2Error, errorDescription));
	}

	/**
	 * Wraps the stored response as a success, so persistAuthorizationRequest returns the same
	 * Result type as the validation path.
	 */
	private Result<OAuth2ParResponse, OAuth2ParError> parSucceeded(OAuth2ParResponse oAuth2ParResponse) {
		return Result.result(oAuth2ParResponse);
	}
}
