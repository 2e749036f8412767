/*
 * Serves read and partial update of the OAuth 2.0 session bound to the caller's bearer access
 * token. Both handlers pass the same gates in the same order: authorization server ID check,
 * endpoint availability (501), then access validation against the current servlet request (401).
 * The session ID is always taken from the validated token, never from the path or body. The update
 * path also requires the document's id to match that session and skips all work for an empty
 * attribute map. It then validates and applies the changes through the attribute service before
 * persisting them through the session service. Every collaborator is held as a Provider and
 * resolved with get() inside the handler.
 */
package com.taldezo.iam.oauth2.infrastructure.resource.rest;

import ch.ergon.restal.jsonapi.document.data.ResourceDocument;
import ch.ergon.restal.jsonapi.document.request.RequestDocument;

import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;
import com.taldezo.iam.base.infrastructure.mapper.entity.RestMapper;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.api.infrastructure.annotation.RequiresWritableSession;
import com.taldezo.iam.common.application.exception.RequestDocumentAttributesMissingException;
import com.taldezo.iam.oauth2.application.service.OAuth2ExtendedSessionService;
import com.taldezo.iam.oauth2.application.service.OAuth2SessionAttributeUpdateService;
import com.taldezo.iam.oauth2.domain.model.credential.OAuth2AccessInfo;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2ExtendedSession;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2SessionId;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2ValidationResult;
import com.taldezo.iam.oauth2.infrastructure.generated.transfer.response.OAuth2CustomAttributesDataResourceDocument;
import com.taldezo.iam.oauth2.infrastructure.generated.transfer.response.OAuth2SessionDataResourceDocument;
import com.taldezo.iam.oauth2.infrastructure.transfer.request.OAuth2SessionUpdateRequest;
import com.taldezo.iam.oauth2.infrastructure.transfer.response.OAuth2CustomAttributesData;
import com.taldezo.iam.oauth2.infrastructure.transfer.response.OAuth2SessionData;
import com.taldezo.iam.oauth2.infrastructure.validation.AuthorizationServerIdValidator;
import com.taldezo.iam.oauth2.infrastructure.validation.OAuth2SessionIdValidator;
import com.taldezo.iam.oauth2.infrastructure.validation.OAuth2SessionManagementAccess;
import com.taldezo.iam.oauth2.infrastructure.validation.availability.OAuth2SessionManagementEndpointAvailability;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Optional;

/**
 * Resource to retrieve and update the OAuth 2.0 session of the current access token.
 */
@Path("/authorization-servers/{authorizationServerId}/session")
@SuppressWarnings("java:S1192")
public class OAuth2CurrentSessionResource {

    // @formatter:off
	private static final String SESSION_UPDATE_REQ_EXAMPLE = "{\n"
		+ "\t\"data\" : {\n"
		+ "\t\t\"type\" : \"oauth2-session-custom-attributes\",\n"
		+ "\t\t\"id\" : \"kr01EzwkLbEM9mOyz5yRQQp3foUmxpCnfkyPw6sQ\",\n"
		+ "\t\t\"attributes\" : {\n"
		+ "\t\t\t\"UpdatableAttribute\" : \"someAllowedValue\",\n"
		+ "\t\t\t\"NotUpdatableAttribute\" : \"someAllowedValue\"\n"
		+ "\t\t}\n"
		+ "\t}\n"
		+ "}\n";
	
	/**
	 * Used as the example name for both the JSON:API and plain JSON request body content types, so
	 * the two examples stay labelled alike.
	 */
	private static final String SESSION_UPDATE_REQ_EXAMPLE_NAME = "Session data";

