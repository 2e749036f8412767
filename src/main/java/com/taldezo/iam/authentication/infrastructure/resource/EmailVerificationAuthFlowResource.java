/*
 * Exposes one HTTP POST endpoint that checks a one-time password for the email verification step
 * of an authentication flow. The OTP string from the request body is wrapped as an unverified OTP
 * and passed to an EmailVerification service obtained from a provider. The FlowResult that comes
 * back is turned into the HTTP response by the shared FlowResultMapper. The resource keeps no
 * state beyond its two injected collaborators.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.auth.api.infrastructure.generated.transfer.response.AuthenticationFlowResultDataResourceDocument;
import com.taldezo.iam.flow.shared.domain.model.email.EmailVerification;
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
 * Class-level prefix for the method path below, giving /email/verification/otp/check, since JAX-RS
 * treats a leading slash on the method path as optional.
 */
@Path("/email/verification")
public class EmailVerificationAuthFlowResource {

    private final FlowResultMapper mapper;
    /**
     * Held as a Provider, so the EmailVerification instance is looked up inside each request
     * rather than fixed when this resource is built; its lifetime follows the injector's binding.
     */
    private final Provider<EmailVerification> emailVerification;

    @Inject
    public EmailVerificationAuthFlowResource(final FlowResultMapper mapper,
                                             final Provider<EmailVerification> emailVerification) {
        this.mapper = mapper;
        this.emailVerification = emailVerification;
    }

    /**
     * Bean Validation rejects a null body and runs the request's own constraints before the method
     * body executes. The 400 and 403 codes declared here both use EMAIL_OTP_WRONG and are
     * documentation only; which one occurs depends on the FlowResult and how the mapper renders
     * it. The qs=0.9 quality factor on plain JSON makes the server pick application/vnd.api+json
     * when a client accepts both equally.
     */
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OTP successfully verified and authentication completed if no further steps required.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
                            @Content(mediaType = "application/json", schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class))
                    }),
            @ApiResponse(responseCode = "400", description = """
                    <div class="iam-error-code"><table>
                    <tr>
                    <td>EMAIL_OTP_WRONG</td>
                    <td>OTP could not be validated successfully. Retry with correct OTP.</td>
                    </tr>
                    </table>
                    </div>
                    <br>Possible next step: <tt>EMAIL_OTP_REQUIRED</tt> (as documented <a href="#nextAuthStepCodes">here</a>).
                    """,
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }),
            @ApiResponse(responseCode = "403", description = """
                    <div class="iam-error-code"><table>
                    <tr>
                    <td>EMAIL_OTP_WRONG</td>
                    <td>OTP could not be validated successfully and no retries are allowed.</td>
                    </tr>
                    <tr>
                    <td>EMAIL_OTP_EXPIRED</td>
                    <td>OTP has expired.</td>
                    </tr>
                    </table>
                    </div>
                    <br>The current authentication flow has been aborted.
                    <br>Possible next step: none.
                    """,
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    })
    })
    @Operation(summary = "Verify OTP", tags = "Email OTP", description = "Checks the OTP for the email channel verification.\n" +
            "<div class=\"iam-resource-return\">Whether the OTP was accepted.</div>")

    @Path("otp/check")
    @POST
    @Consumes({"application/json"})
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response verifyEmailOtp(@Parameter(description = "Contains the OTP to be verified.")
                                   @NotNull @Valid GenericOtpCheckRequest request) {

        // The raw string is marked unverified before it reaches the service, so the actual OTP
        // check happens there and not in this resource.
        final FlowResult result = emailVerification.get()
                .verifyEmailOtp(UnverifiedOtp.unverifiedOtp(request.getOtp()));

        // The status code and body, for success or error alike, come entirely from the mapper's
        // translation of the result.
        return mapper.toResponse(result);

    }

}
