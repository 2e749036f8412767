/*
 * Handles requests to the OAuth 2.0 token endpoint. It reads grant_type from the request and
 * dispatches on it, checked against the current authorization server's configured grant settings.
 * For authorization code and refresh grants, a parser-selected handler writes the servlet response
 * itself. Client credentials and token exchange handlers produce Nimbus responses, which
 * applyHTTPResponse copies onto the servlet response. A missing, unknown or unconfigured grant
 * type gets a technical error response. Every collaborator is a Provider and is resolved only
 * while a request is being handled.
 */
package com.taldezo.iam.login.app.infrastructure.oauth2.token;

import static com.taldezo.iam.base.misc.log.LogUtil.logSafeString;
import static com.taldezo.iam.base.misc.log.LogUtil.quote;
import static com.taldezo.iam.common.infrastructure.ResponseBodyWriter.writeBodyWithoutCommittingResponse;
import static com.taldezo.iam.login.app.misc.oauth2.OAuth2Utils.GRANT_TYPE_AUTHORIZATION_CODE;
import static com.taldezo.iam.login.app.misc.oauth2.OAuth2Utils.GRANT_TYPE_CLIENT_CREDENTIALS;
import static com.taldezo.iam.login.app.misc.oauth2.OAuth2Utils.GRANT_TYPE_REFRESH;
import static com.taldezo.iam.login.app.misc.oauth2.OAuth2Utils.GRANT_TYPE_TOKEN_EXCHANGE;
import static com.taldezo.iam.oauth2.domain.model.OAuth2Param.GRANT_TYPE;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.common.infrastructure.request.FormParamHttpServletRequestWrapper;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.login.app.misc.oauth2.provider.parser.OAuth2TokenEndpointRequestParser;
import com.taldezo.iam.login.app.misc.oauth2.provider.parser.OpenIDConnectTokenEndpointRequestParser;
import com.taldezo.iam.login.app.misc.oauth2.provider.servlet.OAuth2ProviderRequestHandler.OAuth2TokenEndpointState;
import com.taldezo.iam.login.app.misc.oauth2.provider.servlet.v3.OAuth2TechnicalErrorRequestHandler;
import com.taldezo.iam.login.app.misc.oauth2.provider.servlet.v3.clientcredentialsgrant.OAuth2V3ClientCredentialsGrantRequestHandler;
import com.taldezo.iam.login.app.misc.oauth2.provider.servlet.v3.clientcredentialsgrant.OAuth2V3ClientCredentialsGrantRequestHandlerResult;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.application.service.token.OAuth2TokenEndpointService;
import com.taldezo.iam.oauth2.domain.model.authorization.OAuth2GrantSettings;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2CodeGrantRequestParserSettings;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2CodeGrantSettings;
import com.taldezo.iam.oauth2.domain.model.codegrant.OpenIDConnectCodeGrantRequestParserSettings;
import com.taldezo.iam.oauth2.domain.model.tokenexchange.OAuth2TokenExchangeErrorResponse;
import com.taldezo.iam.oauth2.domain.model.tokenexchange.OAuth2TokenExchangeGrantAccessToken;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2RequestHandlingException;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2V3TokenExchangeGrantRequestHandler;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.Tokens;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class OAuth2TokenEndpointServiceImpl implements OAuth2TokenEndpointService {
	
	/**
	 * Extra parameter put into successful token exchange responses; it carries the issued token
	 * type as a URI string.
	 */
	private static final String ISSUED_TOKEN_TYPE_RESPONSE_ATTRIBUTE = "issued_token_type";
	
	private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2TokenEndpointServiceImpl.class);

	private final Provider<HttpServletRequest> request;
	private final Provider<HttpServletResponse> response;
	private final Provider<OAuth2GrantSettings> grantSettings;
	private final Provider<OAuth2TokenEndpointRequestParser> oAuth2RequestParser;
	private final Provider<OpenIDConnectTokenEndpointRequestParser> openIDConnectRequestParser;
	private final Provider<AuthorizationServerId> authorizationServerId;
	private final Provider<OAuth2V3ClientCredentialsGrantRequestHandler> clientCredentialsGrantRequestHandler;
	private final Provider<OAuth2V3TokenExchangeGrantRequestHandler> tokenExchangeGrantRequestHandler;
	private final Provider<ExternalUriInfo> externalUriInfo;

	@Inject
	public OAuth2TokenEndpointServiceImpl(Provider<HttpServletRequest> request, Provider<HttpServletResponse> response,
			Provider<OAuth2GrantSettings> grantSettings, Provider<OAuth2TokenEndpointRequestParser> oAuth2RequestParser,
			Provider<OpenIDConnectTokenEndpointRequestParser> openIDConnectRequestParser, Provider<AuthorizationServerId> authorizationServerId,
			Provider<OAuth2V3ClientCredentialsGrantRequestHandler> clientCredentialsGrantRequestHandler,
			Provider<OAuth2V3TokenExchangeGrantRequestHandler> tokenExchangeGrantRequestHandler,
			Provider<ExternalUriInfo> externalUriInfo) {
		this.request = request;
		this.response = response;
		this.grantSettings = grantSettings;
		this.oAuth2RequestParser = oAuth2RequestParser;
		this.openIDConnectRequestParser = openIDConnectRequestParser;
		this.authorizationServerId = authorizationServerId;

		this.clientCredentialsGrantRequestHandler = clientCredentialsGrantRequestHandler;
		this.tokenExchangeGrantRequestHandler = tokenExchangeGrantRequestHandler;
		this.externalUriInfo = externalUriInfo;
	}

	/**
	 * The supplied form parameters are wrapped around the current request, and everything
	 * downstream reads parameters from that wrapper.
	 */
	public void handleTokenEndpoint(Map<String, List<String>> formParams) {
		HttpServletRequest requestWrapper = new FormParamHttpServletRequestWrapper(request.get(), formParams);
		handleRequest(requestWrapper);
	}

	public void handleRequest(HttpServletRequest requestWrapper) {
		// The state is built before dispatch because both the code grant handlers and every error
		// path write through it.
		OAuth2TokenEndpointState state = new OAuth2TokenEndpointState(requestWrapper, response.get(), externalUriInfo.get());
		// This is null when the parameter is absent. Each comparison below calls equals on the
		// constant, so null falls through to the final else and gets the missing-parameter error.
		String grantType = parseGrantType(requestWrapper);
		OAuth2GrantSettings settings = this.grantSettings.get();
		// Authorization code and refresh grants share the code grant settings. If those settings
		// are absent, both grant types are treated as unconfigured.
		if (GRANT_TYPE_AUTHORIZATION_CODE.equals(grantType) || GRANT_TYPE_REFRESH.equals(grantType)) {
			settings.codeGrantSettings()
					.ifPresentOrElse(codeGrantSettings -> handleAuthorizationCodeOrRefreshGrant(state, codeGrantSettings),
							() -> handleUnconfiguredGrantType(state));
		} else if (GRANT_TYPE_CLIENT_CREDENTIALS.equals(grantType)) {
			if (settings.isClientCredentialsGrantConfigured()) {
				handleClientCredentialsGrant(requestWrapper);
			} else {
				handleUnconfiguredGrantType(state);
			}
		} else if (GRANT_TYPE_TOKEN_EXCHANGE.equals(grantType)) {
			if (settings.isTokenExchangeGrantConfigured()) {
				handleTokenExchangeGrant(requestWrapper);
			} else {
				handleUnconfiguredGrantType(state);
			}
		} else {
			// For example, grant_type=password or any other unrecognised value ends here and is
			// answered with unsupported_grant_type.
			handleUnconfiguredGrantType(state);
		}
	}

	private void handleAuthorizationCodeOrRefreshGrant(OAuth2TokenEndpointState state, OAuth2CodeGrantSettings settings) {
		Optional<OAuth2CodeGrantRequestParserSettings> oauth2ParserSettings = settings.oauthRequestParserSettings();
		Optional<OpenIDConnectCodeGrantRequestParserSettings> oidcParserSettings = settings.oidcRequestParserSettings();
		if (oauth2ParserSettings.isPresent()) {
			// OAuth 2.0 token endpoint is enabled
			// it takes precedence over OpenID Connect
			handleAuthorizationCodeOrRefreshGrant(oAuth2RequestParser.get(), state);
		} else if (oidcParserSettings.isPresent()) {
			// non-OpenID Connect token endpoint is NOT enabled
			// hence only OpenID Connect token endpoint is enabled
			handleAuthorizationCodeOrRefreshGrant(openIDConnectRequestParser.get(), state);
		} else {
			// Reached only when code grant settings exist but hold neither kind of parser
			// settings. This surfaces as an exception, not as an OAuth error response.
			throw new IllegalStateException("No OAuth 2.0 nor OpenID Connect token endpoint available.");
		}
	}

	private void handleClientCredentialsGrant(HttpServletRequest requestWrapper) {
		// The handler returns a result object rather than writing the response itself. Its Nimbus
		// response is converted to HTTP form and then copied onto the servlet response.
		OAuth2V3ClientCredentialsGrantRequestHandlerResult result = clientCredentialsGrantRequestHandler.get().handleRequest(requestWrapper);
		applyHTTPResponse(result.response().toHTTPResponse(), response.get());
	}

	private void handleTokenExchangeGrant(HttpServletRequest requestWrapper) {
		// A success becomes an AccessTokenResponse and a failure becomes a TokenErrorResponse, so
		// both paths end in a single TokenResponse that is applied the same way.
		TokenResponse result = tokenExchangeGrantRequestHandler.get()
				.handleRequest(requestWrapper)
				.mapResult(OAuth2TokenEndpointServiceImpl::issuedBearerAccessTokenToTokenResponse)
				.orMapFailure(OAuth2TokenEndpointServiceImpl::tokenExchangeErrorToTokenResponse);
		applyHTTPResponse(result.toHTTPResponse(), response.get());
	}

	/**
	 * The bearer token's lifetime is given in whole seconds, so a one-hour Duration gives
	 * expires_in 3600. The scope is built from the scope names, and no refresh token is issued
	 * (the null). issued_token_type is added as a custom response parameter.
	 */
	private static TokenResponse issuedBearerAccessTokenToTokenResponse(OAuth2TokenExchangeGrantAccessToken token) {
		return new AccessTokenResponse(new Tokens(
				new BearerAccessToken(token.getAccessToken(),
						token.getTokenLifetime().getSeconds(),
						Scope.parse(token.getScope().stream().map(OAuth2Scope::name).toList())),
				null), Map.of(ISSUED_TOKEN_TYPE_RESPONSE_ATTRIBUTE, token.getIssuedTokenType().toURI().toASCIIString()));

	}

	/**
	 * The error code's parameter value becomes the OAuth error. A missing description becomes
	 * null, and a missing status code defaults to 400.
	 */
	private static TokenResponse tokenExchangeErrorToTokenResponse(OAuth2TokenExchangeErrorResponse tokenExchangeErrorResponse) {
		return new TokenErrorResponse(
				new ErrorObject(tokenExchangeErrorResponse.getErrorCode().getParameterValue(),
						tokenExchangeErrorResponse.getDescription().orElse(null),
						tokenExchangeErrorResponse.getStatusCode().orElse(HttpURLConnection.HTTP_BAD_REQUEST)));
	}

	/**
	 * Only OAuth2RequestHandlingException is turned into an invalid_request response carrying the
	 * exception message. Any other exception propagates to the caller.
	 */
	private static void handleAuthorizationCodeOrRefreshGrant(OAuth2TokenEndpointRequestParser parser, OAuth2TokenEndpointState state) {
		try {
			parser.getRequestHandler(state).handleRequest();
		} catch (OAuth2RequestHandlingException e) {
			respondWithTechnicalError(state, OAuth2Error.INVALID_REQUEST, e.getMessage());
		}
	}

	/**
	 * The grant type is read again from the state's request. A null, empty or whitespace-only
	 * value gets invalid_request. Any other value gets unsupported_grant_type, with a message
	 * naming the authorization server id. Both messages are logged at info level and also sent as
	 * the error description.
	 */
	private void handleUnconfiguredGrantType(OAuth2TokenEndpointState state) {
		String grantType = parseGrantType(state.request());
		if (StringUtils.isBlank(grantType)) {
			String message = "Required parameter " + quote(GRANT_TYPE.getParameterName()) + " is missing or empty.";
			LOG.info(message);
			respondWithTechnicalError(state, OAuth2Error.INVALID_REQUEST, message);
		} else {
			// The client-supplied value goes through logSafeString before it is put into the log
			// and the response message.
			String message = "Requested grant type (" + logSafeString(grantType) + ") is not configured for AS "
					+ quote(this.authorizationServerId.get().id());
			LOG.info(message);
			respondWithTechnicalError(state, OAuth2Error.UNSUPPORTED_GRANT_TYPE, message);
		}
	}

	private static String parseGrantType(HttpServletRequest request) {
		return request.getParameter(GRANT_TYPE.getParameterName());
	}

	private static void respondWithTechnicalError(OAuth2TokenEndpointState state, OAuth2Error errorCode, String description) {
		// The error body and status are written by OAuth2TechnicalErrorRequestHandler through the
		// state's response.
		new OAuth2TechnicalErrorRequestHandler(state, errorCode, description).handleRequest();
	}

	/**
	 * The status, every header value, the content type and the body are copied from the Nimbus
	 * response. addHeader keeps multi-valued headers as separate entries.
	 */
	private static void applyHTTPResponse(HTTPResponse httpResponse, HttpServletResponse servletResponse) {
		servletResponse.setStatus(httpResponse.getStatusCode());
		for (var header : httpResponse.getHeaderMap().entrySet()) {
			for (var headerValue : header.getValue()) {
				servletResponse.addHeader(header.getKey(), headerValue);
			}
		}
		// The content type is set only when the Nimbus response has one, so the servlet default is
		// not replaced with an empty value.
		if (httpResponse.getEntityContentType() != null) {
			servletResponse.setContentType(httpResponse.getEntityContentType().toString());
		}
		String content = httpResponse.getBody();
		if (content != null) {
			// The body is written through a helper that, by its contract, leaves the response
			// uncommitted.
			writeBodyWithoutCommittingResponse(content, servletResponse);
		}
	}

}
