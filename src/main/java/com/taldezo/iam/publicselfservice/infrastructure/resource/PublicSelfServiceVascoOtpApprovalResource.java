/*
 * Exposes one POST endpoint that checks a Vasco OTP submitted as JSON within the current public
 * self-service flow. The OTP string is wrapped as an unverified OTP and handed to the
 * VascoOtpAuthentication service, which is looked up per request through a provider. The returned
 * flow result is turned into the HTTP response by the injected FlowResultMapper, so the flow
 * result alone determines whether the client gets success with a next step or an error that ends
 * the flow.
 */
package com.taldezo.iam.publicselfservice.infrastructure.resource;

import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.shared.application.service.otp.VascoOtpAuthentication;
import com.taldezo.iam.flow.shared.infrastructure.transfer.request.GenericOtpCheckRequest;
import com.taldezo.iam.publicselfservice.api.infrastructure.generated.transfer.response.PublicSelfServiceFlowResultDataResourceDocument;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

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
 * Endpoint of the public REST API for the public self-service mechanism. This endpoint is used to approve a Vasco OTP.
 */
@Path("/approval/vasco")
public class PublicSelfServiceVascoOtpApprovalResource {

	/**
	 * Injected directly and held for the resource's lifetime; it builds every response of this
	 * endpoint.
	 */
	private final FlowResultMapper mapper;
	/**
	 * A provider defers lookup of the authentication service to request time, so its scope can
	 * differ from the resource's.
	 */
	private final Provider<VascoOtpAuthentication> vascoOtpAuthentication;

	/**
	 * Constructor injection keeps both collaborators final and set before any request is handled.
	 */
	@Inject
	public PublicSelfServiceVascoOtpApprovalResource(FlowResultMapper mapper, Provider<VascoOtpAuthentication> vascoOtpAuthentication) {
		this.mapper = mapper;
		this.vascoOtpAuthentication = vascoOtpAuthentication;
	}

	/*
	 * API documentation
	 */
	@Operation(tags = {"Vasco OTP"}, summary = "Check Vasco OTP", description = """
			Checks the submitted Vasco OTP. Note that unlike identity verification, approval REST calls require an existing user
			and cannot prevent username enumeration
			<div class="iam-resource-return">Whether the check was successful. Gives information about the next step required.</div>"""
	)
	@ApiResponse(responseCode = "200", description = "OTP successfully verified.",
			content = {
					@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class)),
					@Content(mediaType = "application/json", schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class))
			})
	@ApiResponse(responseCode = "403", description = """
			<div class="iam-error-code"><table>
			<tr>
			<td>VASCO_OTP_WRONG</td>
			<td>The OTP could not be validated successfully.</td>
			</tr>
			</table>
			</div>
			<br>The current public self-service flow has been aborted.
			<br>Possible next step: none.
			""",
			content = {
					@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
					@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
			})
	@POST
	@Path("/otp/check")
	@Consumes("application/json")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response checkVascoOtp(@Parameter(description = "Request containing the Vasco OTP.") @NotNull @Valid GenericOtpCheckRequest request) {
		// The request is declared non-null and validated before this runs. Wrapping the value with
		// unverifiedOtp marks it as not yet checked, leaving the verdict to the authentication
		// service, which returns it inside the flow result.
		FlowResult flowResult = vascoOtpAuthentication.get().checkOtp(UnverifiedOtp.unverifiedOtp(request.getOtp()));
		// No status logic here: a correct OTP and a wrong one both go through the same mapper
		// call.
		return mapper.toResponse(flowResult);
	}
}
