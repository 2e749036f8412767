/*
 * Serves token revocation for an authorization server: it turns the form body into a revocation
 * request, identifies the calling client, and asks the revocation service to revoke the token on
 * that client's behalf. The checks run in a fixed order, each with its own reply on failure:
 * server ID validation, then a 404 when no revocation service is bound, an OAuth2 error for an
 * unparsable request, and a bare 401 when no client ID can be established. The client ID comes
 * from the request itself for method NONE and from the authenticated payload otherwise. Success is
 * an empty 200.
 */
package com.taldezo.iam.oauth2.infrastructure.resource.rest;

import com.taldezo.iam.common.api.infrastructure.annotation.DisableCsrfFilter;
import com.taldezo.iam.common.infrastructure.request.FormParamHttpServletRequestWrapper;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthenticationPayload;
import com.taldezo.iam.oauth2.application.service.revocation.OAuth2TokenRevocationService;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.method.KnownClientAuthenticationMethod;
import com.taldezo.iam.oauth2.domain.model.revocation.OAuth2TokenRevocationRequest;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2ValidationResult;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2ValidationStatus;
import com.taldezo.iam.oauth2.domain.service.clientauthentication.OAuth2TokenRevocationClientAuthenticationService;
import com.taldezo.iam.oauth2.infrastructure.validation.AuthorizationServerIdValidator;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.util.Map;
import java.util.Optional;

@Path("/authorization-servers/{authorizationServerId}/revoke")
public class OAuth2TokenRevocationResource {

