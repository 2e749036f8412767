/*
 * Lets the holder of a bearer access token list or delete the OAuth 2.0 sessions of the user that
 * token belongs to, under a given authorization server. Both handlers pass the same gates in the
 * same order: check the authorization server ID, check that session management is available
 * (otherwise 501), and validate access from the servlet request (otherwise 401). They then take
 * the user ID from the validated user's name. Listing can be narrowed to one client by a
 * clientId==value filter. Deletion loads all of the user's sessions, can drop the token's own
 * session when excludeCurrent==true is given, deletes the rest and writes their IDs to the
 * helpdesk log.
 */
package com.taldezo.iam.oauth2.infrastructure.resource.rest;

import ch.ergon.restal.jsonapi.document.data.CollectionDocument;
import ch.ergon.restal.jsonapi.parameter.FilterParameter;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.mapper.entity.RestMapper;
import com.taldezo.iam.base.infrastructure.validation.DocumentedFilterParameter;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.api.infrastructure.annotation.RequiresWritableSession;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.application.service.OAuth2ExtendedSessionService;
import com.taldezo.iam.oauth2.domain.model.credential.OAuth2AccessInfo;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2ExtendedSession;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2SessionId;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2ValidationResult;
import com.taldezo.iam.oauth2.infrastructure.generated.transfer.response.OAuth2SessionDataCollectionDocument;
import com.taldezo.iam.oauth2.infrastructure.transfer.response.OAuth2SessionData;
import com.taldezo.iam.oauth2.infrastructure.validation.AuthorizationServerIdValidator;
import com.taldezo.iam.oauth2.infrastructure.validation.OAuth2SessionManagementAccess;
import com.taldezo.iam.oauth2.infrastructure.validation.availability.OAuth2SessionManagementEndpointAvailability;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Collection;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Every collaborator is held as a Provider and resolved with get() inside the handler that needs
 * it, so nothing but the providers is captured when the resource is built.
 */
@Path("/authorization-servers/{authorizationServerId}/sessions")
public class OAuth2SessionsResource {

