/*
 * Exposes one JAX-RS POST endpoint that takes a JSON body holding a one-time password, hands the
 * OTP to the generic OTP authentication service and turns the flow result it returns into an HTTP
 * response. The body is validated before the method runs, and the OTP string is wrapped as an
 * unverified OTP before it reaches the service. The class sets no status or headers itself: the
 * 200, 400 and 403 outcomes listed in the annotations are documentation, and the response actually
 * sent is whatever the FlowResultMapper builds from the flow result.
 */
package com.taldezo.iam.transactionapproval.infrastructure.resource.otp;

import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.shared.application.service.otp.GenericOtpAuthentication;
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
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import static com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp.unverifiedOtp;

/**
 * Combined with the method-level "/check", this gives the endpoint POST
 * /transaction-approval/otp/check.
 */
@Path("/transaction-approval/otp")
public class GenericOtpTransactionApprovalResource {

    /**
     * Converts the flow result of the OTP check into the complete JAX-RS Response, both status and
     * body.
     */
    private final FlowResultMapper mapper;
    /**
     * Held as a Provider, so the authentication service is looked up inside checkOtp on each
     * request instead of once when this resource is constructed.
     */
    private final Provider<GenericOtpAuthentication> otpAuthentication;

    @Inject
    public GenericOtpTransactionApprovalResource(FlowResultMapper mapper,
                                                 Provider<GenericOtpAuthentication> otpAuthentication) {
        this.mapper = mapper;
        this.otpAuthentication = otpAuthentication;
    }

    @ApiResponses({
            @ApiResponse(
                    responseCode = "200",
                    description = "Transaction successfully approved or further steps required." +
                            "<br>Possible next step: <tt>NEXT_OTP_REQUIRED</tt> (as documented " +
                            "<a href=\"#nextApprovalStepCodes\">here</a>)."
                    ,
                    content = {
                            @Content(
                                    mediaType = "application/vnd.api+json",
                                    schema = @Schema(
                                            implementation = TransactionApprovalFlowResultDataResourceDocument.class
                                    )
                            ),
                            @Content(
                                    mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(
                                            implementation = TransactionApprovalFlowResultDataResourceDocument.class
                                    )
                            )
                    }
            ),
            @ApiResponse(
                    responseCode = "400",
                    description = "<div class=\"iam-error-code\"><table>\n" +
                            "<tr>\n<td>OTP_WRONG</td>\n<td>The OTP could not be validated successfully.</td>\n</tr>\n" +
                            "</table>\n</div>\n" +
                            "<br>Possible next step: <tt>OTP_REQUIRED</tt> " +
                            "(as documented <a href=\"#nextApprovalStepCodes\">here</a>).\n"
                    ,
                    content = {
                            @Content(
                                    mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
                            ),
                            @Content(
                                    mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
                            )
                    }
            ),
            @ApiResponse(
                    responseCode = "403",
                    description = "<div class=\"iam-error-code\"><table>\n" +
                            "<tr>\n<td>OTP_WRONG</td>\n<td>The OTP could not be validated successfully.</td>\n</tr>\n" +
                            "<tr>\n<td>OTP_EXPIRED</td>\n<td>The OTP has expired.</td>\n</tr>\n" +
                            "</table>\n</div>\n" +
                            "<br>The current  transaction approval flow has been aborted.\n" +
                            "<br>Possible next step: none.\n"
                    ,
                    content = {
                            @Content(
                                    mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
                            ),
                            @Content(
                                    mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
                            )
                    }
            )
    })
    @POST
    @Path("/check")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Operation(
            description = "Checks the submitted OTP.\n" +
                    "<div class=\"iam-resource-return\">" +
                    "Whether the check was successful. If the attribute <tt>nextStep</tt> is present in the response,\n" +
                    " further steps are required to successfully approve the transaction. If the attribute is missing, " +
                    "the transaction\n" +
                    " has successfully been approved." +
                    "</div>",
            summary = "Verify OTP",
            tags = "Generic OTP"
    )
    public Response checkOtp(
            @Parameter(description = "Request containing the OTP.") @Valid @NotNull GenericOtpCheckRequest request) {
        // Because of @Valid and @NotNull, bean validation rejects a missing or invalid body before
        // this line runs, so request is non-null here. The raw OTP string is wrapped with
        // unverifiedOtp so the service receives it marked as not yet checked. get() resolves the
        // service for this call only.
        var flowResult = otpAuthentication.get().checkOtp(unverifiedOtp(request.getOtp()));
        // The caller sees only what this mapping produces: a success document, possibly carrying
        // nextStep, or an error document. The method adds nothing of its own.
        return mapper.toResponse(flowResult);
    }
}
