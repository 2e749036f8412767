/*
 * Exposes a single POST endpoint, /otp/check, that submits a one-time password to the current
 * authentication flow. The raw OTP from the request body is wrapped as an UnverifiedOtp and handed
 * to a GenericOtpAuthentication instance, which is fetched from its Provider on each call. The
 * FlowResult it returns is mapped to the HTTP response without any branching here. Whether the OTP
 * is wrong, expired or accepted, and whether a retry is allowed, is decided by that service. The
 * status codes and next steps in the annotations only document this.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.auth.api.infrastructure.generated.transfer.response.AuthenticationFlowResultDataResourceDocument;
import com.taldezo.iam.flow.shared.application.service.otp.GenericOtpAuthentication;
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

@Path("/otp")
public class GenericOtpAuthenticationFlowResource {

	/**
	 * Converts every FlowResult from the OTP check into the response, success or error alike.
	 */
	private final FlowResultMapper mapper;

	/**
	 * Looked up through get() on each request, so the handler uses whatever instance the injector
	 * supplies for that call rather than one captured at construction.
	 */
	private final Provider<GenericOtpAuthentication> otpAuthentication;

	/**
	 * Unlike the FIDO resource, neither argument carries a null check, so missing bindings are not
	 * rejected here.
	 */
	@Inject
	public GenericOtpAuthenticationFlowResource(FlowResultMapper mapper,
	                                            Provider<GenericOtpAuthentication> otpAuthentication) {
		this.mapper = mapper;
		this.otpAuthentication = otpAuthentication;
	}

	/**
	 * The 400 and 403 entries both list OTP_WRONG. The 400 case leaves OTP_REQUIRED as the next
	 * step, while the 403 case aborts the flow. That choice is made inside checkOtp, not in this
	 * class.
	 */
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "Authentication successful or further steps required."
					+ "<br>Possible next step: <tt>NEXT_OTP_REQUIRED</tt> (as documented <a href=\"#nextAuthStepCodes\">here</a>).",
					content = { @Content(mediaType = "application/vnd.api+json",
							schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
							@Content(mediaType = "application/json",
									schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)) }),
			@ApiResponse(responseCode = "400", description = "<div class=\"iam-error-code\"><table>\n" +
					"<tr>\n" +
					"<td>OTP_WRONG</td>\n" +
					"<td>The OTP could not be validated successfully.</td>\n" +
					"</tr>\n" +
					"</table>\n" +
					"</div>\n" +
					"<br>Possible next step: <tt>OTP_REQUIRED</tt> (as documented <a href=\"#nextAuthStepCodes\">here</a>).\n",
					content = { @Content(mediaType = "application/vnd.api+json",
							schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }),
			@ApiResponse(responseCode = "403", description = "<div class=\"iam-error-code\"><table>\n" +
					"<tr>\n" +
					"<td>OTP_WRONG</td>\n" +
					"<td>The OTP could not be validated successfully.</td>\n" +
					"</tr>\n" +
					"<tr>\n" +
					"<td>OTP_EXPIRED</td>\n" +
					"<td>The OTP has expired.</td>\n" +
					"</tr>\n" +
					"</table>\n" +
					"</div>\n" +
					"<br>The current authentication flow has been aborted.\n" +
					"<br>Possible next step: none.\n",
					content = { @Content(mediaType = "application/vnd.api+json",
							schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }) })
	@Operation(
			tags = "Generic OTP",
			summary = "Verify OTP",
			description = """
					Checks the submitted OTP.
					<div class="iam-resource-return">Whether the check was successful. If the attribute <tt>nextAuthStep</tt> is present in the response,
					 further steps are required to successfully authenticate. If the attribute is missing, the user is
					 successfully authenticated.</div>""")
	@POST
	@Path("/check")
	@Consumes("application/json")
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9"})
	public Response checkOtp(@Parameter(description = "Request containing the OTP.")
	                         @NotNull @Valid GenericOtpCheckRequest request) {
		// Wrapping the string as UnverifiedOtp makes the type state that nothing has been checked
		// yet; the value is not trimmed or otherwise altered here.
		FlowResult result = otpAuthentication.get().checkOtp(UnverifiedOtp.unverifiedOtp(request.getOtp()));
		// No payload class is passed, so the response is the generic flow result whose
		// nextAuthStep, if present, tells the client what comes next.
		return mapper.toResponse(result);
	}
}
