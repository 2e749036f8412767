/*
 * Exposes two POST endpoints under /oauth2/client that run the OAuth 2.0 client side of
 * authentication against an upstream authorization server. One asks the injected
 * OAuth2Authentication for a new authorization request and returns its data. The other passes the
 * query string of the received authorization response back to it for verification. Both resolve
 * OAuth2Authentication through a Provider on each call and turn the resulting FlowResult into an
 * HTTP response with the shared FlowResultMapper.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import com.taldezo.iam.authentication.infrastructure.generated.transfer.request.OAuth2AuthorizationUriDataResourceDocument;
import com.taldezo.iam.authentication.infrastructure.transfer.request.AuthenticationOAuth2AuthorizationResponseQueryRequest;
import com.taldezo.iam.authentication.infrastructure.transfer.request.OAuth2AuthorizationUriData;
import com.taldezo.iam.common.domain.model.QueryString;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.auth.api.infrastructure.generated.transfer.response.AuthenticationFlowResultDataResourceDocument;
import com.taldezo.iam.oauth2.domain.model.sso.OAuth2Authentication;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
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
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

/**
 * This API provides methods to authenticate against an upstream OAuth 2.0 authorization server, i.e. where the
 * Airlock IAM is an OAuth 2.0 client.
 */
@Path("/oauth2/client")
public class OAuth2ClientAuthenticationFlowResource {

	/**
	 * Converts each FlowResult into the JAX-RS Response for both endpoints: the retrieve endpoint
	 * uses its data-carrying variant and the check endpoint uses the plain one.
	 */
	private final FlowResultMapper mapper;
	/**
	 * Held as a Provider so the OAuth2Authentication instance is looked up through get() at
	 * request time instead of being fixed when the resource is constructed.
	 */
	private final Provider<OAuth2Authentication> oAuth2Authentication;

	/**
	 * Constructor injection: the container supplies both dependencies, which are stored unchanged
	 * in final fields.
	 */
	@Inject
	public OAuth2ClientAuthenticationFlowResource(FlowResultMapper mapper,
			Provider<OAuth2Authentication> oAuth2Authentication) {
		this.mapper = mapper;
		this.oAuth2Authentication = oAuth2Authentication;
	}

	/**
	 * Retrieve an OAuth 2.0 authorization request URI to contact an upstream authorization server.
	 */
	@ApiResponse(
			responseCode = "200",
			description = "Authorization Request URI successfully retrieved.",
			content = {
					@Content(
							mediaType = "application/vnd.api+json",
							schema = @Schema(
									implementation = OAuth2AuthorizationUriDataResourceDocument.class)),
					@Content(
							mediaType = "application/json",
							schema = @Schema(
									implementation = OAuth2AuthorizationUriDataResourceDocument.class))
			})
	@Operation(
			summary = "Get auth URI",
			description = "Returns a fresh authorization request URI to initiate the OAuth 2.0 / OpenID Connect handshake on the authorization\n"
					+ "server. This is needed in situations where pushed authorization requests (see\n<a href=\"https://tools.ietf.org/html/rfc9126\" "
					+ "target=\"_blank\">RFC 9126</a>) or similar standards are used, which\ndo not allow the authorization request URI to be re-used.\n"
					+ "<div class=\"iam-resource-return\">A fresh request authorization URI.</div>",
			tags = "OAuth 2.0/OIDC")
	@Path("authorization/uri/retrieve")
	@POST
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response retrieveAuthorizationRequestUri() {
		// A new authorization request is built on every call and nothing is cached here. This fits
		// the endpoint's purpose of handing out a URI that may not be reused, as with pushed
		// authorization requests.
		FlowResult result = oAuth2Authentication.get().buildAuthorizationRequest();
		// Mapping with OAuth2AuthorizationUriData as the data type puts the URI data into the
		// response body. Because application/json carries qs=0.9 in @Produces, a client that
		// accepts both media types equally gets application/vnd.api+json.
		return mapper.toResponseWithData(result, OAuth2AuthorizationUriData.class);
	}

	/**
	 * Checks the OAuth 2.0 authorization response received from the upstream authorization server to authenticate
	 * the user.
	 */
	@ApiResponses({
			// These response annotations only feed the OpenAPI description. The status actually
			// sent is whatever mapper.toResponse builds from the FlowResult, so the two must be
			// kept consistent by hand.
			@ApiResponse(
					responseCode = "200",
					description = "User successfully identified.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											implementation = AuthenticationFlowResultDataResourceDocument.class)),
							@Content(
									mediaType = "application/json",
									schema = @Schema(
											implementation = AuthenticationFlowResultDataResourceDocument.class))
					}),
			@ApiResponse(
					responseCode = "403",
					description = "<div class=\"iam-error-code\"><table>\n<tr>\n<td>OAUTH2_CLIENT_AUTHORIZATION_FAILED</td>\n"
							+ "<td>OAuth 2.0 authorization failed. No retries allowed.</td>\n</tr>\n</table>\n</div>\n<br>"
							+ "The current authentication flow has been aborted.\n"
							+ "<br>Possible next step: none.\n",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(
									mediaType = "application/json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					})
	})
	@Operation(
			summary = "Check auth response",
			description = "Checks the OAuth 2.0 authorization response to authenticate the user. The OAuth 2.0 authorization response\n"
					+
					"(see <a href=\"https://tools.ietf.org/html/rfc6749#section-4.1.2\" target=\"_blank\">RFC 6749, Chapter 4.1.2</a>\n"
					+
					"respectively\n" +
					"<a href=\"https://tools.ietf.org/html/rfc6749#section-4.1.2.1\" target=\"_blank\">RFC 6749, Chapter 4.1.2.1</a> for\n"
					+
					"authorization response errors) has to be submitted in the body as query string from the received OAuth 2.0\n"
					+
					"authorization response request.\n" +
					"<div class=\"iam-resource-return\">Whether authentication was successful. If the attribute <tt>nextAuthStep</tt> is present in the response,\n"
					+
					" further steps are required to successfully authenticate. If the attribute is missing, the user is successfully\n"
					+
					" authenticated.</div>",
			tags = "OAuth 2.0/OIDC")
	@Path("authorization/check")
	@POST
	@Consumes("application/json")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response verifyAuthorizationResponse(
			@Parameter(description = "Containing the query string of the authorization response.") @NotNull @Valid AuthenticationOAuth2AuthorizationResponseQueryRequest request) {
		// The raw query string from the JSON body is wrapped in a QueryString before verification.
		// Bean Validation checks the @NotNull and @Valid constraints on the parameter before the
		// body runs, so request is not null here.
		FlowResult result = oAuth2Authentication.get()
				.verifyAuthorizationResponse(new QueryString(request.getQueryString()));
		// Unlike the retrieve endpoint, no data class is passed, so the response is built from the
		// FlowResult alone. Per the operation description, it carries a nextAuthStep when more
		// steps are needed.
		return mapper.toResponse(result);
	}

}
