/*
 * Exposes the authorization-server consent steps of an OAuth 2.0 authentication flow as four POST
 * endpoints under /oauth2/authorization-server/consent. Three local endpoints retrieve the consent
 * data, grant a set of scopes, or deny consent, and a fourth, under /remote, checks a consent
 * token. Each endpoint delegates to an OAuth2Consent instance resolved through a Provider per call
 * and returns its FlowResult as an HTTP response. Grants are mapped through
 * ValidationResultMapper, while the other three endpoints use the general FlowResultMapper.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import com.taldezo.iam.authentication.infrastructure.generated.transfer.response.OAuth2LocalConsentAttributeDataResourceDocument;
import com.taldezo.iam.authentication.infrastructure.transfer.request.OAuth2CheckConsentRequest;
import com.taldezo.iam.authentication.infrastructure.transfer.request.OAuth2LocalConsentGrantRequest;
import com.taldezo.iam.authentication.infrastructure.transfer.response.OAuth2LocalConsentAttributeData;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.auth.api.infrastructure.generated.transfer.response.AuthenticationFlowResultDataResourceDocument;
import com.taldezo.iam.flow.infrastructure.mapper.ValidationResultMapper;
import com.taldezo.iam.oauth2.domain.model.provider.OAuth2Consent;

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
 * A flow for OAuth 2.0 consents.
 */
@Path("/oauth2/authorization-server/consent")
public class OAuth2ConsentFlowResource {

	/**
	 * General mapper that retrieve, deny and check use to turn their FlowResult into a Response.
	 */
	private final FlowResultMapper mapper;
	/**
	 * Resolved through get() on each request, so every endpoint works on the OAuth2Consent
	 * instance the container supplies at that moment, not one captured at construction.
	 */
	private final Provider<OAuth2Consent> consent;
	/**
	 * Used only by grant, through its toValidationResponse method. Grant is the one endpoint whose
	 * documented failure is a 400 VALIDATION_FAILED. Like consent, it is resolved per call.
	 */
	private final Provider<ValidationResultMapper> stepErrorResultMapper;

	/**
	 * All three collaborators come from the container and are stored as given.
	 */
	@Inject
	public OAuth2ConsentFlowResource(FlowResultMapper mapper,
			Provider<OAuth2Consent> consent,
			Provider<ValidationResultMapper> stepErrorResultMapper) {
		this.mapper = mapper;
		this.consent = consent;
		this.stepErrorResultMapper = stepErrorResultMapper;
	}

	/**
	 * Retrieves the OAuth 2.0 local consent data.
	 */
	@ApiResponse(
			responseCode = "200",
			description = "Retrieved consent data.\n"
					+ "<br>Possible next steps: <tt>OAUTH2_AUTHORIZATION_SERVER_LOCAL_CONSENT_REQUIRED</tt> (as documented <a href=\"#nextAuthStepCodes\">here</a>).\n",
			content = {
					@Content(
							mediaType = "application/vnd.api+json",
							schema = @Schema(
									implementation = OAuth2LocalConsentAttributeDataResourceDocument.class)),
					@Content(
							mediaType = "application/json",
							schema = @Schema(
									implementation = OAuth2LocalConsentAttributeDataResourceDocument.class))
			})
	@Operation(
			summary = "Get local consent data",
			description = "Retrieves the OAuth 2.0 local consent data.\n"
					+ "<div class=\"iam-resource-return\">The consent data consisting of client information and grantable scopes.</div>",
			tags = "OAuth 2.0/OIDC")
	@POST
	@Path("/local/retrieve")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response retrieve() {
		// Fetches the local consent data for the current flow. Mapping it with
		// OAuth2LocalConsentAttributeData puts that data, documented as client information and
		// grantable scopes, into the response body alongside the flow result.
		FlowResult result = consent.get().retrieveLocalConsent();
		// Like deny and check, this goes through the general mapper, so the validation-failure
		// mapping used by grant does not apply to retrieval.
		return mapper.toResponseWithData(result, OAuth2LocalConsentAttributeData.class);
	}

