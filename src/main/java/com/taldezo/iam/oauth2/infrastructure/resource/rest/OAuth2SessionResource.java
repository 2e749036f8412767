/*
 * Implements a REST endpoint that lets the holder of a bearer access token delete one of their own
 * OAuth 2.0 sessions on a given authorization server. The request goes through a fixed order of
 * gates: authorization server check, endpoint availability (501), token validation (401), then an
 * ownership check against the user's sessions (404). Only after all of these does it delete the
 * session, write a helpdesk log entry for the user and answer 204. Every collaborator is injected
 * as a Provider and resolved at call time inside the request.
 */
package com.taldezo.iam.oauth2.infrastructure.resource.rest;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.infrastructure.exception.IamRestErrorCode;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.oauth2.application.service.OAuth2ExtendedSessionService;
import com.taldezo.iam.oauth2.domain.model.credential.OAuth2AccessInfo;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2ExtendedSession;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2SessionId;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2ValidationResult;
import com.taldezo.iam.oauth2.infrastructure.validation.AuthorizationServerIdValidator;
import com.taldezo.iam.oauth2.infrastructure.validation.OAuth2SessionManagementAccess;
import com.taldezo.iam.oauth2.infrastructure.validation.availability.OAuth2SessionManagementEndpointAvailability;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.constraints.Size;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.Collection;

/**
 * Both path segments are captured as path parameters, so one resource instance serves every server
 * and session pair.
 */
@Path("/authorization-servers/{authorizationServerId}/sessions/{sessionId}")
public class OAuth2SessionResource {

	private final Provider<OAuth2SessionManagementEndpointAvailability> sessionManagementEndpointAvailability;
	private final Provider<OAuth2SessionManagementAccess> accessValidator;
	private final Provider<OAuth2ExtendedSessionService> sessionService;
	private final Provider<AuthorizationServerIdValidator> authorizationServerIdValidator;
	/**
	 * Resolved through a Provider so each call reads the servlet request currently being handled.
	 */
	private final Provider<HttpServletRequest> request;
	private final HelpdeskLogger helpdeskLogger;

	@Inject
	public OAuth2SessionResource(final Provider<OAuth2SessionManagementEndpointAvailability> sessionManagementEndpointAvailability, final Provider<OAuth2SessionManagementAccess> accessValidator,
			final Provider<OAuth2ExtendedSessionService> sessionService, final Provider<AuthorizationServerIdValidator> authorizationServerIdValidator,
			final Provider<HttpServletRequest> request, final HelpdeskLogger helpdeskLogger) {
		this.sessionManagementEndpointAvailability = sessionManagementEndpointAvailability;
		this.accessValidator = accessValidator;
		this.sessionService = sessionService;
		this.authorizationServerIdValidator = authorizationServerIdValidator;
		this.request = request;
		this.helpdeskLogger = helpdeskLogger;
	}

// @formatter:off
	@ApiResponses({
		@ApiResponse(responseCode = "204", description = "The session has been deleted."),
		@ApiResponse(responseCode = "401", description = "The access token is missing or invalid.", content = {
			@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
			@Content(mediaType = "application/json", schema = @Schema(ref = "#/components/schemas/OAuth2ErrorResponse"))
			}),
		@ApiResponse(responseCode = "404", description = "<div class=\"iam-error-code\"><table>\n"
															+ "<tr>\n"
															+ "<td>AUTHORIZATION_SERVER_NOT_FOUND</td>\n"
															+ "<td>The authorization server ID does not exist.</td>\n"
															+ "</tr>\n"
															+ "<tr>\n"
															+ "<td>SESSION_NOT_FOUND</td>\n"
															+ "<td>The user of the given access token does not have a session with the specified ID.</td>\n"
															+ "</tr>\n"
															+ "</table>\n"
															+ "</div>\n", content = {
			@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
			@Content(mediaType = "application/json", schema = @Schema(ref = "#/components/schemas/OAuth2ErrorResponse"))
			}),
		@ApiResponse(responseCode = "501", description = "The session management endpoint is not configured.")
	})
	@DELETE
	@Operation(description = "Deletes the specified OAuth 2.0 session of a user for a given access token. An access token in the bearer token\n"
								+ "format must be provided as authorization.",
			tags = { "OAuth 2.0/OIDC" },
			summary = "Delete session")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	// @formatter:on
	public Response deleteSession(
			// @formatter:off
			@Parameter(description = "The authorization server ID.")
			@PathParam("authorizationServerId")
			final String authorizationServerId,
			@Parameter(description = "The session ID.")
			@PathParam("sessionId")
			@Size(min = 1, max = 1000)
			final String sessionId
			// @formatter:on
	) {
		
		// The return value is not used, so any rejection of the server ID has to come from inside
		// this call. It runs before the availability check.
		authorizationServerIdValidator.get().validateAuthorizationServer(authorizationServerId);
		
		// When the endpoint is not configured, the caller gets 501 before the token is looked at,
		// so even a request with no token gets 501 here.
		if (!sessionManagementEndpointAvailability.get().isAvailable()) {
			return ErrorResponse.notImplemented().build().toResponse();
		}

		// Every failure reason in the validation result is reduced to the same bare 401, with no
		// detail about why the token was refused.
		Result<OAuth2AccessInfo, OAuth2ValidationResult> accessResult = accessValidator.get().validateAccess(request.get());
		if (accessResult.isFailure()) {
			return ErrorResponse.unauthorized().build().toResponse();
		}

		OAuth2AccessInfo accessInfo = accessResult.get();
		// The session owner is identified by the name of the validated user, wrapped as a UserId.
		UserId userId = UserId.userId(accessInfo.getValidUser().getName());

		// Deletion is limited to sessions that belong to the token's user. A session ID owned by
		// someone else gets the same SESSION_NOT_FOUND as one that does not exist, so it is not
		// revealed that the ID exists.
		Collection<OAuth2ExtendedSession> userSessions = sessionService.get().findOAuth2ExtendedSessions(userId);
		// For example, a path segment "abc" becomes an OAuth2SessionId and is matched against each
		// session's id() through equals.
		OAuth2SessionId sessionToDelete = OAuth2SessionId.oAuth2SessionId(sessionId);
		if (userSessions.stream().noneMatch(s -> s.id().equals(sessionToDelete))) {
			return ErrorResponse.notFound().errorCode(IamRestErrorCode.SESSION_NOT_FOUND).build().toResponse();
		}

		// A false result, for example when the session is gone by the time the delete runs after
		// the lookup, is reported with the same 404 as an unowned ID.
		if (!sessionService.get().deleteOAuth2Session(sessionToDelete)) {
			return ErrorResponse.notFound().errorCode(IamRestErrorCode.SESSION_NOT_FOUND).build().toResponse();
		}

		// The entry is written only after a successful delete. The client ID comes from the token,
		// so it goes through the log-safe quote, while the session ID uses plain quoting.
		helpdeskLogger.log(userId,
			"OAuth 2.0 session " + LogUtil.quote(sessionToDelete) + " was deleted using an access token of client "
					+ LogUtil.logSafeQuote(accessInfo.getAccessToken().getClientId()));
		// Success returns 204 with no body, as the 204 API response above states.
		return Response.noContent().build();
	}
}
