/*
 * Exposes one POST endpoint at /vasco/otp/check that passes the submitted OTP to the Vasco OTP
 * authentication service. The OTP string is wrapped as an UnverifiedOtp, and the service returns a
 * FlowResult. The shared FlowResultMapper turns that FlowResult into the HTTP response, so any
 * success, next step, or abort comes from the mapper and not from this class.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.auth.api.infrastructure.generated.transfer.response.AuthenticationFlowResultDataResourceDocument;
import com.taldezo.iam.flow.shared.application.service.otp.VascoOtpAuthentication;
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
 * Vasco OTP check during the authentication flow.
 */
@Path("/vasco")
public class VascoOtpAuthenticationFlowResource {
    /**
     * Shared mapper from the flow result to the HTTP Response; it is held directly, while the OTP
     * service is resolved through a Provider on each call.
     */
    private final FlowResultMapper mapper;
    private final Provider<VascoOtpAuthentication> vascoOtpAuthentication;

    @Inject
    public VascoOtpAuthenticationFlowResource(FlowResultMapper mapper,
            Provider<VascoOtpAuthentication> vascoOtpAuthentication) {
        this.mapper = mapper;
        this.vascoOtpAuthentication = vascoOtpAuthentication;
    }

    /**
     * Reads the OTP from the request body and wraps it with UnverifiedOtp.unverifiedOtp, marking
     * it as not yet checked before the service receives it. The documented 403 says a wrong OTP
     * aborts the whole flow with no next step, unlike the password check's 400 retry path. That
     * outcome comes from the mapped FlowResult, since this method does no checking of its own.
     */
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",
                    description = "Authentication successful or further steps required.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(
                                            implementation = AuthenticationFlowResultDataResourceDocument.class)),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(
                                            implementation = AuthenticationFlowResultDataResourceDocument.class))
                    }),
            @ApiResponse(responseCode = "403",
                    description = """
                            <div class="iam-error-code"><table>
                            <tr>
                            <td>VASCO_OTP_WRONG</td>
                            <td>The OTP could not be validated successfully.</td>
                            </tr>
                            </table>
                            </div>
                            <br>The current authentication flow has been aborted.
                            <br>Possible next step: none.
                            """,
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    })
    })
    @Operation(description = """
            Checks the submitted Vasco OTP.
            <div class="iam-resource-return">Whether the check was successful. If the attribute <tt>nextAuthStep</tt> is present in the response,
             further steps are required to successfully authenticate. If the attribute is missing, the user is
             successfully authenticated.</div>""",
            tags = { "Vasco OTP" },
            summary = "Check Vasco OTP")
    @POST
    @Path("/otp/check")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
    public Response checkOathOtp(
            @Parameter(description = "Request containing the Vasco OTP.") @NotNull @Valid final GenericOtpCheckRequest request) {

        // The service is fetched from its Provider here at request time, and this call is the only
        // place the OTP is examined.
        final FlowResult result =
                vascoOtpAuthentication.get().checkOtp(UnverifiedOtp.unverifiedOtp(request.getOtp()));
        // Whatever the service returns is mapped unchanged; no extra error data is attached on
        // this path.
        return mapper.toResponse(result);
    }
}
