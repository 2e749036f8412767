/*
 * Handles the email one-time-password step of an authentication flow with two POST endpoints under
 * /email/otp. One checks a code the user submits; the other asks for the code to be sent again.
 * Both get EmailOtpAuthentication from its provider on each request, pass it at most the raw OTP,
 * and convert the returned FlowResult to a response with FlowResultMapper. Status codes, error
 * codes and whether the flow is aborted come from that result, not from any branching in this
 * class.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import static com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp.unverifiedOtp;

import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.auth.api.infrastructure.generated.transfer.response.AuthenticationFlowResultDataResourceDocument;
import com.taldezo.iam.flow.shared.application.service.otp.EmailOtpAuthentication;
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
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/**
 * Resource for email OTP authentication.
 */
@Path("/email/otp")
public class EmailOtpAuthenticationFlowResource {

	/**
	 * Injected directly, unlike the OTP service, and shared by both endpoints.
	 */
	private final FlowResultMapper mapper;
	/**
	 * The provider defers obtaining the OTP service until a request is handled.
	 */
	private final Provider<EmailOtpAuthentication> otpAuthentication;

	/**
	 * Constructor injection: the mapper is resolved at construction, the service only later
	 * through its provider.
	 */
	@Inject
	public EmailOtpAuthenticationFlowResource(FlowResultMapper mapper,
			Provider<EmailOtpAuthentication> otpAuthentication) {
		this.mapper = mapper;
		this.otpAuthentication = otpAuthentication;
	}

	/**
	 * Two error levels are documented: 400 when a wrong OTP may still be retried, and 403 when
	 * retries are used up or the code has expired and the flow is aborted. This method does not
	 * branch on either.
	 */
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "Authentication successful or further steps required.",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(implementation =
											AuthenticationFlowResultDataResourceDocument.class)),
							@Content(mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(implementation =
											AuthenticationFlowResultDataResourceDocument.class)) }),
			@ApiResponse(responseCode = "400", description = ""
					+ "<div class=\"iam-error-code\"><table>\n"
					+ "<tr>\n"
					+ "<td>OTP_WRONG</td>\n"
					+ "<td>The OTP could not be validated successfully.</td>\n"
					+ "</tr>\n"
					+ "</table>\n"
					+ "</div>\n"
					+ "<br>Possible next step: <tt>EMAIL_OTP_CHECK_REQUIRED</tt> (as documented <a href=\"#nextAuthStepCodes\">here</a>).\n",
					content = {
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(
									ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(
									ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }),
			@ApiResponse(responseCode = "403", description = ""
					+ "<div class=\"iam-error-code\"><table>\n"
					+ "<tr>\n"
					+ "<td>OTP_WRONG</td>\n"
					+ "<td>The OTP could not be validated successfully. No retries are possible.</td>\n"
					+ "</tr>\n"
					+ "<tr>\n"
					+ "<td>OTP_EXPIRED</td>\n"
					+ "<td>The OTP has expired.</td>\n"
					+ "</tr>\n"
					+ "</table>\n"
					+ "</div>\n"
					+ "<br>The current authentication flow has been aborted.\n"
					+ "<br>Possible next step: none.\n",
					content = {
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(
									ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(
									ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }) })
	// @formatter:off
	@Operation(
		tags = { "Email OTP" },
		summary = "Check email OTP",
		description =
			"Checks the submitted email OTP.\n" +
			"<div class=\"iam-resource-return\">Whether the check was successful. If the attribute <tt>nextAuthStep</tt> is present in the response,\n" +
			" further steps are required to successfully authenticate. If the attribute is missing, the user is\n" +
			" successfully authenticated.</div>"
	)
	//@formatter:on
	@POST
	@Path("/check")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({ "application/vnd.api+json",
		MediaType.APPLICATION_JSON + ";qs=0.9" })
	public Response checkOtp(
			@Parameter(description = "Request containing the OTP.")
			@NotNull @Valid GenericOtpCheckRequest request) {
		// The submitted string is wrapped in an UnverifiedOtp, so the service receives a dedicated
		// type rather than a bare String.
		final FlowResult result = otpAuthentication.get().checkOtp(unverifiedOtp(request.getOtp()));
		// Success, a retryable mismatch and an aborting failure all leave through this same
		// mapping call.
		return mapper.toResponse(result);
	}

	/**
	 * Documents a retryable refusal (400, EMAIL_OTP_RESEND_REFUSED) and a failure that aborts the
	 * flow (403); both come from the FlowResult returned by resend.
	 */
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "The OTP has been resent.", content = {
					@Content(mediaType = "application/vnd.api+json",
							schema = @Schema(implementation =
									AuthenticationFlowResultDataResourceDocument.class)),
					@Content(mediaType = MediaType.APPLICATION_JSON,
							schema = @Schema(implementation =
									AuthenticationFlowResultDataResourceDocument.class)) }),
			@ApiResponse(responseCode = "400", description = ""
					+ "<div class=\"iam-error-code\"><table>\n"
					+ "<tr>\n"
					+ "<td>EMAIL_OTP_RESEND_REFUSED</td>\n"
					+ "<td>The OTP could not be resent.</td>\n"
					+ "</tr>\n"
					+ "</table>\n"
					+ "</div>\n"
					+ "<br>Possible next step: <tt>EMAIL_OTP_CHECK_REQUIRED</tt> (as documented <a href=\"#nextAuthStepCodes\">here</a>).\n",
					content = {
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(
									ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(
									ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }),
			@ApiResponse(responseCode = "403", description = "Resend failed. The current authentication flow has been aborted.",
					content = {
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(
									ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(
									ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }) })
	// @formatter:off
	@Operation(
		tags = { "Email OTP" },
		summary = "Resend email OTP",
		description = 
			"Resends the email OTP.\n" +
			"<div class=\"iam-resource-return\">Whether the resend was successful and informs about the <tt>nextAuthStep</tt>.\n" +
			" Additionally, the response includes information about the possibility of an OTP resend.</div>"
	)
	//@formatter:on
	@POST
	@Produces({ "application/vnd.api+json", MediaType.APPLICATION_JSON + ";qs=0.9" })
	@Path("/resend")

	public Response resendOtp() {
		// Takes no request body and declares no @Consumes, so a bare POST is enough; the service
		// decides whether another OTP may be sent.
		final FlowResult resendResult = otpAuthentication.get().resend();
		// Mapped the same way as checkOtp, so the client reads nextAuthStep and the resend
		// information from the same response shape.
		return mapper.toResponse(resendResult);
	}

}
