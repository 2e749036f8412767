/*
 * Exposes two POST endpoints under /transaction-approval/email/otp for the email OTP step of a
 * transaction approval: one checks a code the client submits, the other asks for the code to be
 * sent again. Both endpoints hand the work to an EmailOtpAuthentication obtained from an injected
 * Provider while the request is handled. Both pass the result straight to FlowResultMapper, which
 * builds the HTTP response. Neither request carries a flow identifier, so the resource keeps no
 * state and does not select the flow itself.
 */
package com.taldezo.iam.transactionapproval.infrastructure.resource.emailotp;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;

import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.shared.application.service.otp.EmailOtpAuthentication;
import com.taldezo.iam.flow.shared.infrastructure.transfer.request.GenericOtpCheckRequest;
import com.taldezo.iam.transactionapproval.api.infrastructure.generated.transfer.response.TransactionApprovalFlowResultDataResourceDocument;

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
 * Relative to the application's root path; the /check and /resend sub-paths below are appended to
 * it.
 */
@Path("/transaction-approval/email/otp")
public class EmailOtpTransactionApprovalFlowResource {

	private final FlowResultMapper mapper;
	/**
	 * Held as a Provider so the service is resolved by calling get() while each request is
	 * handled, not once at construction; what each get() returns depends on the service's
	 * injection scope.
	 */
	private final Provider<EmailOtpAuthentication> emailOtpAuthentication;

	/**
	 * Constructor injection lets both fields be final, so they are set exactly once before any
	 * request reaches the resource.
	 */
	@Inject
	public EmailOtpTransactionApprovalFlowResource(FlowResultMapper mapper,
			Provider<EmailOtpAuthentication> emailOtpAuthentication) {
		this.mapper = mapper;
		this.emailOtpAuthentication = emailOtpAuthentication;
	}

	/**
	 * Only JSON bodies are accepted, so JAX-RS rejects other content types before the method runs;
	 * in Produces, qs=0.9 lowers plain JSON's weight so that a client accepting both types equally
	 * gets the JSON:API media type.
	 */
	@POST
	@Path("/check")
	@Consumes(APPLICATION_JSON)
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
	@Operation(summary = "Check email OTP", tags = "Email OTP", description = """
		Checks the submitted email OTP.
		<div class="iam-resource-return">Whether the check was successful. If the attribute <tt>nextStep</tt> is present in the response,
		 further steps are required to successfully approve the transaction. If the attribute is missing, the transaction approval
		 of the user was successful.</div>""")
	@ApiResponses({
		// These ApiResponses only feed the generated OpenAPI description; the method sets no
		// status itself, so the listed codes arise from the mapper and the service result.
		@ApiResponse(responseCode = "200", description = "Transaction approval successful or further steps required.",
			content = { @Content(mediaType = "application/vnd.api+json",
				schema = @Schema(implementation = TransactionApprovalFlowResultDataResourceDocument.class)),
				@Content(mediaType = APPLICATION_JSON,
					schema = @Schema(implementation = TransactionApprovalFlowResultDataResourceDocument.class)) }),
		@ApiResponse(responseCode = "400", description = """
			<div class="iam-error-code"><table>
			<tr>
			<td>OTP_WRONG</td>
			<td>The OTP could not be validated successfully.</td>
			</tr>
			</table>
			</div>
			<br>Possible next step: <tt>EMAIL_OTP_CHECK_REQUIRED</tt> (as documented <a href="#nextApprovalStepCodes">here</a>).
			""", content = { @Content(mediaType = "application/vnd.api+json", schema = @Schema(
				ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
				@Content(mediaType = APPLICATION_JSON, schema = @Schema(
					ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }),
		@ApiResponse(responseCode = "403", description = """
			<div class="iam-error-code"><table>
			<tr>
			<td>OTP_WRONG</td>
			<td>The OTP could not be validated successfully. No retries are possible.</td>
			</tr>
			<tr>
			<td>OTP_EXPIRED</td>
			<td>The OTP has expired.</td>
			</tr>
			</table>
			</div>
			<br>The current transaction approval flow has been aborted.
			<br>Possible next step: none.
			""", content = { @Content(mediaType = "application/vnd.api+json", schema = @Schema(
				ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
				@Content(mediaType = APPLICATION_JSON, schema = @Schema(
					ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }) })
	public Response checkOtp(
		@Parameter(description = "Request containing the OTP.") @NotNull @Valid final GenericOtpCheckRequest request) {

		// Because of @NotNull and @Valid, bean validation rejects a missing or invalid body before
		// this line, so request is non-null here; the raw OTP string is wrapped with the
		// UnverifiedOtp factory before the service checks it.
		var result = emailOtpAuthentication.get().checkOtp(UnverifiedOtp.unverifiedOtp(request.getOtp()));
		// Status code and body come entirely from the mapper, so this method has no success or
		// failure branch of its own.
		return this.mapper.toResponse(result);
	}

	@POST
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
	@Path("/resend")
	@Operation(summary = "Resend email OTP", tags = "Email OTP", description = """
		Resends the email OTP.
		<div class="iam-resource-return">Whether the resend was successful and informs about the <tt>nextStep</tt>.
		 Additionally, the response includes information about the possibility of an OTP resend.</div>""")
	@ApiResponses({
		@ApiResponse(responseCode = "200", description = "The OTP has been resent.",
			content = { @Content(mediaType = "application/vnd.api+json",
				schema = @Schema(implementation = TransactionApprovalFlowResultDataResourceDocument.class)),
				@Content(mediaType = APPLICATION_JSON,
					schema = @Schema(implementation = TransactionApprovalFlowResultDataResourceDocument.class)) }),
		@ApiResponse(responseCode = "400", description = """
			<div class="iam-error-code"><table>
			<tr>
			<td>EMAIL_OTP_RESEND_REFUSED</td>
			<td>The OTP could not be resent.</td>
			</tr>
			</table>
			</div>
			<br>Possible next step: <tt>EMAIL_OTP_CHECK_REQUIRED</tt> (as documented <a href="#nextApprovalStepCodes">here</a>).
			""", content = { @Content(mediaType = "application/vnd.api+json",
			schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
			@Content(mediaType = APPLICATION_JSON,
				schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }),
		@ApiResponse(responseCode = "403", description = "Resend failed. The current transaction approval flow has been aborted.",
			content = { @Content(mediaType = "application/vnd.api+json",
				schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
				@Content(mediaType = APPLICATION_JSON,
					schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }) })
	public Response resendOtp() {

		// get() is called per request, so each resend uses the service instance that the Provider
		// supplies for that request.
		var resendResult = emailOtpAuthentication.get().resend();
		return this.mapper.toResponse(resendResult);
	}
}
