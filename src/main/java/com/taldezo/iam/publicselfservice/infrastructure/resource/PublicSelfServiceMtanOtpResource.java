/*
 * Exposes a POST endpoint that checks an mTAN one-time password sent in a JSON body during public
 * self-service identity verification. The OTP string from the request is wrapped as an
 * UnverifiedOtp and handed to MtanIdentityVerification. FlowResultMapper then turns the returned
 * flow result into the HTTP response. The class keeps no per-request state: the verification
 * service is fetched through an injected Provider at call time, and the mapper is injected
 * directly. The OpenAPI annotations only describe the contract and play no part in processing.
 */
package com.taldezo.iam.publicselfservice.infrastructure.resource;

import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.shared.infrastructure.transfer.request.GenericOtpCheckRequest;
import com.taldezo.iam.publicselfservice.api.infrastructure.generated.transfer.response.PublicSelfServiceFlowResultDataResourceDocument;
import com.taldezo.iam.publicselfservice.application.service.MtanIdentityVerification;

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
 * Joined with the method path otp/check, this gives the endpoint /verification/mtan/otp/check.
 */
@Path("/verification/mtan")
public class PublicSelfServiceMtanOtpResource {

    private final FlowResultMapper mapper;
    /**
     * Held as a Provider so the verification service is resolved inside each request by get(), not
     * once at construction.
     */
    private final Provider<MtanIdentityVerification> mtanVerification;

    @Inject
    public PublicSelfServiceMtanOtpResource(FlowResultMapper mapper,
                                            Provider<MtanIdentityVerification> mtanVerification) {
        this.mapper = mapper;
        this.mtanVerification = mtanVerification;
    }

    /**
     * The qs=0.9 on plain JSON makes the server prefer application/vnd.api+json when a client
     * accepts both; only JSON request bodies are accepted.
     */
    @POST
    @Path("otp/check")
    @Operation(tags = "SMS/mTAN", summary = "Verify OTP", description = """
            Checks an mTAN OTP. Note that unlike approval REST calls, identity verification does not require an existing user
            and supports stealth mode.
            <div class="iam-resource-return">Whether the OTP was accepted.</div>"""
    )
    @ApiResponses({
            // Documented outcomes are 200 with a flow result document, 400 when the OTP is wrong
            // and a retry is allowed, and 403 when no retries remain or the OTP expired, which
            // aborts the flow; the actual status comes from FlowResultMapper.
            @ApiResponse(responseCode = "200", description = "OTP successfully verified.",
                    content = {@Content(mediaType = "application/vnd.api+json",
                            schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class)),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class))}),
            @ApiResponse(responseCode = "400", description = """
                    <div class="iam-error-code"><table>
                    <tr>
                    <td>MTAN_OTP_WRONG</td>
                    <td>OTP could not be validated successfully. Retry with correct OTP.</td>
                    </tr>
                    </table>
                    </div>
                    <br>Possible next step: <tt>MTAN_OTP_REQUIRED</tt> (as documented <a href="#nextPublicSelfServiceStepCodes">here</a>).
                    """
                    , content = {@Content(mediaType = "application/vnd.api+json",
                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                    @Content(mediaType = "application/json",
                            schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
            @ApiResponse(responseCode = "403", description = """
                    <div class="iam-error-code"><table>
                    <tr>
                    <td>MTAN_OTP_WRONG</td>
                    <td>OTP could not be validated successfully and no retries are allowed.</td>
                    </tr>
                    <tr>
                    <td>MTAN_OTP_EXPIRED</td>
                    <td>OTP has expired.</td>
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
    public Response verifyMtanOtp(@Parameter(description = "Contains the OTP to be verified.")
                                  @NotNull @Valid GenericOtpCheckRequest request) {
        // Bean Validation rejects a null or invalid body before this runs, so request is non-null
        // here; the OTP is marked unverified so the service, not this resource, decides whether it
        // matches.
        var result = mtanVerification.get().verifyMtanOtp(UnverifiedOtp.unverifiedOtp(request.getOtp()));
        // No status is chosen here: a wrong or expired OTP reaches the client only through how the
        // mapper renders the result.
        return mapper.toResponse(result);
    }
}