	/**
	 * Grants the scopes as contained in {@link OAuth2LocalConsentGrantRequest} while also resuming the authentication.
	 */
	@ApiResponses({
			// These annotations describe the outcomes for the OpenAPI document only. The real
			// status comes from toValidationResponse, so any new outcome of grantLocalConsent
			// needs a matching entry here to stay documented.
			@ApiResponse(
					responseCode = "200",
					description = "Authentication successful or further steps required.",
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
					responseCode = "400",
					description = "<div class=\"iam-error-code\"><table>\n<tr>\n<td>VALIDATION_FAILED</td>\n<td>" +
							"The supplied attributes could not be validated successfully. See " +
							"<a href=\"#validationFailures" +
								"\">validation failures</a> for detail codes.</td>\n</tr>\n</table>\n"
							+ "</div>\n"
							+ "<br>Possible next step: <tt>OAUTH2_AUTHORIZATION_SERVER_LOCAL_CONSENT_REQUIRED</tt> (as documented <a href=\"#nextAuthStepCodes\">here</a>)."
							+ "\n",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(
									mediaType = "application/json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					}),
	})
	@Operation(
			summary = "Grant scopes",
			description = "Grants the submitted OAuth 2.0 scopes.\n"
					+
					"<p>Notice that not all available scopes have to be granted by the user. Scopes not granted are automatically treated as denied.</p>\n"
					+ "<p>If consent storage is configured, the granted (and implicitly denied) scopes are stored in the database.</p>\n"
					+ "<div class=\"iam-resource-return\">Whether the scopes were successfully granted. If the attribute <tt>nextAuthStep</tt> is present in the response,\n"
					+
					" further steps are required to successfully authenticate. If the attribute is missing, the user is\n"
					+ " successfully authenticated.</div>",
			tags = "OAuth 2.0/OIDC")
	@POST
	@Path("/local/grant")
	@Consumes("application/json")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response grant(
			@Parameter(description = "Request containing the scopes to grant. Denied scopes are not included.") @NotNull @Valid OAuth2LocalConsentGrantRequest request) {
		// Only the scopes listed in the request are passed on. Per the operation description, any
		// available scope missing from the list counts as denied, so by that rule an empty list
		// would deny every scope. The @NotNull and @Valid constraints on request are checked
		// before this runs.
		FlowResult result = consent.get().grantLocalConsent(request.getScopes());
		// Mapped with the validation mapper rather than the general one. This is the only endpoint
		// whose documented error is the 400 VALIDATION_FAILED response with validation failure
		// detail codes.
		return stepErrorResultMapper.get().toValidationResponse(result);
	}

	/**
	 * Denies the OAuth 2.0 consent and therefore aborts the authentication flow.
	 */
	@ApiResponse(
			responseCode = "403",
			description = "<div class=\"iam-error-code\"><table>\n<tr>\n<td>OAUTH2_AUTHORIZATION_SERVER_AUTHORIZATION_FAILED</td>\n<td>" +
					"OAuth 2.0 authorization failed. The current authentication flow has been aborted."
					+ "</td>\n</tr>\n</table>\n"
					+ "</div>\n"
					+ "<br>\n"
					+ "The browser should be redirected to this URI pointing back to the OAuth 2.0/OpenID Connect client contained in\n"
					+ "the additional attribute <tt>clientRedirectUri</tt>.\n",
			content = {
					@Content(
							mediaType = "application/vnd.api+json",
							schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
					@Content(
							mediaType = "application/json",
							schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
			})
	@Operation(
			summary = "Deny consent",
			description = "Denies the OAuth 2.0 consent and therefore aborts the authentication flow to redirect back to the client with an OAuth 2.0 error code.\n"
					+ "<p>Notice that denying the consent will not store or update any granted/denied consents.</p>\n"
					+ "<div class=\"iam-resource-return\">The response containing the <tt>clientRedirectUri</tt> attribute.</div>",
			tags = "OAuth 2.0/OIDC")
	@POST
	@Path("/local/deny")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response deny() {
		// Takes no request body. Denying aborts the flow, and per its documentation the 403 error
		// carries a clientRedirectUri pointing the browser back to the client; no granted or
		// denied consent is stored or updated.
		return mapper.toResponse(consent.get().denyLocalConsent());
	}

	/**
	 * Checks if the given consent token is valid to continue with the flow.
	 */
	@ApiResponses({
			// Documentation only: a successful check is documented as a 200 that continues the
			// flow, and a failed one as a 403 that aborts it. The actual status is decided by
			// mapper from the FlowResult.
			@ApiResponse(
					responseCode = "200",
					description = "Authentication successful or further steps required.",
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
					description = "<div class=\"iam-error-code\"><table>\n<tr>\n<td>OAUTH2_AUTHORIZATION_SERVER_AUTHORIZATION_FAILED</td>\n<td>" +
							"OAuth 2.0 authorization failed. The current authentication flow has been aborted."
							+ "</td>\n</tr>\n</table>\n"
							+ "</div>\n",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(
									mediaType = "application/json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					}),
	})
	@Operation(
			summary = "Check token",
			description = "Checks if the given consent token is valid.\n"
					+
					"<div class=\"iam-resource-return\">Whether the scopes were successfully granted. If the attribute <tt>nextAuthStep</tt> is present in the response,\n"
					+
					" further steps are required to successfully authenticate. If the attribute is missing, the user is\n" +
					" successfully authenticated.</div>",
			tags = "OAuth 2.0/OIDC")
	@POST
	@Path("/remote/check")
	@Consumes("application/json")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response check(
			@Parameter(description = "Request containing the consent token.") @NotNull @Valid OAuth2CheckConsentRequest request) {
		// The consent token from the body goes straight to checkRemoteConsent with no local
		// parsing. Unlike deny, this endpoint consumes JSON, and its body is validated before the
		// call.
		return mapper.toResponse(consent.get().checkRemoteConsent(request.getConsentToken()));
	}

}
