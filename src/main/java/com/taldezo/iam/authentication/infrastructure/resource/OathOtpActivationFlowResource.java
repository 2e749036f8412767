/*
 * Exposes the HTTP step that checks an OTP while an OATH OTP credential is being activated inside
 * a running authentication flow. A POST body carrying the OTP is first validated by Bean
 * Validation. Its OTP text is then wrapped as an unverified OTP and passed to the activation
 * service, which is looked up from an injected provider on each call. The service returns a flow
 * result, which the shared mapper turns into the HTTP response. The resource keeps no mutable
 * state; its two final fields are set once by the constructor.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.auth.api.infrastructure.generated.transfer.response.AuthenticationFlowResultDataResourceDocument;
import com.taldezo.iam.flow.shared.domain.model.oath.OathOtpActivation;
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
 * Combined with the method's own path, the endpoint becomes POST /oath/activation/complete
 * relative to the application root.
 */
@Path("/oath/activation")
public class OathOtpActivationFlowResource {

	private final FlowResultMapper mapper;
	/**
	 * Held as a provider, so the activation service is obtained on each request rather than once
	 * at construction; the binding's scope decides which instance each call receives.
	 */
	private final Provider<OathOtpActivation> oathOtpActivation;

	@Inject
	public OathOtpActivationFlowResource(FlowResultMapper mapper, Provider<OathOtpActivation> otpActivation) {
		this.mapper = mapper;
		this.oathOtpActivation = otpActivation;
	}

	/**
	 * These annotations only describe the operation for the generated OpenAPI document; the status
	 * actually sent is whatever the mapper builds from the flow result. Here a wrong OTP is
	 * documented as a 400 that allows a retry, where the plain authentication check documents it
	 * as a 403 that aborts the flow.
	 */
	@ApiResponses({
			// Both media types share one schema; the method's Produces list gives application/json
			// a quality of 0.9, so a client accepting both receives application/vnd.api+json.
			@ApiResponse(responseCode = "200", description = "Authentication successful or further steps required.",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
							@Content(mediaType = "application/json",
									schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class))
					}),
			@ApiResponse(responseCode = "400", description = "<div class=\"iam-error-code\"><table>\n<tr>\n<td>OATH_OTP_WRONG</td>\n<td>The OTP could not be validated successfully. Retry with the correct OTP</td>\n</tr>\n</table>\n</div>\n<br>Possible next steps: <tt>OATH_OTP_ACTIVATION_REQUIRED</tt>.\n",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					}),
			@ApiResponse(responseCode = "403", description = "<div class=\"iam-error-code\"><table>\n<tr>\n<td>OATH_OTP_ACTIVATION_FAILED</td>\n<td>OATH OTP activation is not possible.</td>\n</tr>\n</table>\n</div>\n<br>The current authentication flow has been aborted.\n<br>Possible next step: none.\n",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					})

	})
	@POST
	@Path("/complete")
	@Consumes("application/json")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Operation(
			tags = "OATH OTP",
			summary = "Verify OTP",
			description = "Verify submitted OATH OTP.\n<br>\nThe corresponding shared secret has been communicated as an additional attribute after step initialization.\n<div class=\"iam-resource-return\">Whether the check was successful. If the attribute <tt>nextAuthStep</tt> is present in the response,\n further steps are required to successfully authenticate. If the attribute is missing, the user is\n successfully authenticated.</div>"
	)
	public Response checkOathOtp(@Parameter(description = "Request containing the OATH OTP.")
								   @NotNull @Valid GenericOtpCheckRequest request) {
		// The request was declared NotNull and Valid, so Bean Validation has checked it before
		// this line runs. The raw OTP string is wrapped as an unverified OTP, which is the form
		// the activation service's check takes.
		final FlowResult result = oathOtpActivation.get().checkOtp(UnverifiedOtp.unverifiedOtp(request.getOtp()));
		// Success and any further required step both arrive inside the FlowResult; the mapper
		// alone decides the response status and body.
		return mapper.toResponse(result);
	}
}
