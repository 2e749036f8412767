/*
 * Serves the OpenID Connect UserInfo endpoint for one authorization server over both GET and POST.
 * Both verbs delegate to one private method, so they behave the same apart from their annotations.
 * That method checks the server ID and answers 404 when no UserInfo resource is available. It then
 * validates access against the injected servlet request, and on success asks the UserInfo service
 * for the claims of the token's user. Validation failures become OAuth 2.0 error responses, and
 * the claims return as a plain JSON string rather than a JSON:API document.
 */
package com.taldezo.iam.oauth2.infrastructure.resource.rest;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.api.infrastructure.annotation.DisableCsrfFilter;
import com.taldezo.iam.common.api.infrastructure.annotation.RequiresWritableSession;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.application.service.userinfo.OpenIDConnectUserInfoService;
import com.taldezo.iam.oauth2.domain.model.credential.OAuth2AccessInfo;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2AccessToken;
import com.taldezo.iam.oauth2.domain.model.userinfo.OpenIDConnectUserInfo;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2ValidationResult;
import com.taldezo.iam.oauth2.infrastructure.transfer.documentation.OpenIdConnectUserInfoResponseData;
import com.taldezo.iam.oauth2.infrastructure.validation.AuthorizationServerIdValidator;
import com.taldezo.iam.oauth2.infrastructure.validation.OpenIdConnectUserInfoAccess;
import com.taldezo.iam.oauth2.infrastructure.validation.availability.OpenIdConnectUserInfoEndpointAvailability;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

/**
 * Exposes the UserInfo endpoint required for OpenID Connect.
 */
@Path("/authorization-servers/{authorizationServerId}/userinfo")
public class OpenIdConnectUserInfoEndpointResource {

	/**
	 * Shared by all instances; used only to record the 404 case when UserInfo is not available.
	 */
	private static final ELogger LOG = ELoggerFactory.getLogger(OpenIdConnectUserInfoEndpointResource.class);

	private final Provider<OpenIdConnectUserInfoEndpointAvailability> userInfoAvailability;

	/**
	 * Checks the credential carried by the current HTTP request and yields either the access info
	 * or a validation failure.
	 */
	private final Provider<OpenIdConnectUserInfoAccess> accessValidator;

	private final Provider<OpenIDConnectUserInfoService> userInfoService;

	/**
	 * The current HTTP request, passed whole to the access validator because the credential is
	 * read from it rather than from method parameters.
	 */
	private final HttpServletRequest request;

	private final Provider<AuthorizationServerIdValidator> authorizationServerIdValidator;

	/**
	 * Constructs a new resource to provide the UserInfo endpoint defined by the OpenID Connect specification.
	 */
	@Inject
	public OpenIdConnectUserInfoEndpointResource(final Provider<OpenIdConnectUserInfoEndpointAvailability> userInfoAvailability,
	                                             final Provider<OpenIdConnectUserInfoAccess> accessValidator,
	                                             final Provider<OpenIDConnectUserInfoService> userInfoService,
	                                             final HttpServletRequest request,
	                                             final Provider<AuthorizationServerIdValidator> authorizationServerIdValidator) {
		this.userInfoAvailability = userInfoAvailability;
		this.accessValidator = accessValidator;
		this.userInfoService = userInfoService;
		this.request = request;
		this.authorizationServerIdValidator = authorizationServerIdValidator;
	}