	private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2TokenRevocationResource.class);

	/**
	 * An empty Optional inside the Provider means no revocation service is available, which revoke
	 * answers with 404 before reading the request body.
	 */
	private final Provider<Optional<OAuth2TokenRevocationService>> service;
	/**
	 * Authenticates the client from the payload parsed out of the revocation request; an empty
	 * result from authorize is treated as failed authentication.
	 */
	private final Provider<OAuth2TokenRevocationClientAuthenticationService<OAuth2ClientAuthenticationPayload>> authenticationService;
	/**
	 * Injected directly and used only as the base request that the form-parameter wrapper
	 * decorates.
	 */
	private final HttpServletRequest request;
	private final Provider<AuthorizationServerIdValidator> authorizationServerIdValidator;

	@Inject
	public OAuth2TokenRevocationResource(
		Provider<Optional<OAuth2TokenRevocationService>> service,
		Provider<OAuth2TokenRevocationClientAuthenticationService<OAuth2ClientAuthenticationPayload>> authenticationService,
		HttpServletRequest request,
		Provider<AuthorizationServerIdValidator> authorizationServerIdValidator
	) {
		this.service = service;
		this.authenticationService = authenticationService;
		this.request = request;
		this.authorizationServerIdValidator = authorizationServerIdValidator;
	}

	@POST
	@Operation(
		summary = "Revoke tokens",
		description = """
			Revokes the specified token(s). Client credentials may have to be provided as authorization, if configured.
			Refer to the <a href="https://tools.ietf.org/html/rfc7009" target="_blank">RFC 7009</a> specification
			for a more detailed description of the endpoint.
			<div class="iam-resource-return">response indicating the success.</div>""",
		tags = "OAuth 2.0/OIDC"
	)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.APPLICATION_JSON)
	@DisableCsrfFilter
	@ApiResponses({
		@ApiResponse(
			responseCode = "200",
			description = "Successfully revoked the token(s) or invalid token submitted."
		),
		@ApiResponse(
			responseCode = "400",
			description = "The request was invalid. Includes an error object as specified in <a href=\"https://tools.ietf.org/html/rfc6749#section-5.2\" target=\"_blank\">RFC6749#5.2</a>.",
			content = {
				@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
				@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "#/components/schemas/OAuth2ErrorResponse"))
			}
		),
		@ApiResponse(
			responseCode = "401",
			description = "The client credentials are invalid.",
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
				<td>-</td>
				<td>No token revocation endpoint configured.</td>
				</tr>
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
	public Response revoke(
		@Parameter(description = "The authorization server ID.")
		@PathParam("authorizationServerId") final String authorizationServerId,
		@Parameter(description = "The access or refresh token.", required = true)
		@FormParam("token") final String token,
		@Parameter(description = "The token type hint.")
		@FormParam("token_type_hint") final String tokenTypeHint,
		final MultivaluedMap<String, String> formParams
	) {
		MultivaluedMap<String, String> params = formParams;

		// Validated before the configuration check, so an unknown server ID is handled first even
		// when revocation is not configured; only an exception from this call can stop the request
		// here.
		authorizationServerIdValidator.get().validateAuthorizationServer(authorizationServerId);
		// A missing form body becomes an empty map, so the wrapper below is never built over null.
		if (params == null) {
			params = new MultivaluedHashMap<>();
		}

		// Checked before parsing, so an unconfigured server answers 404 for any body, valid or
		// not.
		if (service.get().isEmpty()) {
			LOG.info("Token revocation endpoint not configured");
			return Response.status(Response.Status.NOT_FOUND).build();
		}

		// The revocation request is parsed from the request wrapped with the JAX-RS form map. The
		// raw (Map) cast lets the MultivaluedMap be passed without matching the wrapper's generic
		// parameter type.
		final Optional<OAuth2TokenRevocationRequest> revocationRequest = OAuth2TokenRevocationRequest.parse(new FormParamHttpServletRequestWrapper(request, (Map) params));
		// An empty parse result is answered with the REQUEST_NOT_VALID OAuth2 error before any
		// client authentication is attempted.
		if (revocationRequest.isEmpty()) {
			LOG.info("Invalid token revocation request");
			return OAuth2ErrorResponse.map(new OAuth2ValidationResult(OAuth2ValidationStatus.REQUEST_NOT_VALID)).build();
		}

		final Optional<OAuth2ClientId> clientId = getAuthorizedClientId(revocationRequest.get());
		// Unlike the parse failure, a client that cannot be authenticated or identified gets a 401
		// with no error body.
		if (clientId.isEmpty()) {
			LOG.info("No credentials or wrong credentials provided.");
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		// The token value comes from the parsed request, not the token form parameter, and the
		// revocation is tied to the authorized client ID. The reply is an empty 200 unless the
		// call throws.
		service.get().get().revoke(revocationRequest.get().getTokenValue(), clientId.get());
		return Response.ok().build();
	}

	/**
	 * Returns the client ID on whose behalf revocation may proceed, or empty when authentication
	 * fails or yields no ID.
	 */
	private Optional<OAuth2ClientId> getAuthorizedClientId(OAuth2TokenRevocationRequest revocationRequest) {
		final Optional<OAuth2ClientAuthenticationPayload> authenticationPayload = this.authenticationService
			.get()
			.authorize(revocationRequest.getAuthenticationPayload())
			.map(OAuth2ClientAuthentication::getPayload);

		if (authenticationPayload.isEmpty()) {
			return Optional.empty();
		}
		// For method NONE the client ID is taken from the revocation request itself: a request
		// carrying client ID abc gives oAuth2ClientId(abc), while a null client ID gives empty and
		// so a 401.
		if (authenticationPayload.get().method() == KnownClientAuthenticationMethod.NONE) { // anonymous client
			return Optional.ofNullable(revocationRequest.getClientId())
				.map(OAuth2ClientId::oAuth2ClientId);
		}
		// Other methods take the ID from the authenticated payload, rewrapping its id() value as
		// an OAuth2ClientId; an empty clientId() leaves the result empty, and revoke then replies
		// 401.
		return authenticationPayload
			.flatMap(OAuth2ClientAuthenticationPayload::clientId)
			.map(c -> OAuth2ClientId.oAuth2ClientId(c.id()));
	}

}
