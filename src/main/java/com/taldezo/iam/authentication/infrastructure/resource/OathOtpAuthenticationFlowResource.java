/*
 * Exposes the HTTP step that checks an OATH OTP during authentication. It follows the same route
 * as the activation resource. The validated request's OTP is wrapped as unverified, then handed to
 * the OATH OTP authentication service, which is fetched from a provider on each call. The flow
 * result that comes back is mapped to the HTTP response. Only the service and the documented error
 * contract differ from the activation step.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.auth.api.infrastructure.generated.transfer.response.AuthenticationFlowResultDataResourceDocument;
import com.taldezo.iam.flow.shared.application.service.otp.OathOtpAuthentication;
import com.taldezo.iam.flow.shared.infrastructure.transfer.request.GenericOtpCheckRequest;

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
 * Appending the method path gives POST /oath/otp/check; this shares the /oath prefix with the
 * activation resource, whose routes sit under /oath/activation, so the two do not collide.
 */
@Path("/oath")
public class OathOtpAuthenticationFlowResource {

	private final FlowResultMapper mapper;
	/**
	 * Provider lookup happens per request, so the authentication service instance follows its
	 * binding's scope rather than living as long as this resource.
	 */
	private final Provider<OathOtpAuthentication> oathOtpAuthentication;

	@Inject
	public OathOtpAuthenticationFlowResource(FlowResultMapper mapper, Provider<OathOtpAuthentication> oathAuthentication) {
		this.mapper = mapper;
		this.oathOtpAuthentication = oathAuthentication;
	}

	/**
	 * Documentation only: a wrong OTP is listed as a 403 that ends the flow, with no retry step,
	 * unlike the 400 documented for activation. The real status comes from the flow result through
	 * the mapper.
	 */
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "Authentication successful or further steps required.",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
							@Content(mediaType = "application/json",
									schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class))
					}),
			@ApiResponse(responseCode = "403", description = "<div class=\"iam-error-code\"><table>\n<tr>\n<td>OATH_OTP_WRONG</td>\n<td>The OTP could not be validated successfully.</td>\n</tr>\n</table>\n</div>\n<br>The current authentication flow has been aborted.\n<br>Possible next step: none.\n",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					})

	})
	@Operation(
			description = "Checks the submitted OATH OTP.\n<div class=\"iam-resource-return\">Whether the check was successful. If the attribute <tt>nextAuthStep</tt> is present in the response,\n further steps are required to successfully authenticate. If the attribute is missing, the user is\n successfully authenticated.</div>",
			tags = "OATH OTP",
			summary = "Check OATH OTP"
	)
	@POST
	@Path("/otp/check")
	@Consumes("application/json")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response checkOathOtp(
			@Parameter(description = "Request containing the OATH OTP.") @NotNull @Valid GenericOtpCheckRequest request
	) {

		// Validation has already rejected a null or invalid body, so request is usable here; the
		// OTP text is wrapped as unverified before the service checks it.
		final FlowResult result = oathOtpAuthentication.get().checkOtp(UnverifiedOtp.unverifiedOtp(request.getOtp()));
		// Whether the OTP matched, and any next step, are carried in the result; this line only
		// converts it.
		return mapper.toResponse(result);
	}
}