	private static final String SESSION_RESPONSE_EXAMPLE = "{\n"
		+ "\t\"meta\": {\n"
		+ "\t\t\"type\": \"jsonapi.metadata.document\",\n"
		+ "\t\t\"timestamp\": \"2025-10-23T13:48:13.428+02:00\"\n"
		+ "\t},\n"
		+ "\t\"data\": {\n"
		+ "\t\t\"type\": \"oauth2-session\",\n"
		+ "\t\t\"id\": \"ii0t9QfQDZ50u7tx1yvGGViG5WZ1dBqpFHSwt7vo\",\n"
		+ "\t\t\"attributes\": {\n"
		+ "\t\t\t\"customAttributes\": {\n"
		+ "\t\t\t\t\"someAttribute\": \"someValue\"\n"
		+ "\t\t\t},\n"
		+ "\t\t\t\"clientId\": \"oauth2-client\",\n"
		+ "\t\t\t\"consentTimestamp\": \"2025-10-23T13:38:09.213+02:00\",\n"
		+ "\t\t\t\"authenticationTimestamp\": \"2025-10-23T13:38:09.213+02:00\"\n"
		+ "\t\t}\n"
		+ "\t}\n"
		+ "}\n";
	// @formatter:on

	private final Provider<OAuth2SessionManagementEndpointAvailability> sessionManagementEndpointAvailability;
	/**
	 * Like the other collaborators, this is kept as a Provider and only resolved with get() when a
	 * request is handled. Nothing is looked up at construction time.
	 */
	private final Provider<OAuth2SessionManagementAccess> accessValidator;
	private final Provider<OAuth2ExtendedSessionService> sessionService;
	private final Provider<OAuth2SessionAttributeUpdateService> sessionAttributeService;
	private final Provider<RestMapper> restMapper;
	private final Provider<ValidationToErrorMapper> errorMapper;
	private final Provider<HttpServletRequest> request;
	private final Provider<AuthorizationServerIdValidator> authorizationServerIdValidator;

	/**
	 * Only stores the providers; no get() is called here, so no collaborator is created while the
	 * resource is built.
	 */
	@Inject
	public OAuth2CurrentSessionResource(
			Provider<OAuth2SessionManagementEndpointAvailability> sessionManagementEndpointAvailability,
			Provider<OAuth2SessionManagementAccess> accessValidator,
			Provider<OAuth2ExtendedSessionService> sessionService,
			Provider<OAuth2SessionAttributeUpdateService> sessionAttributeService, Provider<RestMapper> restMapper,
			Provider<ValidationToErrorMapper> errorMapper, Provider<HttpServletRequest> request,
			Provider<AuthorizationServerIdValidator> authorizationServerIdValidator) {
		this.sessionManagementEndpointAvailability = sessionManagementEndpointAvailability;
		this.accessValidator = accessValidator;
		this.sessionService = sessionService;
		this.sessionAttributeService = sessionAttributeService;
		this.restMapper = restMapper;
		this.errorMapper = errorMapper;
		this.request = request;
		this.authorizationServerIdValidator = authorizationServerIdValidator;
	}

