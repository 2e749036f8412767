/*
 * Serves the RFC 7591 registration POST for one authorization server named in the path. Each
 * request first checks the server id, then maps the deserialized container to a domain request
 * through the shared MapperFacade and passes it to the registration flow step. The flow result
 * chooses the HTTP answer: 201 with the mapped registration data on success, 400 with an RFC-style
 * error body for a client registration error or an unrecognised failure, and 501 with no body when
 * the step reports it is not implemented. The OpenAPI annotations document these outcomes and an
 * example body.
 */
package com.taldezo.iam.techclientreg.infrastructure.resource;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.api.infrastructure.annotation.DisableCsrfFilter;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.GenericStepError;
import com.taldezo.iam.oauth2.infrastructure.validation.AuthorizationServerIdValidator;
import com.taldezo.iam.techclientreg.api.domain.model.oauth2.OAuth2ClientRegistrationError;
import com.taldezo.iam.techclientreg.api.domain.model.oauth2.OAuth2ClientRegistrationRequest;
import com.taldezo.iam.techclientreg.api.infrastructure.transfer.response.OAuth2ClientRegistrationErrorResponseData;
import com.taldezo.iam.techclientreg.domain.model.flow.OAuth2ClientRegistration;
import com.taldezo.iam.techclientreg.domain.model.registration.OAuth2ClientRegistrationRequestImpl;
import com.taldezo.iam.techclientreg.domain.model.step.OAuth2ClientRegistrationResponseData;
import com.taldezo.iam.techclientreg.infrastructure.transfer.request.OAuth2ClientRegistrationRequestContainer;
import com.taldezo.iam.techclientreg.infrastructure.transfer.response.OAuth2ClientRegistrationData;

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
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.util.Optional;

import ma.glasnost.orika.MapperFacade;

/**
 * Dynamic client registration according to
 * <a href="https://tools.ietf.org/html/rfc7591">RFC 7591 - OAuth 2.0 Dynamic Client Registration Protocol</a>.
 */
@Path("oauth2/{authorizationServerId}/register")
public class OAuth2DynamicClientRegistrationResource {
	/**
	 * Used only as the request body example in the OpenAPI annotation, which needs a compile-time
	 * constant, so it is built from string literals alone. It also shows the language-tagged
	 * member form, such as client_name#de.
	 */
	private static final String CLIENT_REGISTRATION_EXAMPLE = "{\n"
			+ "	\"scope\" : \"defend_winterfell defend_castle_black attack_winterfell\",\n"
			+ "	\"contacts\" : [\"admin@winterfell.test\",\"john@winterfell.test\"],\n"
			+ "	\"redirect_uris\" : [\"https://winterfell.test/oauth\"],\n"
			+ "	\"token_endpoint_auth_method\" : \"client_secret_basic\",\n"
			+ "	\"client_name\" : \"throne_client\",\n"
			+ "	\"client_uri\" : \"https://winterfell.test/client\",\n"
			+ "	\"logo_uri\" : \"https://winterfell.test/logo\",\n"
			+ "	\"tos_uri\" : \"https://winterfell.test/terms-of-service\",\n"
			+ "	\"policy_uri\" : \"https://winterfell.test/privacy-policy\",\n"
			+ "	\"software_id\" : \"OAuth2DynamicClientRegistrationRfcTest\",\n"
			+ "	\"software_version\" : \"1.0\",\n"
			+ "	\"requested_client_id\" : \"myClient\",\n"
			+ "	\"client_name#de\" : \"Kundenname\",\n"
			+ "	\"client_name#zh-CN\" : \"glurz\",\n"
			+ "	\"client_name#ja-Jpan-JP\" : \"RFC Example\",\n"
			+ "	\"client_uri#de\" : \"https://client_uri.de\",\n"
			+ "	\"policy_uri#zh-CN\" : \"https://policy_uri.cn\",\n"
			+ "	\"tos_uri#de\" : \"https://tos_uri.de\",\n"
			+ "	\"logo_uri#zh-CN\" : \"https://logo_uri.cn\"}\n";
	/**
	 * Orika facade that must hold the class maps for the request container and for the response
	 * data.
	 */
	private final MapperFacade mapper;
	/**
	 * A Provider, not an instance, so a step is obtained on each request through get().
	 */
	private final Provider<OAuth2ClientRegistration> registrationStep;
	/**
	 * Also resolved per request; its check runs before anything else in register.
	 */
	private final Provider<AuthorizationServerIdValidator> authorizationServerIdValidator;

