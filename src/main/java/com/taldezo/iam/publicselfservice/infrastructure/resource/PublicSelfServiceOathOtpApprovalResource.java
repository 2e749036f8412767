/*
 * Exposes a POST endpoint that checks an OATH one-time password for an approval step of the public
 * self-service flow. The OTP from the JSON body is wrapped as an UnverifiedOtp and passed to
 * OathOtpAuthentication.checkOtp. FlowResultMapper turns the resulting flow result into the HTTP
 * response. Unlike the mTAN verification resource, only 200 and 403 are documented, so a wrong OTP
 * is described as aborting the flow rather than allowing a retry.
 */
package com.taldezo.iam.publicselfservice.infrastructure.resource;

import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.shared.application.service.otp.OathOtpAuthentication;
import com.taldezo.iam.flow.shared.infrastructure.transfer.request.GenericOtpCheckRequest;
import com.taldezo.iam.publicselfservice.api.infrastructure.generated.transfer.response.PublicSelfServiceFlowResultDataResourceDocument;

import io.swagger.v3.oas.annotations.Operation;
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
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

@Path("/approval/oath")
public class PublicSelfServiceOathOtpApprovalResource {

    /**
     * Serves only as the OpenAPI request body example; it has no effect on parsing or validation.
     */
    private static final String CHECK_OATH_OTP_REQ_EXAMPLE = """
            {"otp":"654321"}""";

    private final FlowResultMapper mapper;
    /**
     * Resolved through get() on every request rather than kept as one instance from construction.
     */
    private final Provider<OathOtpAuthentication> oathOtpAuthentication;

    @Inject
    public PublicSelfServiceOathOtpApprovalResource(FlowResultMapper mapper,
                                                    Provider<OathOtpAuthentication> oathAuthentication) {
        this.mapper = mapper;
        this.oathOtpAuthentication = oathAuthentication;
    }

    /**
     * Mapped to /approval/oath/otp/check; the leading slash on the method path does not change the
     * path under the class path.
     */
    @POST
    @Path("/otp/check")
    @Operation(tags = "OATH OTP", summary = "Check OATH OTP", description = """
            Checks the submitted OATH OTP. Note that unlike identity verification, approval REST calls require an existing user
            and cannot prevent username enumeration
            <div class="iam-resource-return">Whether the check was successful. If the attribute <tt>nextAuthStep</tt> is present in the response,
             further steps are required to successfully authenticate.</div>"""
    )
    @ApiResponses({
            // Only success and a 403 OATH_OTP_WRONG are documented, and the 403 text states that
            // the flow is aborted.
            @ApiResponse(responseCode = "200", description = "OTP successfully verified.",
                    content = {@Content(mediaType = "application/vnd.api+json",
                            schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class)),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class))}),
            @ApiResponse(responseCode = "403", description = """
                    <div class="iam-error-code"><table>
                    <tr>
                    <td>OATH_OTP_WRONG</td>
                    <td>The OTP could not be validated successfully.</td>
                    </tr>
                    </table>
                    </div>
                    <br>The current public self-service flow has been aborted.
                    <br>Possible next step: none.
                    """
                    , content = {@Content(mediaType = "application/vnd.api+json",
                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                    @Content(mediaType = "application/json",
                            schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})

    })
    @Consumes("application/json")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response checkOathOtp(@RequestBody(description = "Request containing the OATH OTP.",
            content = @Content(examples = @ExampleObject(name = "Check OATH OTP", value = CHECK_OATH_OTP_REQ_EXAMPLE))
    ) @NotNull @Valid GenericOtpCheckRequest request) {
        // The body has passed the @NotNull and @Valid checks before this line, so getOtp() is read
        // from a non-null request; the service gets the value unverified and does the actual
        // check.
        var result = oathOtpAuthentication.get().checkOtp(UnverifiedOtp.unverifiedOtp(request.getOtp()));
        // Success and a wrong OTP leave through the same mapper call, which picks the status from
        // the result.
        return mapper.toResponse(result);
    }

}
