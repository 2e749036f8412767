/*
 * Implements a token introspection endpoint for each authorization server, guarded by a check of
 * the Authorization header. A request passes three gates in fixed order: the authorization server
 * ID is validated, the raw Authorization header is judged by the introspection auth service, and
 * the token form field must be non-blank. Only then is the token introspected, mapped to a Nimbus
 * TokenIntrospectionSuccessResponse and returned as its JSON string with status 200. Services are
 * resolved through Providers on each call, while the servlet request is injected directly and read
 * only for its Authorization header.
 */
package com.taldezo.iam.oauth2.infrastructure.resource.rest;

import com.taldezo.iam.common.api.infrastructure.annotation.DisableCsrfFilter;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.application.service.introspection.TokenIntrospectionAuthService;
import com.taldezo.iam.oauth2.application.service.introspection.TokenIntrospectionResult;
import com.taldezo.iam.oauth2.application.service.introspection.TokenIntrospectionService;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2ValidationResult;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2ValidationStatus;
import com.taldezo.iam.oauth2.infrastructure.mapper.TokenIntrospectionResultMapper;
import com.taldezo.iam.oauth2.infrastructure.transfer.documentation.OAuth2TokenIntrospectionResponseData;
import com.taldezo.iam.oauth2.infrastructure.validation.AuthorizationServerIdValidator;
import com.nimbusds.oauth2.sdk.TokenIntrospectionSuccessResponse;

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
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

@Path("/authorization-servers/{authorizationServerId}/introspect")
public class OAuth2TokenIntrospectionResource {

	private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2TokenIntrospectionResource.class);
	private final Provider<TokenIntrospectionAuthService> tokenIntrospectionAuthService;
	private final Provider<TokenIntrospectionService> introspectionService;
	/**
	 * Held directly rather than behind a Provider; it is consulted only to read the Authorization
	 * header.
	 */
	private final HttpServletRequest request;
	private final Provider<AuthorizationServerIdValidator> authorizationServerIdValidator;

	@Inject
	public OAuth2TokenIntrospectionResource(Provider<TokenIntrospectionAuthService> tokenIntrospectionAuthService,
											Provider<TokenIntrospectionService> introspectionService, HttpServletRequest request,
											Provider<AuthorizationServerIdValidator> authorizationServerIdValidator) {
		this.tokenIntrospectionAuthService = tokenIntrospectionAuthService;
		this.introspectionService = introspectionService;
		this.request = request;
		this.authorizationServerIdValidator = authorizationServerIdValidator;
	}

	@POST
	@Operation(
		summary = "Introspect token",
		description = """
			Introspects the specified token. Authentication must be performed with basic authentication using the explicitly
			configured credentials. Refer to the <a href="https://tools.ietf.org/html/rfc7662" target="_blank">RFC 7662</a> specification
			for a more detailed description of the endpoint.
			<div class="iam-resource-return">The metadata of the given token.</div>""",
		tags = "OAuth 2.0/OIDC"
	)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.APPLICATION_JSON)
	@DisableCsrfFilter
	@ApiResponses({
		@ApiResponse(
			responseCode = "200",
			description = "Retrieved the token metadata.",
			content = @Content(mediaType = MediaType.APPLICATION_JSON,
				schema = @Schema(implementation = OAuth2TokenIntrospectionResponseData.class))
		),
		@ApiResponse(
			responseCode = "401",
			description = "Invalid or missing basic authentication credentials.",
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
	public Response introspect(
		@Parameter(description = "The authorization server ID.")
		@PathParam("authorizationServerId") final String authorizationServerId,
		@Parameter(description = "The access or refresh token (mandatory).")
		@FormParam("token")
		@Size(min = 1, max = 10000) final String token,
		@Parameter(description = "The token type hint.")
		@FormParam("token_type_hint") @Size(max = 1000) final String tokenTypeHint
	) {

		// Checked before authentication, so an unknown server ID is handled the same way whether
		// or not credentials were sent; no return value is inspected, so only a thrown exception
		// stops the request here.
		authorizationServerIdValidator.get().validateAuthorizationServer(authorizationServerId);

		// Authentication comes before the token check, so a caller with bad credentials gets the
		// Basic-auth error even when the token is blank.
		if (!validateAuthentication()) {
			LOG.info("No or wrong basic auth credentials provided.");
			// Status and body come from OAuth2ErrorResponse's mapping of BASIC_AUTH_NOT_VALID; map
			// returns a builder, hence the build() call.
			return OAuth2ErrorResponse.map(new OAuth2ValidationResult(OAuth2ValidationStatus.BASIC_AUTH_NOT_VALID)).build();
		}

		// isBlank is true for null, empty and whitespace-only values, so a missing field yields a
		// bare 400 with no error body. A token of three spaces also passes @Size(min = 1) but is
		// caught here.
		if (StringUtils.isBlank(token)) {
			return Response.status(Response.Status.BAD_REQUEST).build();
		}

		TokenIntrospectionResult result = introspectionService.get().introspect(token);

		// The mapper converts the internal result into the Nimbus success response type, whose
		// JSON form is what the client receives.
		TokenIntrospectionSuccessResponse res = TokenIntrospectionResultMapper.mapTokenIntrospectionResponse(result);

		// The JSON is serialised to a String up front, so the entity is sent as-is under the
		// declared application/json type with status 200.
		return Response.ok(res.toJSONObject().toJSONString()).build();
	}

	/**
	 * Passes the raw header to the auth service, which decides validity; an absent header reaches
	 * it as null, since getHeader returns null for a missing header.
	 */
	private boolean validateAuthentication() {
		String header = extractBasicAuthHeader();
		return tokenIntrospectionAuthService.get().isCredentialValid(header);
	}

	private String extractBasicAuthHeader() {
		// Returns the whole header value, scheme prefix included; the Basic credentials are not
		// decoded here.
		return request.getHeader("Authorization");
	}

}