	/**
	 * Only stores the three collaborators; nothing is resolved until register calls get() on the
	 * providers.
	 */
	@Inject
	public OAuth2DynamicClientRegistrationResource(MapperFacade mapper, Provider<OAuth2ClientRegistration> registration,
			Provider<AuthorizationServerIdValidator> authorizationServerIdValidator) {
		this.mapper = mapper;
		this.registrationStep = registration;
		this.authorizationServerIdValidator = authorizationServerIdValidator;
	}

	/**
	 * The OAuth2 Dynamic Client Registration endpoint.
	 *
	 * @param request the client registration request
	 * @param authorizationServerId unique identifier of the authorization server where to register
	 *
	 * @return the registration result
	 */
	@DisableCsrfFilter
	@Operation(
            tags = {"OAuth 2.0/OIDC"},
            summary = "Register client",
            description = "Registers an OAuth 2.0 technical client.\n"
                    + "<p>This endpoint is implemented in accordance with "
                    + "<a href=\"https://tools.ietf.org/html/rfc7591\">RFC 7591 - OAuth 2.0 "
                    + "Dynamic Client Registration Protocol</a>.</p>\n"
                    + "<p>To be RFC-compliant, this endpoint does not require the CSRF protection header <tt>X-Same-Domain</tt>.\n"
                    + "Requests to this endpoint are guaranteed to be non-simple, because of the enforced non-simple content type\n"
                    + "<tt>application/json</tt>.</p>\n"
                    + "<div class=\"iam-resource-return\">Whether the registration was successful "
                    + "and if so, includes what metadata were registered.\n"
                    + "<p>\n"
                    + "If an error occurs that is covered by RFC 7591, the error format described "
                    + "in section 3.2.2 is returned:\n"
                    + "<pre><code class=\"language-typescript\">{\n"
                    + "	error: string // mandatory, possible values: invalid_redirect_uri, invalid_client_metadata, "
                    + "invalid_software_statement or unapproved_software_statement\n"
                    + "	error_description: string // optional, textual description. No API.\n"
                    + "}</code></pre>\n"
                    + "</p>\n"
                    + "<p>\n"
                    + "Other errors (such as infrastructure failures or syntactically invalid requests) "
                    + "that are not covered by the RFC are handled\n"
                    + "in the default error response format as described in "
                    + "<a href=\"#errorResponseFormat\">Error Responses</a>.\n"
                    + "</p>\n"
                    + "This endpoint is implemented as a flow which allows non-interactive steps "
                    + "to be placed before or after the registration step. Interactive steps\n"
                    + "would violate the RFC. Please take note of the following differences "
                    + "to other flow endpoints:\n"
                    + "<ul>\n"
                    + "<li>Responses with status code 400 also terminate the flow. There's no concept of a retry.</li>\n"
                    + "<li>The format of a successful response is specified by the RFC and does not inform about a next step.</li>\n"
                    + "</ul></div>")
    @ApiResponses({
            // The documented codes follow the branches of register: 201 on success, 400 with
            // either the RFC error body or the general error document, and entries for 404 and
            // 501.
            @ApiResponse(
                    responseCode = "201",
                    description = "Client successfully registered.",
                    content = @Content(mediaType = "application/json",
                            schema = @Schema(implementation = OAuth2ClientRegistrationData.class))
            ),
            @ApiResponse(
                    responseCode = "400",
                    description = "<p>The request was invalid.</p>\n"
                            + "<p>Formatted according to RFC 7591 section 3.2.2 if the "
                            + "error situation is covered by the RFC.</p>\n"
                            + "<p>General JSON Api error in case of a general request validation error"
                            + " which is not covered by the RFC.</p>",
                    content = {
                            @Content(mediaType = "application/json",
                                    schema = @Schema(implementation = OAuth2ClientRegistrationErrorResponseData.class)),
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }
            ),
            @ApiResponse(
                    responseCode = "404",
                    description =
                            "<div class=\"iam-error-code\"><table>\n"
                                    + "<tr>\n"
                                    + "<td>AUTHORIZATION_SERVER_NOT_FOUND</td>\n"
                                    + "<td>The authorization server ID does not exist.</td>\n"
                                    + "</tr>\n"
                                    + "</table>\n"
                                    + "</div>\n",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }
            ),
            @ApiResponse(
                    responseCode = "501",
                    description = "The specified authorization server does not support dynamic client registration.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }
            )
    })
    @POST
    @Consumes(APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response register(
			@Parameter(
				description = "Contains the client metadata to register."
			)
			@NotNull
			@Valid
			@RequestBody(
				content = @Content(mediaType = "application/json", examples = @ExampleObject(name = "Client registration", value = CLIENT_REGISTRATION_EXAMPLE))
			)
			OAuth2ClientRegistrationRequestContainer request,
			@Parameter(
				description = "The identifier of the authorization server to register with."
			)
			@PathParam("authorizationServerId") String authorizationServerId) {
		// Validation comes first, so mapping and the registration step run only after the
		// authorization server id has been checked.
		authorizationServerIdValidator.get().validateAuthorizationServer(authorizationServerId);
		// Uses the class map that moves container metadata into the request's nested metadata and
		// sets the software statement through its setter.
		OAuth2ClientRegistrationRequest registrationRequest = mapper.map(request, OAuth2ClientRegistrationRequestImpl.class);
		// The flow step decides the outcome; the rest of the method only turns the result into a
		// response.
		FlowResult result = registrationStep.get().register(registrationRequest);

		if (result.isFailed()) {
			// A failed result is checked for a typed client registration error first, which takes
			// priority over the generic error code below.
			Optional<OAuth2ClientRegistrationError> resultData = result.data(OAuth2ClientRegistrationError.class);
			if (resultData.isPresent()) {
				// Status 400 with the error body of RFC 7591 section 3.2.2, built from the step's
				// own error.
				return Response.status(Status.BAD_REQUEST).entity(OAuth2ClientRegistrationErrorResponseData.clientRegError(resultData.get())).build();
			}
			// Only the NOT_IMPLEMENTED generic error becomes 501; any other generic error, or none
			// at all, goes on to the 400 below.
			if (result.error().filter(GenericStepError.NOT_IMPLEMENTED::equals).isPresent()) {
				// The 501 response has no entity attached.
				return Response.status(Status.NOT_IMPLEMENTED).build();
			}
			// fallback when the failed result carries no client registration error
			return Response.status(Status.BAD_REQUEST).entity(OAuth2ClientRegistrationErrorResponseData.clientRegError(OAuth2ClientRegistrationError.invalidClientMetadata(null))).build();
		}

		// A successful result without registration response data raises FailureException, so
		// success never returns an empty 201.
		OAuth2ClientRegistrationResponseData registrationResponse = result.data(OAuth2ClientRegistrationResponseData.class)
				.orElseThrow(() -> new FailureException("Flow result must contain " + OAuth2ClientRegistrationResponseData.class.getSimpleName()));
		// Uses the mapping that excludes client id, secret and issue time from default copying and
		// fills them, the translations and the space-joined scope in its custom mapper.
		OAuth2ClientRegistrationData response = mapper.map(registrationResponse, OAuth2ClientRegistrationData.class);

		// 201 Created with the mapped registration data, the success entry documented above.
		return Response.status(Status.CREATED).entity(response).build();
	}
}
