/*
 * Serves an internal POST endpoint that tells whether a relying party origin is allowed for a
 * given client under one authorization server, as part of OpenID Connect session management. A
 * request first has its authorization server ID checked. It is then turned away with 501 Not
 * Implemented when session management is not available, and only after that reaches the session
 * management service. The RestMapper maps the service's CheckOriginResult into a JSON:API resource
 * document whose ID is derived from the request, and the method returns that document with 200.
 * Collaborators are held as Providers and resolved inside the request method rather than when the
 * resource is built.
 */
package com.taldezo.iam.oauth2.infrastructure.resource.rest;

import ch.ergon.restal.jsonapi.document.data.ResourceDocument;

import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.mapper.entity.RestMapper;
import com.taldezo.iam.common.application.jsonapi.ResourceIdentifierUtils;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.application.service.OpenIdConnectSessionManagementService;
import com.taldezo.iam.oauth2.domain.model.validation.CheckOriginResult;
import com.taldezo.iam.oauth2.infrastructure.generated.transfer.response.OpenIdConnectOriginCheckDataResourceDocument;
import com.taldezo.iam.oauth2.infrastructure.transfer.request.OpenIdConnectCheckOriginRequest;
import com.taldezo.iam.oauth2.infrastructure.transfer.response.OpenIdConnectOriginCheckData;
import com.taldezo.iam.oauth2.infrastructure.validation.AuthorizationServerIdValidator;
import com.taldezo.iam.oauth2.infrastructure.validation.availability.OpenIdConnectSessionManagementAvailability;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

@Path("/authorization-servers/{authorizationServerId}/check-origin")
public final class OpenIdConnectSessionManagementResource {
	
	/**
	 * Converts the domain check result into a resource document at the end of checkOrigin.
	 */
	private final RestMapper restMapper;

	/**
	 * Consulted before the service is resolved; a false answer short-circuits the request to 501.
	 */
	private final Provider<OpenIdConnectSessionManagementAvailability> sessionManagementAvailability;

	private final Provider<OpenIdConnectSessionManagementService> sessionManagementService;

	/**
	 * Invoked as the very first step, so the path parameter is checked before any other
	 * collaborator is touched.
	 */
	private final Provider<AuthorizationServerIdValidator> authorizationServerIdValidator;

	@Inject
	public OpenIdConnectSessionManagementResource(final RestMapper restMapper,
	                                              final Provider<OpenIdConnectSessionManagementAvailability> sessionManagementAvailability,
	                                              final Provider<OpenIdConnectSessionManagementService> sessionManagementService,
	                                              final Provider<AuthorizationServerIdValidator> authorizationServerIdValidator) {
		this.restMapper = restMapper;
		this.sessionManagementAvailability = sessionManagementAvailability;
		this.sessionManagementService = sessionManagementService;
		this.authorizationServerIdValidator = authorizationServerIdValidator;
	}

	/**
	 * The body must be non-null and pass bean validation before this method runs. When a client
	 * accepts both media types with equal weight, the qs=0.9 on plain JSON makes the JAX-RS
	 * runtime prefer application/vnd.api+json, so plain JSON is chosen only when the client ranks
	 * it higher.
	 */
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "Result indicating if the provided origin is valid.",
					content = {
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = OpenIdConnectOriginCheckDataResourceDocument.class)),
							@Content(mediaType = "application/json", schema = @Schema(implementation = OpenIdConnectOriginCheckDataResourceDocument.class))
					}),
			@ApiResponse(
					responseCode = "400",
					description = "The request was invalid.",
					content = {
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = "application/json", schema = @Schema(ref = "#/components/schemas/OAuth2ErrorResponse")),
					}
			),
			@ApiResponse(responseCode = "404",
					description = "<div class=\"iam-error-code\"><table>\n"
							+ "<tr>\n<td>AUTHORIZATION_SERVER_NOT_FOUND</td>\n<td>The authorization server ID does not exist.</td>\n</tr>\n"
							+ "</table>\n</div>\n",
					content = {
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = "application/json", schema = @Schema(ref = "#/components/schemas/OAuth2ErrorResponse"))
					}),
			@ApiResponse(
					responseCode = "501",
					description = "The OIDC session management is not configured."
			) }
	)
	@Operation(summary = "Check RP origin", description = "Checks if the provided RP origin is allowed for this authorization server.\n"
			+ "<div class=\"iam-resource-return\">response indicating the success.</div>",
			tags = { "OAuth 2.0/OIDC" },
			extensions = { @Extension(properties = { @ExtensionProperty(name = "x-internal", value = "true") }) })
	@POST
	@Consumes(value = "application/json")
	@Produces(value = { "application/vnd.api+json", "application/json;qs=0.9" })
	public Response checkOrigin(
			@Parameter(description = "The authorization server ID.")
			@PathParam("authorizationServerId") final String authorizationServerId,
			@Parameter(description = "Contains the origin to be verified.")
			@NotNull @Valid final OpenIdConnectCheckOriginRequest request) {
		// Placed ahead of the availability check, so the server ID is checked even when session
		// management is switched off.
		this.authorizationServerIdValidator.get().validateAuthorizationServer(authorizationServerId);
		// Availability is decided before the service Provider is resolved, so with session
		// management off the service is never fetched or called.
		if (!this.sessionManagementAvailability.get().isAvailable()) {
			return ErrorResponse.notImplemented().build().toResponse();
		}
		// The raw client ID string from the body is wrapped into the OAuth2ClientId value type,
		// while the origin is passed on as given.
		final CheckOriginResult result = this.sessionManagementService.get()
		                                                              .isOriginAllowed(OAuth2ClientId.oAuth2ClientId(request.getClientId()),
				                                                              request.getOrigin());
		// The ID supplier ignores its argument and builds the document ID from the request, so the
		// resource ID comes from what was asked rather than from the result.
		final ResourceDocument<OpenIdConnectOriginCheckData> document = this.restMapper
				.forElement(result, OpenIdConnectOriginCheckData.class)
				.withIdSupplier(checkOriginResult -> ResourceIdentifierUtils.getIdFor(request))
				.toResourceDocument();

		// Answers 200 with the document whether or not the origin is allowed; the verdict travels
		// in the body, not in the status code.
		return Response.ok(document).build();
	}

}