	/**
	 * Used only for the debug messages that report filter conditions being skipped while a
	 * clientId filter is looked for.
	 */
	private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2SessionsResource.class);
	/**
	 * Both the property name and this value are compared case-insensitively, so
	 * excludeCurrent==TRUE also matches; any other value, such as false, leaves the current
	 * session in the delete set.
	 */
	private static final String EXCLUDE_CURRENT_SESSION_FILTER_PARAM = "excludeCurrent";
	private static final String EXCLUDE_CURRENT_SESSION_FILTER_VALUE = "true";
	/**
	 * Compared case-sensitively, unlike the excludeCurrent name, so a condition clientid==x is
	 * skipped as unknown.
	 */
	private static final String CLIENT_ID_PROPERTY = "clientId";

	/**
	 * Asked after the server ID check in both handlers; false makes the handler answer 501 before
	 * the token is looked at.
	 */
	private final Provider<OAuth2SessionManagementEndpointAvailability> sessionManagementEndpointAvailability;
	/**
	 * Reads the authorization from the current request; a failure result becomes a 401, and a
	 * success carries the valid user and the access token that both handlers read.
	 */
	private final Provider<OAuth2SessionManagementAccess> accessValidator;
	private final Provider<OAuth2ExtendedSessionService> sessionService;
	private final Provider<RestMapper> restMapper;
	private final Provider<HttpServletRequest> request;
	/**
	 * Only the delete handler writes to this log.
	 */
	private final Provider<HelpdeskLogger> helpdeskLogger;
	/**
	 * Nothing is read back from this call, so a handler stops at this step only if the call
	 * throws.
	 */
	private final Provider<AuthorizationServerIdValidator> authorizationServerIdValidator;

	/**
	 * Only stores the providers; no collaborator is resolved until a request arrives.
	 */
	@Inject
	public OAuth2SessionsResource(Provider<OAuth2SessionManagementEndpointAvailability> sessionManagementEndpointAvailability,
			Provider<OAuth2SessionManagementAccess> accessValidator, Provider<OAuth2ExtendedSessionService> sessionService,
			Provider<RestMapper> restMapper, Provider<HttpServletRequest> request, Provider<HelpdeskLogger> helpdeskLogger,
			Provider<AuthorizationServerIdValidator> authorizationServerIdValidator) {
		this.sessionManagementEndpointAvailability = sessionManagementEndpointAvailability;
		this.accessValidator = accessValidator;
		this.sessionService = sessionService;
		this.restMapper = restMapper;
		this.request = request;
		this.helpdeskLogger = helpdeskLogger;
		this.authorizationServerIdValidator = authorizationServerIdValidator;
	}

	/**
	 * Retrieves all OAuth 2.0 sessions of a user for a given access token. This will return all sessions for this access token. The current
	 * session of the access token will also be part of the list. An access token in the bearer token format needs to be provided as
	 * authorization.
	 * <p>
	 * <ul> <li><b>filter</b>: Restricts the sessions that are returned. See <a href="#filtering">Filtering</a>. The following filters are
	 * available: <ul> <li><tt>clientId==client1</tt>: Only the sessions of the given client are returned.</li> </ul> </li> </ul> </p>
	 * @param authorizationServerId the authorization server ID
	 * @return a response containing all OAuth 2.0 sessions.
	 */
	@GET
	@Operation(
			description = "Retrieves all valid OAuth 2.0 sessions of a user for a given access token. An access token in the bearer token format"
					+ '\n'
					+ "must be provided as authorization." + '\n'
					+ "<p>" + '\n'
					+ "<ul>" + '\n'
					+ "<li><b>filter</b>: Restricts the sessions to be deleted. See <a href=\"#filtering\">Filtering</a>." + '\n'
					+ "The following filters are available:" + '\n'
					+ "<ul>" + '\n'
					+ "<li><tt>clientId==client1</tt>: Get all sessions of a particular client.</li>" + '\n'
					+ "</ul>" + '\n'
					+ "</li>" + '\n'
					+ "</ul>" + '\n'
					+ "</p>" + '\n'
					+ "<div class=\"iam-resource-return\">" + "A collection document with all OAuth 2.0 sessions." + "</div>",
			summary = "List sessions",
			tags = "OAuth 2.0/OIDC"
	)
	@ApiResponses({
			// Both media types show the same example text declared at the end of the class; the
			// forward reference compiles because annotation values take compile-time constants.
			@ApiResponse(responseCode = "200", description = "The retrieved OAuth 2.0 sessions.",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(implementation = OAuth2SessionDataCollectionDocument.class),
									examples = @ExampleObject(name = "List Sessions",
											value = SESSIONS_RESPONSE_EXAMPLE)
							),
							@Content(mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(implementation = OAuth2SessionDataCollectionDocument.class),
									examples = @ExampleObject(name = "List Sessions",
											value = SESSIONS_RESPONSE_EXAMPLE)
							),
					}
			),
			@ApiResponse(responseCode = "401",
					description = "The access token is missing or invalid.",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							),
							@Content(mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(ref = "#/components/schemas/OAuth2ErrorResponse")
							),
					}
			),
			@ApiResponse(responseCode = "404",
					description =
							"<div class=\"iam-error-code\"><table>\n<tr>\n<td>AUTHORIZATION_SERVER_NOT_FOUND</td>\n<td>The authorization server "
									+ "ID does not exist.</td>\n</tr>\n</table>\n</div>\n",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							),
							@Content(mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(ref = "#/components/schemas/OAuth2ErrorResponse")
							),
					}
			),
			@ApiResponse(responseCode = "501",
					description = "The session management endpoint is not configured.")
	})
	@Produces({ "application/vnd.api+json", MediaType.APPLICATION_JSON + ";" + "qs=0.9" })
	@RequiresWritableSession
	public Response retrieveSessions(
			@Parameter(description = "The authorization server ID.")
			@PathParam("authorizationServerId") String authorizationServerId,
			@Parameter(description = "Allows filtering the sessions by client ID. See examples for more details.")
			@BeanParam DocumentedFilterParameter filterParameter) {

		// Runs before the availability check, so an unknown server ID is reported even where
		// session management is not configured.
		authorizationServerIdValidator.get().validateAuthorizationServer(authorizationServerId);

		// Ends the request with 501 before any token validation or session lookup takes place.
		if (!sessionManagementEndpointAvailability.get().isAvailable()) {
			return ErrorResponse.notImplemented().build().toResponse();
		}

		// The validation result type is dropped on failure, so every kind of rejected or missing
		// token gets the same 401.
		Result<OAuth2AccessInfo, OAuth2ValidationResult> accessResult = accessValidator.get().validateAccess(request.get());
		if (accessResult.isFailure()) {
			return ErrorResponse.unauthorized().build().toResponse();
		}

		OAuth2AccessInfo accessInfo = accessResult.get();
		// Sessions are selected by the user owning the token, not by the token's client, so one
		// token sees the user's sessions across all clients unless a clientId filter is given.
		UserId userId = UserId.userId(accessInfo.getValidUser().getName());

		// With filter clientId==client1 the client-specific lookup for client1 supplies the
		// result; with no usable clientId condition the Optional is empty and all of the user's
		// sessions are returned.
		Collection<OAuth2ExtendedSession> sessions = clientIdFilter(filterParameter)
				.map(clientId -> extendedSessionService().findOAuth2ExtendedSessions(userId, OAuth2ClientId.oAuth2ClientId(clientId)))
				.orElse(extendedSessionService().findOAuth2ExtendedSessions(userId));

		// Each session becomes an OAuth2SessionData element whose document ID is the session ID's
		// string form.
		CollectionDocument<OAuth2SessionData> collection = restMapper.get().forElements(sessions, OAuth2SessionData.class)
				.withIdSupplier(session -> session.id().asString())
				.toCollection();

		// Answers 200 with the collection document; no sessions leads to an empty collection
		// rather than an error status.
		return Response.ok(collection).build();
	}

	/**
	 * Deletes all OAuth 2.0 sessions of a user for a given access token. An access token in the bearer token format needs to be provided as
	 * authorization.
	 * <p>
	 * <ul> <li><b>filter</b>: Restricts sessions that should be deleted. See <a href="#filtering">Filtering</a>. The following filters are
	 * available: <ul> <li><tt>excludeCurrent==true|false</tt>: When <tt>true</tt> the current session of this access token is not included in
	 * the list of sessions to be deleted. Defaults to <tt>false</tt>.</li> </ul> </li> </ul> </p>
	 * @param authorizationServerId the authorization server ID
	 * @return a response indicating whether the delete was successful
	 */

	@DELETE
	@Operation(
			description = "Deletes all sessions of a user for a given access token. An access token in the bearer token format" + '\n'
					+ "must be provided as authorization." + '\n'
					+ "<p>" + '\n'
					+ "<ul>" + '\n'
					+ "<li><b>filter</b>: Restricts the sessions to be deleted. See <a href=\"#filtering\">Filtering</a>." + '\n'
					+ "The following filters are available:" + '\n'
					+ "<ul>" + '\n'
					+ "<li><tt>excludeCurrent==true</tt>: Delete all sessions except the one of the given access token.</li>" + '\n'
					+ "</ul>" + '\n'
					+ "</li>" + '\n'
					+ "</ul>" + '\n'
					+ "</p>" + '\n'
					+ "<div class=\"iam-resource-return\">" + "A response indicating whether the sessions were successfully deleted or not." + "</div>",
			summary = "Delete sessions",
			tags = "OAuth 2.0/OIDC"
	)
	@ApiResponses({
			@ApiResponse(responseCode = "204", description = "All sessions successfully deleted."),
			@ApiResponse(responseCode = "401",
					description = "The access token is missing or invalid.",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							),
							@Content(mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							),
					}
			),
			@ApiResponse(responseCode = "404",
					description =
							"<div class=\"iam-error-code\"><table>\n<tr>\n<td>AUTHORIZATION_SERVER_NOT_FOUND</td>\n<td>The authorization "
									+ "server ID does not exist.</td>\n</tr>\n</table>\n</div>\n",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							),
							@Content(mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							),
					}
			),
			@ApiResponse(responseCode = "501",
					description = "The session management endpoint is not configured.")
	})
	@Produces({ "application/vnd.api+json", MediaType.APPLICATION_JSON + ";" + "qs=0.9" })
	public Response deleteAllSessions(
			@Parameter(description = "The authorization server ID.")
			@PathParam("authorizationServerId") String authorizationServerId,
			@Parameter(description = "Restricts the sessions to be deleted.")
			@BeanParam DocumentedFilterParameter filterParameter) {

		// Same gate order as in retrieveSessions: server ID, then availability (501), then token
		// (401).
		authorizationServerIdValidator.get().validateAuthorizationServer(authorizationServerId);

		if (!sessionManagementEndpointAvailability.get().isAvailable()) {
			return ErrorResponse.notImplemented().build().toResponse();
		}

		Result<OAuth2AccessInfo, OAuth2ValidationResult> accessResult = accessValidator.get().validateAccess(request.get());
		if (accessResult.isFailure()) {
			return ErrorResponse.unauthorized().build().toResponse();
		}

		OAuth2AccessInfo accessInfo = accessResult.get();
		UserId userId = UserId.userId(accessInfo.getValidUser().getName());
		// Needed only when excludeCurrent==true is present, to recognise the session this token
		// belongs to.
		OAuth2SessionId currentSessionId = accessInfo.getAccessToken().getSessionId();

		// Always starts from all of the user's sessions; a clientId condition is ignored here.
		// Example: sessions A, B and C, token on B, filter excludeCurrent==true: the IDs collected
		// are A and C.
		Collection<OAuth2SessionId> sessionIds = extendedSessionService().findOAuth2ExtendedSessions(userId)
				.stream()
				.filter(isSessionToBeDeleted(filterParameter, currentSessionId))
				.map(OAuth2ExtendedSession::id)
				.collect(Collectors.toList());

		// Called even when the list is empty, for example when the current session is the user's
		// only one and it is excluded.
		sessionService.get().deleteOAuth2Sessions(sessionIds);

		// Runs only after the delete call returns, so a delete that throws leaves no helpdesk
		// entry. The IDs are joined as "[A, C]" and the token's client ID passes through
		// logSafeQuote before going into the message.
		helpdeskLogger.get().log(userId, "OAuth 2.0 sessions " +
				sessionIds.stream()
						.map(OAuth2SessionId::asString)
						.collect(Collectors.joining(", ", "[", "]")) +
				" were deleted using an access token of client " +
				LogUtil.logSafeQuote(accessInfo.getAccessToken().getClientId()));

		// 204 is returned whether or not any session was deleted.
		return Response.noContent().build();
	}

	/**
	 * With the exclude flag, the predicate accepts every session whose ID is not the token's
	 * session ID; without it, every session is accepted.
	 */
	private Predicate<OAuth2ExtendedSession> isSessionToBeDeleted(FilterParameter filterParameter, OAuth2SessionId currentSessionId) {
		if (hasExcludeCurrentSessionParam(filterParameter)) {
			return Predicate.not(sessionToBeDeleted -> sessionToBeDeleted.id().equals(currentSessionId));
		}
		return sessionToBeDeleted -> true;  // All are considered
	}

	/**
	 * Conditions from all disjunctions are flattened, so excludeCurrent==true counts even when it
	 * is placed in an OR group with other conditions.
	 */
	private boolean hasExcludeCurrentSessionParam(FilterParameter filterParameter) {
		return filterParameter.parse().stream()
				.map(FilterParameter.Disjunction::getConditions)
				.flatMap(Collection::stream)
				.anyMatch(this::excludeCurrent);
	}

	/**
	 * Only the EQUALS operator qualifies, so a condition such as excludeCurrent!=false does not
	 * trigger exclusion.
	 */
	private boolean excludeCurrent(FilterParameter.Condition c) {
		return c.getOperator().equals(FilterParameter.Operator.EQUALS) &&
				EXCLUDE_CURRENT_SESSION_FILTER_PARAM.equalsIgnoreCase(c.getProperty()) &&
				EXCLUDE_CURRENT_SESSION_FILTER_VALUE.equalsIgnoreCase(c.getValue());
	}

	/**
	 * Resolves the same provider that deleteAllSessions calls directly when deleting.
	 */
	private OAuth2ExtendedSessionService extendedSessionService() {
		return sessionService.get();
	}

	/**
	 * Returns the value of the first condition that both uses EQUALS and names clientId; later
	 * clientId conditions are ignored. Example: clientId==a,clientId==b yields "a". The OR
	 * structure is flattened, and no such condition gives an empty Optional.
	 */
	private Optional<String> clientIdFilter(FilterParameter filter) {
		return filter.parse().stream()
				.map(FilterParameter.Disjunction::getConditions)
				.flatMap(Collection::stream)
				.filter(OAuth2SessionsResource::hasKnownOperator)
				.filter(OAuth2SessionsResource::hasKnownProperty)
				.map(FilterParameter.Condition::getValue)
				.findFirst();
	}

	/**
	 * Logs at debug and rejects any property other than exactly clientId. Because the operator
	 * check runs first in clientIdFilter, a condition failing both checks logs only the operator
	 * message.
	 */
	private static boolean hasKnownProperty(FilterParameter.Condition condition) {
		boolean hasKnownProperty = CLIENT_ID_PROPERTY.equals(condition.getProperty());
		if (!hasKnownProperty) {
			LOG.debug(String.format("Skipping filter condition '%s %s %s' as it has an unknown property",
					condition.getProperty(), condition.getOperator(), condition.getValue()));
		}
		return hasKnownProperty;
	}

	/**
	 * EQUALS is the only operator accepted; any other is logged at debug and skipped.
	 */
	private static boolean hasKnownOperator(FilterParameter.Condition condition) {
		boolean hasKnownOperator = FilterParameter.Operator.EQUALS.equals(condition.getOperator());
		if (!hasKnownOperator) {
			LOG.debug(String.format("Skipping filter condition '%s %s %s' as it has an unknown operator",
					condition.getProperty(), condition.getOperator(), condition.getValue()));
		}
		return hasKnownOperator;
	}

	/**
	 * Serves only as the documented example for the 200 response; no handler reads it at runtime.
	 */
	private static final String SESSIONS_RESPONSE_EXAMPLE =
			"""
					{
						"meta": {
							"type": "jsonapi.metadata.document",
							"timestamp": "2025-10-23T13:59:43.075+02:00"
						},
						"data": [
							{
								"type": "oauth2-session",
								"id": "rB8WpbiaX0lYwFJpirHkZjSJoklNp5EJ3Skt85aq",
								"attributes": {
									"customAttributes": {
										"someAttribute": "someValue"
									},
									"clientId": "oauth2-client",
									"consentTimestamp": "2025-10-23T13:55:42.974+02:00",
									"authenticationTimestamp": "2025-10-23T13:55:42.974+02:00"
								}
							},
							{
								"type": "oauth2-session",
								"id": "l8JfiS03azNxLiADlt5guwzPk0N0PEYOk9yS0wmA",
								"attributes": {
									"customAttributes": {},
									"clientId": "openid-client",
									"consentTimestamp": "2025-10-23T12:15:44.826+02:00",
									"authenticationTimestamp": "2025-10-23T12:15:44.826+02:00"
								}
							}
						]
					}
					""";

}