	/**
	 * GET variant; CSRF filtering is switched off for it, and unlike the POST variant it is also
	 * marked as requiring a writable session.
	 */
	@ApiResponses(value = {
			@ApiResponse(
					responseCode = "200",
					description = "Retrieved the UserInfo claims.",
					content = @Content(mediaType = "application/json", schema = @Schema(implementation = OpenIdConnectUserInfoResponseData.class))),
			@ApiResponse(
					responseCode = "401",
					description = "The access token is missing or invalid.",
					content = {
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = "application/json", schema = @Schema(ref = "#/components/schemas/OAuth2ErrorResponse"))
					}
			),
			@ApiResponse(
					responseCode = "404",
					description = "<div class=\"iam-error-code\"><table>\n"
							+ "<tr>\n<td>-</td>\n<td>No UserInfo Endpoint available.</td>\n</tr>\n"
							+ "<tr>\n<td>AUTHORIZATION_SERVER_NOT_FOUND</td>\n<td>The authorization server ID does not exist.</td>\n</tr>\n"
							+ "</table>\n</div>\n",
					content = {
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = "application/json", schema = @Schema(ref = "#/components/schemas/OAuth2ErrorResponse"))
					}
			)
	})
	@Operation(summary = "Get UserInfo",
			description = "Retrieves the OpenID Connect UserInfo Endpoint resource with claims about the End-User. An access token in the\n"
					+ "bearer token format must be provided as authorization.\n"
					+ "Refer to the <a href=\"https://openid.net/specs/openid-connect-core-1_0.html#UserInfo\" target=\"_blank\">UserInfo Endpoint</a> specification\n"
					+ "for a more detailed description of the endpoint.\n"
					+ "<div class=\"iam-resource-return\">The standard claims about the authenticated End-User.\n"
					+ " Depending on the configuration of the authorization server, additional custom claims may also be present.</div>",
			tags = { "OAuth 2.0/OIDC" })
	@GET
	@Produces("application/json")
	@DisableCsrfFilter
	@RequiresWritableSession
	public Response retrieveResourceUsingGet(
			@Parameter(description = "The authorization server ID.")
			@PathParam("authorizationServerId") final String authorizationServerId) {
		return retrieveUserInfo(authorizationServerId);
	}

	/**
	 * POST variant with identical behaviour; it differs from GET only in documenting JSON:API
	 * error bodies under application/json and in lacking the writable-session marker.
	 */
	@ApiResponses(value = {
			@ApiResponse(
					responseCode = "200",
					description = "Retrieved the UserInfo claims.",
					content = @Content(mediaType = "application/json", schema = @Schema(implementation = OpenIdConnectUserInfoResponseData.class))),
			@ApiResponse(
					responseCode = "401",
					description = "The access token is missing or invalid.",
					content = {
							@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
					}
			),
			@ApiResponse(
					responseCode = "404",
					description = "<div class=\"iam-error-code\"><table>\n"
							+ "<tr>\n<td>-</td>\n<td>No UserInfo Endpoint available.</td>\n</tr>\n"
							+ "<tr>\n<td>AUTHORIZATION_SERVER_NOT_FOUND</td>\n<td>The authorization server ID does not exist.</td>\n</tr>\n"
							+ "</table>\n</div>\n",
					content = @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
			)
	})
	@Operation(summary = "Get UserInfo",
			description = "Retrieves the OpenID Connect UserInfo Endpoint resource with claims about the End-User. An access token in the\n"
					+ "bearer token format must be provided as authorization.\n"
					+ "Refer to the <a href=\"https://openid.net/specs/openid-connect-core-1_0.html#UserInfo\" target=\"_blank\">UserInfo Endpoint</a> specification\n"
					+ "for a more detailed description of the endpoint.\n"
					+ "<div class=\"iam-resource-return\">The standard claims about the authenticated End-User.\n"
					+ " Depending on the configuration of the authorization server, additional custom claims may also be present.</div>",
			tags = { "OAuth 2.0/OIDC" })
	@POST
	@Produces("application/json")
	@DisableCsrfFilter
	public Response retrieveResourceUsingPost(
			@Parameter(description = "The authorization server ID.")
			@PathParam("authorizationServerId") final String authorizationServerId) {
		return retrieveUserInfo(authorizationServerId);
	}

	/**
	 * The order of steps matters: server ID, then availability, then access, then lookup. An
	 * unavailable endpoint therefore answers 404 without inspecting the token, and the service is
	 * reached only with a token and user that passed validation.
	 */
	private Response retrieveUserInfo(final String authorizationServerId) {
		this.authorizationServerIdValidator.get().validateAuthorizationServer(authorizationServerId);
		if (!this.userInfoAvailability.get().isAvailable()) {
			// Without an OpenID Connect grant there is no UserInfo resource, so this is always 404 Not Found.
			LOG.info("No UserInfo resource available because there is no OpenID Connect Grant configured.");
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		// The Result holds either the OAuth2AccessInfo on success or an OAuth2ValidationResult
		// describing why access was refused; isFailure is checked below before get is called.
		final Result<OAuth2AccessInfo, OAuth2ValidationResult> accessResult = this.accessValidator.get().validateAccess(this.request);
		if (accessResult.isFailure()) {
			// The validation failure is mapped to an OAuth 2.0 style error response, and the
			// UserInfo service is not called.
			return OAuth2ErrorResponse.map(accessResult.getFailure()).build();
		}
		// Validation has succeeded past this point, so the token and user taken from the access
		// info are the ones the validator accepted.
		final OAuth2AccessInfo accessInfo = accessResult.get();
		final OAuth2AccessToken accessToken = accessInfo.getAccessToken();
		final PersistentUser user = accessInfo.getValidUser();
		// Both the validated token and its user are handed to the service, which builds the claim
		// set returned below.
		final OpenIDConnectUserInfo userInfoResponse = this.userInfoService.get().userInfo(accessToken, user);
		// The claim set is serialised to a JSON string here, and that string becomes the 200 body
		// under the application/json type declared on both verbs.
		return Response.ok(userInfoResponse.getUserInfo().toJSONObject().toJSONString()).build();
	}

}
