/*
 * Exposes a form-encoded POST endpoint for each authorization server that hands the token request
 * to the token endpoint service. It then answers with the status found on the servlet response
 * after that call. The steps run in a fixed order: the authorization server ID is checked, a
 * missing form body becomes an empty map, the service is called, and the HTTP status is copied
 * from the injected HttpServletResponse into a JAX-RS Response. The resource builds no token
 * payload itself; the status code is the only value it reads back from the shared servlet
 * response.
 */
package com.taldezo.iam.oauth2.infrastructure.resource.rest;

import com.taldezo.iam.common.api.infrastructure.annotation.DisableCsrfFilter;
import com.taldezo.iam.oauth2.application.service.token.OAuth2TokenEndpointService;
import com.taldezo.iam.oauth2.infrastructure.validation.AuthorizationServerIdValidator;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;


/**
 * The {authorizationServerId} segment binds to the method's path parameter, so each authorization
 * server gets its own token URL, e.g. /authorization-servers/abc/token.
 */
@Path("/authorization-servers/{authorizationServerId}/token")
public class OAuth2TokenEndpointResource {

	/**
	 * All collaborators are held as Providers and resolved with get() inside the request method.
	 * The instance used is whatever the container's scope yields at call time, not one captured at
	 * construction.
	 */
	private final Provider<OAuth2TokenEndpointService> tokenEndpointService;
	/**
	 * The servlet response is read only after the service call, to pick up the status that call
	 * leaves on it.
	 */
	private final Provider<HttpServletResponse> response;
	private final Provider<AuthorizationServerIdValidator> authorizationServerIdValidator;

	@Inject
	public OAuth2TokenEndpointResource(Provider<OAuth2TokenEndpointService> tokenEndpointService, Provider<HttpServletResponse> response, Provider<AuthorizationServerIdValidator> authorizationServerIdValidator) {
		this.tokenEndpointService = tokenEndpointService;
		this.response = response;
		this.authorizationServerIdValidator = authorizationServerIdValidator;
	}

	@POST
	@Operation(
		summary = "Get tokens",
		description = """
		The token endpoint is used by the client to obtain an access token
		and refresh token by presenting its authorization grant or refresh token.
		The token endpoint is used with every authorization grant except for the
		implicit grant type (since an access token is issued directly).
		<div class="iam-docu">
		<table>
		<tr><th>Use-Case</th><th>Format</th><th>RFC Reference</th></tr>
		<tr><td>OAuth 2.0 / OpenID Connect: Authorization Code Grant</td><td>Access Token Request</td><td>see <a href="https://tools.ietf.org/html/rfc6749#section-4.1.3" target="_blank">RFC 6749, Chapter 4.1.3</a></td></tr>
		<tr><td>OAuth 2.0 / OpenID Connect: Authorization Code Grant</td><td>Access Token Refresh</td><td>see <a href="https://tools.ietf.org/html/rfc6749#section-6" target="_blank">RFC 6749, Chapter 6</a></td></tr>
		<tr><td>OAuth 2.0 Client Credentials Grant</td><td>Access Token Request</td><td>see <a href="https://tools.ietf.org/html/rfc6749#section-4.4.2" target="_blank">RFC 6749, Chapter 4.4.2</a></td></tr>
		</table>
		</div>"""
	,
		tags = "OAuth 2.0/OIDC",
		requestBody = @RequestBody(
			description = "Refer to the referenced RFCs in the use-case table above to see which form parameters must be provided.",
			content = {
				@Content(mediaType = MediaType.APPLICATION_FORM_URLENCODED,
					schema = @Schema(type = "object", additionalProperties = Schema.AdditionalPropertiesValue.TRUE))
			}
		)
	)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.APPLICATION_JSON)
	@DisableCsrfFilter
	@ApiResponses({
		@ApiResponse(
			responseCode = "200",
			description = "The request was processed successfully and the response contains the requested token(s)."
		),
		@ApiResponse(
			responseCode = "400",
			description = "An error has occurred and the response body may contain an error object.",
			content = {
				@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
				@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "#/components/schemas/OAuth2ErrorResponse"))
			}
		),
		@ApiResponse(
			responseCode = "404",
			description = """
			<div class="iam-error-code"><table>
			<tr>
			<td>AUTHORIZATION_SERVER_NOT_FOUND</td>
			<td>The authorization server ID does not exist.</td>
			</tr>
			</table>
			</div>
			""",
			content = {
				@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
				@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "#/components/schemas/OAuth2ErrorResponse"))
			}
		)
	})
	public Response tokenEndpoint(
		@Parameter(description = "The authorization server ID.")
		@PathParam("authorizationServerId") final String authorizationServerId,
		final MultivaluedMap<String, String> formParams
	) {
		// Copied into a local so the null case below can be replaced without reassigning the final
		// parameter.
		MultivaluedMap<String, String> params = formParams;

		// Runs first, before the form body is examined; no return value is checked here, so the
		// request goes on unless this call throws.
		authorizationServerIdValidator.get().validateAuthorizationServer(authorizationServerId);
		// A request without a form body can arrive with null here; the empty MultivaluedHashMap
		// means the service is never handed null.
		if (params == null) {
			params = new MultivaluedHashMap<>();
		}
		// Nothing comes back from this call, so the next line takes the outcome from the servlet
		// response's status instead.
		tokenEndpointService.get().handleTokenEndpoint(params);
		// Only the status is copied and no entity or headers are set on this Response; e.g. if the
		// servlet response holds 400, the JAX-RS reply is a bare 400.
		return Response.status(response.get().getStatus()).build();
	}

}