	/**
	 * Retrieves the current OAuth 2.0 session.
	 */
	@ApiResponses({ @ApiResponse(responseCode = "200", description = "The retrieved OAuth 2.0 session.", content = {
			@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = OAuth2SessionDataResourceDocument.class), examples = @ExampleObject(name = "Get session", value = SESSION_RESPONSE_EXAMPLE)),
			@Content(mediaType = "application/json", schema = @Schema(implementation = OAuth2SessionDataResourceDocument.class), examples = @ExampleObject(name = "Get session", value = SESSION_RESPONSE_EXAMPLE)) }),
		@ApiResponse(responseCode = "401", description = "The access token is missing or invalid.", content = {
			@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
			@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }),
		@ApiResponse(responseCode = "404", description = "<div class=\"iam-error-code\"><table>\n<tr>\n<td>AUTHORIZATION_SERVER_NOT_FOUND</td>\n<td>The authorization server ID does not exist.</td>\n</tr>\n</table>\n</div>\n", content = {
			@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
			@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }),
		@ApiResponse(responseCode = "501", description = "The session management endpoint is required.") })
	@GET
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
	@Operation(summary = "Get session", description = """
		Retrieves the current OAuth 2.0 session. An access token in the bearer token format
		must be provided as authorization.
		<div class="iam-resource-return">A document containing the OAuth 2.0 session.</div>""", tags = { "OAuth 2.0/OIDC" })
	@RequiresWritableSession
	public Response retrieveSession(
			@Parameter(description = "The authorization server ID.") @PathParam("authorizationServerId") String authorizationServerId) {
		// Its return value is ignored, so it can stop the request only by throwing. It runs before
		// the availability check, so an unknown server ID is rejected even when session management
		// is switched off.
		authorizationServerIdValidator.get().validateAuthorizationServer(authorizationServerId);

		// Checked before any token handling, so when the endpoint is unavailable the caller gets
		// 501 without the access token ever being inspected.
		if (!sessionManagementEndpointAvailability.get().isAvailable()) {
			return ErrorResponse.notImplemented().build().toResponse();
		}

		// The validator reads the bearer token from the live servlet request. The failure detail
		// in the result is discarded, so every kind of access failure becomes the same bare 401.
		Result<OAuth2AccessInfo, OAuth2ValidationResult> accessResult = accessValidator.get().validateAccess(request.get());
		if (accessResult.isFailure()) {
			return ErrorResponse.unauthorized().build().toResponse();
		}
		OAuth2AccessInfo accessInfo = accessResult.get();

		// The session comes solely from the token, so a caller can only ever read the session its
		// own access token belongs to.
		OAuth2SessionId sessionId = accessInfo.getAccessToken().getSessionId();
		// A valid token whose session cannot be found is treated as a server-side inconsistency,
		// giving 500 rather than 401 or 404.
		Optional<OAuth2ExtendedSession> session = sessionService.get().findOAuth2ExtendedSession(sessionId);
		if (session.isEmpty()) {
			return ErrorResponse.internalServerError().build().toResponse();
		}

		// The document id is the session ID's string form, which is the same value a PATCH must
		// send as its top-level id.
		ResourceDocument<OAuth2SessionData> document = restMapper.get()
				.forElement(session.get(), OAuth2SessionData.class)
				.withIdSupplier(s -> s.id().asString())
				.toResourceDocument();
		return Response.ok(document).build();
	}

	/**
	 * Updates the custom attributes of the current OAuth 2.0 session.
	 */
	@ApiResponses({ @ApiResponse(responseCode = "200", description = "The OAuth 2.0 session was updated successfully.", content = {
			@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = OAuth2CustomAttributesDataResourceDocument.class)),
			@Content(mediaType = "application/json", schema = @Schema(implementation = OAuth2CustomAttributesDataResourceDocument.class)) }),
		@ApiResponse(responseCode = "204", description = "The OAuth 2.0 session has not been changed."),
		@ApiResponse(responseCode = "401", description = "The access token is missing or invalid."),
		@ApiResponse(responseCode = "404", description = "<div class=\"iam-error-code\"><table>\n<tr>\n<td>AUTHORIZATION_SERVER_NOT_FOUND</td>\n<td>The authorization server ID does not exist.</td>\n</tr>\n</table>\n</div>\n"),
		@ApiResponse(responseCode = "409", description = "The given session ID in the request document does not match the session of the access token."),
		@ApiResponse(responseCode = "501", description = "The session management endpoint is not configured.") })
	@PATCH
	@Path("/custom-attributes")
	@Consumes({ "application/vnd.api+json", "application/json" })
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
	@Operation(summary = "Update attributes", description = """
		Updates custom attributes of the current OAuth 2.0 session. The JSON:API request resource object must include
		the session ID as top-level <tt>id</tt> member. An access token in the bearer token format
		must be provided as authorization.
		<div class="iam-resource-return">The updated OAuth 2.0 session or an error document.</div>""", tags = { "OAuth 2.0/OIDC" })
	public Response updateSession(
			@Parameter(description = "The authorization server ID.") @PathParam("authorizationServerId") String authorizationServerId,
			@NotNull @Valid @RequestBody(description = "The document containing the custom attributes that should be updated. See example for details.", content = {
				@Content(mediaType = "application/vnd.api+json", examples = @ExampleObject(name = SESSION_UPDATE_REQ_EXAMPLE_NAME, value = SESSION_UPDATE_REQ_EXAMPLE)),
				@Content(mediaType = "application/json", examples = @ExampleObject(name = SESSION_UPDATE_REQ_EXAMPLE_NAME, value = SESSION_UPDATE_REQ_EXAMPLE)) }) RequestDocument<OAuth2SessionUpdateRequest> requestDocument) {
		// Same gate order as retrieveSession: server ID, then availability (501), then access
		// (401), before the request body is looked at.
		authorizationServerIdValidator.get().validateAuthorizationServer(authorizationServerId);

		if (!sessionManagementEndpointAvailability.get().isAvailable()) {
			return ErrorResponse.notImplemented().build().toResponse();
		}

		Result<OAuth2AccessInfo, OAuth2ValidationResult> accessResult = accessValidator.get().validateAccess(request.get());
		if (accessResult.isFailure()) {
			return ErrorResponse.unauthorized().build().toResponse();
		}
		OAuth2AccessInfo accessInfo = accessResult.get();
		// This token-derived ID is the reference for the body check below and for the session
		// lookup. The client never chooses which session is changed.
		OAuth2SessionId sessionId = accessInfo.getAccessToken().getSessionId();

		// Compares the token's session ID with the top-level id of the request document. A
		// mismatch is mapped to an error response (documented as 409) before the attributes are
		// even read.
		ValidationResult sessionIdValidationResult = OAuth2SessionIdValidator.validateSessionId(sessionId.asString(), requestDocument);
		if (sessionIdValidationResult.isNotValid()) {
			return errorMapper.get().mapToResponse(sessionIdValidationResult.getErrors());
		}

		// Returns the body's attributes; a document without an attributes member is rejected
		// inside this helper. So the empty check below only ever sees a present update request.
		OAuth2SessionUpdateRequest updateRequest = RequestDocumentAttributesMissingException.checkAttributesPresent(requestDocument);
		// An empty attribute map, for example "attributes": {}, ends with 204 before the session
		// is loaded, so no lookup or update happens for a no-op request.
		if (updateRequest.getCustomAttributes().isEmpty()) {
			return Response.noContent().build();
		}

		// Unlike the read path, this uses findOAuth2Session, and a missing session here answers
		// 401 rather than 500.
		Optional<OAuth2ExtendedSession> oAuth2Session = sessionService.get().findOAuth2Session(sessionId);
		if (oAuth2Session.isEmpty()) {
			return ErrorResponse.unauthorized().build().toResponse();
		}

		// Each requested key/value pair is passed to the attribute service, which both validates
		// and applies the changes to the loaded session. Its errors go through the
		// JSON:API-attributes variant of the error mapper, unlike the plain mapping used for the
		// session ID check.
		ValidationResult validationResult = sessionAttributeService.get().validateAndExecuteUpdateRequest(oAuth2Session.get(), getUpdatedAttributes(updateRequest));
		if (validationResult.isNotValid()) {
			return errorMapper.get().withJsonApiAttributesMapper().mapToResponse(validationResult.getErrors());
		}

		// Reached only when the attribute validation passed, so a rejected request never gets
		// here. It is given the same session object the attribute service just worked on, and the
		// returned session is what gets rendered.
		OAuth2ExtendedSession updatedSession = sessionService.get().updateCustomAttributes(oAuth2Session.get());
		// The response carries only the custom attributes view of the session, not the full
		// session document returned by the GET handler, with the same session-ID-based id.
		ResourceDocument<OAuth2CustomAttributesData> document = restMapper.get()
				.forElement(updatedSession, OAuth2CustomAttributesData.class)
				.withIdSupplier(s -> s.id().asString())
				.toResourceDocument();
		return Response.ok(document).build();
	}

	/**
	 * Builds one AttributeUpdate per map entry, in the map's iteration order, passing keys and
	 * values through unchanged. For example, {"a":"x","b":"y"} becomes two updates, (a,x) and
	 * (b,y).
	 */
	private static List<OAuth2SessionAttributeUpdateService.AttributeUpdate> getUpdatedAttributes(OAuth2SessionUpdateRequest updateRequest) {
		return updateRequest.getCustomAttributes().entrySet().stream()
				.map(e -> new OAuth2SessionAttributeUpdateService.AttributeUpdate(e.getKey(), e.getValue()))
				.toList();
	}
}
