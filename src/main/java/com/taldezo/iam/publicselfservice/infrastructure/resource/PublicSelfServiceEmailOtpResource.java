/*
 * Exposes a single POST endpoint that checks an email one-time password during a public
 * self-service flow. The JSON body is validated as a GenericOtpCheckRequest, and its OTP string is
 * wrapped as an UnverifiedOtp. That value is passed to an EmailIdentityVerification obtained from
 * the Provider on each call. The FlowResult it returns, whether success, a retryable wrong OTP or
 * a terminal failure, is converted to an HTTP Response by FlowResultMapper.
 */
package com.taldezo.iam.publicselfservice.infrastructure.resource;

import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.shared.infrastructure.transfer.request.GenericOtpCheckRequest;
import com.taldezo.iam.publicselfservice.api.infrastructure.generated.transfer.response.PublicSelfServiceFlowResultDataResourceDocument;
import com.taldezo.iam.publicselfservice.application.service.EmailIdentityVerification;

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
 * A leading slash in a JAX-RS path is ignored, so this resolves the same as "verification/email"
 * under the application base path.
 */
@Path("/verification/email")
public class PublicSelfServiceEmailOtpResource {

    /**
     * Renders a FlowResult as the HTTP Response, including the 400 and 403 error documents
     * declared on the endpoint.
     */
    private final FlowResultMapper mapper;
    /**
     * This is resolved per call through get(), so each request uses the verification service
     * instance current for its flow rather than one captured at startup.
     */
    private final Provider<EmailIdentityVerification> emailVerification;

    @Inject
    public PublicSelfServiceEmailOtpResource(final FlowResultMapper mapper,
                                             final Provider<EmailIdentityVerification> emailVerification) {
        this.mapper = mapper;
        this.emailVerification = emailVerification;
    }

    /**
     * Only application/json bodies are accepted. According to the declared responses, a wrong OTP
     * yields 400 with EMAIL_OTP_REQUIRED as the next step while retries remain, and yields 403
     * with the flow aborted once no retries are left or the OTP has expired.
     */
    @POST
    @Path("otp/check")
    @Consumes("application/json")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Operation(
            tags = "Email OTP",
            summary = "Verify OTP",
            description = "Checks an email OTP. Note that unlike approval REST calls, identity verification does not require an existing user\n" +
                    "and supports stealth mode.\n" +
                    "<div class=\"iam-resource-return\">Whether the OTP was accepted.</div>"
    )
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OTP successfully verified.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class)),
                            @Content(mediaType = "application/json", schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class))}),
            @ApiResponse(responseCode = "400", description = "" +
                    "<div class=\"iam-error-code\"><table>\n" +
                    "\t *\n" +
                    "<tr>\n" +
                    "<td>EMAIL_OTP_WRONG</td>\n" +
                    "<td>OTP could not be validated successfully. Retry with correct OTP.</td>\n" +
                    "</tr>\n" +
                    "</table>\n" +
                    "</div>\n" +
                    "<br>Possible next step: <tt>EMAIL_OTP_REQUIRED</tt> (as documented <a href=\"#nextPublicSelfServiceStepCodes\">here</a>).\n",
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
            @ApiResponse(responseCode = "403", description = "" +
                    "<div class=\"iam-error-code\"><table>\n" +
                    "<tr>\n" +
                    "<td>EMAIL_OTP_WRONG</td>\n" +
                    "<td>OTP could not be validated successfully and no retries are allowed.</td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "<td>EMAIL_OTP_EXPIRED</td>\n" +
                    "<td>OTP has expired.</td>\n" +
                    "</tr>\n" +
                    "</table>\n" +
                    "</div>\n" +
                    "<br>The current public self-service flow has been aborted.\n" +
                    "<br>Possible next step: none.\n",
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})
    })
    public Response verifyEmailOtp(
            @Parameter(description = "Contains the OTP to be verified.") @NotNull @Valid final GenericOtpCheckRequest request) {
        // The OTP is passed on unchanged, apart from being wrapped as an UnverifiedOtp. The
        // @NotNull and @Valid constraints reject a missing body before this line runs, and judging
        // the value is left entirely to the verification service.
        FlowResult result = emailVerification.get().verifyEmailOtp(UnverifiedOtp.unverifiedOtp(request.getOtp()));
        // The status code is derived from the FlowResult, so retry and abort outcomes reach the
        // client as error documents instead of exceptions.
        return mapper.toResponse(result);
    }
}
