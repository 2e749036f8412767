/*
 * Exposes the password-only authentication step of a flow. The client posts a JSON body containing
 * the password, which Bean Validation checks before the method runs. The password string is then
 * converted into the common password type and passed to the password authentication service, which
 * is obtained through a provider at call time. The service returns a flow result, and the shared
 * mapper turns it into the HTTP response, including any next step the flow still requires.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import com.taldezo.iam.authentication.application.service.password.PasswordAuthentication;
import com.taldezo.iam.authentication.infrastructure.transfer.request.PasswordCheckRequest;
import com.taldezo.iam.common.domain.model.password.PasswordImpl;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.auth.api.infrastructure.generated.transfer.response.AuthenticationFlowResultDataResourceDocument;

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
 * With the method path appended, the endpoint is POST /password-only/check.
 */
@Path("/password-only")
public class PasswordAuthenticationFlowResource {

	private final FlowResultMapper mapper;
	/**
	 * The field name says password-only while the type is the general PasswordAuthentication
	 * service; it is resolved through the provider on every request.
	 */
	private final Provider<PasswordAuthentication> passwordOnlyAuthentication;

	@Inject
	public PasswordAuthenticationFlowResource(FlowResultMapper mapper, Provider<PasswordAuthentication> passwordOnlyAuthentication) {
		this.mapper = mapper;
		this.passwordOnlyAuthentication = passwordOnlyAuthentication;
	}

	/**
	 * Only the OpenAPI description. A wrong password is documented as a 400 that leaves
	 * PASSWORD_ONLY_REQUIRED as the next step, and an aborted flow as a 403. The status actually
	 * returned is produced by the mapper from the flow result.
	 */
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "Authentication successful or further steps required.",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
							@Content(mediaType = "application/json",
									schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class))
					}),
			@ApiResponse(responseCode = "400", description = "<div class=\"iam-error-code\"><table>\n<tr>\n<td>PASSWORD_WRONG</td>\n<td>The provided password is wrong.</td>\n</tr>\n</table>\n</div>\n<br>Possible next step: <tt>PASSWORD_ONLY_REQUIRED</tt> (as documented <a href=\"#nextAuthStepCodes\">here</a>).\n",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					}),
			@ApiResponse(responseCode = "403", description = "The current authentication flow has been aborted.",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					})

	})
	@Operation(
			description = "Checks a user's password.\n<div class=\"iam-resource-return\">Whether authentication was successful. If the attribute <tt>nextAuthStep</tt> is present in the response, further steps are required\n to successfully authenticate. If the attribute is missing, the user is successfully authenticated.</div>",
			tags = "Password",
			summary = "Check password"
	)
	@POST
	@Path("/check")
	@Consumes("application/json")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response checkPassword(@Parameter(description = "Contains the user's password.")
								  @NotNull @Valid PasswordCheckRequest request) {

		// Only application/json bodies reach this method, because JAX-RS answers other content
		// types with 415 before invoking it. The plain password string is converted with
		// PasswordImpl.passwordOf, so the service receives the password type rather than raw text.
		final FlowResult result = passwordOnlyAuthentication.get().checkPassword(PasswordImpl.passwordOf(request.getPassword()));
		// Both a successful check and a check that demands more steps come back as a FlowResult;
		// the mapper turns either into the response.
		return mapper.toResponse(result);
	}
}
