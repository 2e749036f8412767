/*
 * Handles the FIDO approval step of a public self-service flow over three POST endpoints under
 * /approval/fido. The first fetches the authentication challenge and is deprecated, because the
 * challenge now also arrives as an additional attribute of the
 * FIDO_APPROVAL_CHALLENGE_RETRIEVAL_REQUIRED next step. The second verifies the authenticator's
 * assertion response against that challenge, and the third records a failure reported by the
 * client. Each call gets a FidoCheck from the Provider and delegates to it. The resulting
 * FlowResult is rendered by FlowResultMapper, so a challenge must have been issued before the
 * assertion response is checked.
 */
package com.taldezo.iam.publicselfservice.infrastructure.resource;

import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorUnverifiedAssertionResponse;
import com.taldezo.iam.factor.domain.model.fido.FidoClientFailure;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.shared.application.service.fido.FidoCheck;
import com.taldezo.iam.flow.shared.infrastructure.transfer.request.fido.FidoAuthenticationPublicKeyCredentialRequest;
import com.taldezo.iam.flow.shared.infrastructure.transfer.request.fido.FidoClientFailureRequest;
import com.taldezo.iam.publicselfservice.api.infrastructure.generated.transfer.response.PublicSelfServiceFlowResultDataResourceDocument;
import com.taldezo.iam.publicselfservice.infrastructure.generated.transfer.PublicSelfServiceFidoApprovalChallengeDataResourceDocument;
import com.taldezo.iam.publicselfservice.infrastructure.transfer.PublicSelfServiceFidoApprovalChallengeData;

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

import lombok.NonNull;

/**
 * The leading slash in the path is insignificant under JAX-RS, and the class holds only its two
 * injected collaborators.
 */
@Path("/approval/fido")
public class PublicSelfServiceFidoApprovalResource {
    /**
     * This FidoCheck is resolved per request through get(), so the challenge issued by one call
     * and the verification in a later call both go through whatever instance the injector binds
     * for the current flow.
     */
    @NonNull
    private final Provider<FidoCheck> fidoAuthentication;

    /**
     * Converts FlowResult objects into HTTP Responses for all three endpoints, optionally
     * attaching typed data.
     */
    @NonNull
    private final FlowResultMapper mapper;

    @Inject
    public PublicSelfServiceFidoApprovalResource(@NonNull final Provider<FidoCheck> fidoAuthentication,
                                                 @NonNull final FlowResultMapper mapper) {
        this.fidoAuthentication = fidoAuthentication;
        this.mapper = mapper;
    }

    /**
     * This endpoint is deprecated but still functional. It takes no body, and its only documented
     * success leads to FIDO_APPROVAL_ASSERTION_RESPONSE_REQUIRED, which means the client must next
     * call the assertion-response check.
     */
    @POST
    @Path("/challenge/retrieve")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Operation(
            tags = "FIDO",
            summary = "Get challenge",
            description = "> [!caution]\n" +
                    "> This endpoint is deprecated. The challenge information is returned as <a href=\"#additionalPublicSelfServiceAttributes\">additional attribute</a>\n" +
                    "with the <tt>FIDO_APPROVAL_CHALLENGE_RETRIEVAL_REQUIRED</tt> next step code.\n" +
                    "<p>Retrieve FIDO challenge to be passed to FIDO authenticator.</p>\n" +
                    "<div class=\"iam-resource-return\">the Approval challenge</div>"
    )
    @Deprecated
    @ApiResponse(responseCode = "200", description = "Further steps required.\n<br>Possible next step: <tt>FIDO_APPROVAL_ASSERTION_RESPONSE_REQUIRED</tt> (as documented <a href=\"#nextPublicSelfServiceStepCodes\">here</a>).\n",
            content = {
                    @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = PublicSelfServiceFidoApprovalChallengeDataResourceDocument.class)),
                    @Content(mediaType = "application/json", schema = @Schema(implementation = PublicSelfServiceFidoApprovalChallengeDataResourceDocument.class))})
    public Response retrieveAuthenticationChallenge() {
        // The service produces the challenge for the current flow and keeps whatever it needs to
        // verify the later assertion.
        final FlowResult result = fidoAuthentication.get().retrieveAuthenticationChallenge();
        // Unlike the other endpoints, the result's data is mapped into
        // PublicSelfServiceFidoApprovalChallengeData so that the challenge itself reaches the
        // client in the response document.
        return mapper.toResponseWithData(result, PublicSelfServiceFidoApprovalChallengeData.class);
    }

    /**
     * Accepts only application/json. The documented 403 codes say a failed verification ends the
     * flow with no retry, and a timeout is reported as FIDO_APPROVAL_TIMEOUT.
     */
    @POST
    @Path("/assertion-response/check")
    @Consumes("application/json")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Operation(
            tags = "FIDO",
            summary = "Verify response",
            description = "Verify the FIDO authenticator's response.\n" +
                    "<p>The FIDO authenticator's response to the challenge (obtained previously as <a href=\"#additionalPublicSelfServiceAttributes\">additional attribute</a>\n" +
                    "with the <tt>FIDO_APPROVAL_CHALLENGE_RETRIEVAL_REQUIRED</tt> next step code) contains information about the FIDO credential\n" +
                    "used for this approval attempt as well as metadata that will be verified by IAM.</p>\n" +
                    "<div class=\"iam-resource-return\">Whether the check was successful. If the attribute <tt>nextStep</tt> is present in the response,\n" +
                    " further steps are required.</div>"
    )
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Approval successful or further steps required.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class)),
                            @Content(mediaType = "application/json", schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class))}),
            @ApiResponse(responseCode = "400", description = "The request was invalid.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
            @ApiResponse(responseCode = "403", description = "" +
                    "<div class=\"iam-error-code\"><table>\n" +
                    "<tr>\n" +
                    "<td>FIDO_APPROVAL_FAILED</td>\n" +
                    "<td>The response of the FIDO authenticator to the previously obtained challenge could not be successfully verified.\n" +
                    "As a result, the approval has failed and the flow has been terminated. No retries are possible.</td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "<td>FIDO_APPROVAL_TIMEOUT</td>\n" +
                    "<td>The response of the FIDO authenticator has timed out.</td>\n" +
                    "</tr>\n" +
                    "</table>\n" +
                    "</div>\n",
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})
    })
    public Response verify(
            @Parameter(description = "Contains the FIDO authenticator's response to the previously obtained challenge.")
            @NotNull @Valid final FidoAuthenticationPublicKeyCredentialRequest request) {
        // Every field is read through request.getPublicKeyCredential() and, except the credential
        // id, through its getResponse(). Both objects must therefore be present when this runs, or
        // the chain throws NullPointerException. The values are copied unchanged into the domain
        // assertion response, and checking the signature, authenticator data and client data is
        // left to FidoCheck.
        final FlowResult result = fidoAuthentication.get().verify(
                FidoAuthenticatorUnverifiedAssertionResponse.builder()
                        .publicKeyCredentialId(request.getPublicKeyCredential().getId())
                        .authenticatorData(request.getPublicKeyCredential().getResponse().getAuthenticatorData())
                        .signature(request.getPublicKeyCredential().getResponse().getSignature())
                        .userHandle(request.getPublicKeyCredential().getResponse().getUserHandle())
                        .clientDataJson(request.getPublicKeyCredential().getResponse().getClientDataJSON())
                        .build()
        );

        // Success, further required steps and the terminal failures all come back in the
        // FlowResult, and the mapper turns them into the 200 or 403 documents declared above.
        return mapper.toResponse(result);
    }

    /**
     * The client uses this endpoint when the authenticator ceremony could not complete. The step
     * is failed, and a 200 is possible only when failure gotos are configured for the step;
     * otherwise one of the 403 codes listed below is returned, chosen by the reported reason.
     */
    @POST
    @Path("/failure/report")
    @Consumes("application/json")
    @Operation(
            tags = "FIDO",
            summary = "Report FIDO failure",
            description = "Report a FIDO client failure.<p>Allows the client to report a FIDO failure, resulting in a step failure.</p>\n" +
                    "<div class=\"iam-resource-return\">The status of the flow. If the attribute <tt>nextStep</tt> is present in the response,\n" +
                    " further steps are required to successfully complete the flow.</div>"
    )
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Approval successful or further steps required. "
                    + "This is only possible if \"On Failure Gotos\" are configured on the step.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class)),
                            @Content(mediaType = "application/json", schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class))}),
            @ApiResponse(responseCode = "400", description = "The request was invalid.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
            @ApiResponse(responseCode = "403", description = "" +
                    "<div class=\"iam-error-code\"><table>\n" +
                    "<tr>\n" +
                    "<td>FIDO_APPROVAL_ABORTED</td>\n" +
                    "\t<td>The FIDO approval has been aborted in the client. Returned if the <tt>reason</tt> in the request was \"ABORTED\".</td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "\t<td>FIDO_APPROVAL_NOT_ALLOWED</td>\n" +
                    "\t<td>FIDO approval was not allowed in the client. Returned if the <tt>reason</tt> in the request was \"NOT_ALLOWED\".</td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "\t<td>FIDO_WEB_AUTHN_NOT_AVAILABLE</td>\n" +
                    "\t<td>The browser/client does not support WebAuthn/FIDO. Returned if the <tt>reason</tt> in the request was \"NO_WEB_AUTHN\".</td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "\t<td>FIDO_APPROVAL_FAILED</td>\n" +
                    "\t<td>Returned if any other error occurred in the client. Returned if the <tt>reason</tt> in the request was \"UNKNOWN\".</td>\n" +
                    "</tr>\n" +
                    "</table>\n" +
                    "</div>\n",
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                    }),
    })
    public Response handleClientFailure(@Parameter(description = "Contains information (name and message) describing the failure.")
                                        @Valid @NotNull final FidoClientFailureRequest request) {
        // The request reason is converted to the domain enum by constant name, so each request
        // constant must have a domain constant with the same name, or valueOf throws
        // IllegalArgumentException. For example, NOT_ALLOWED maps to
        // FidoClientFailureReason.NOT_ALLOWED. A null reason would throw NullPointerException at
        // name(). The free-text message is passed through as given.
        final FidoClientFailure failure = new FidoClientFailure(
                FidoClientFailure.FidoClientFailureReason.valueOf(request.getReason().name()),
                request.getMessage());
        // The failure is reported to the same per-request FidoCheck, and the FlowResult it returns
        // decides whether the response is a 200 continuation or a 403 error code.
        return mapper.toResponse(fidoAuthentication.get().reportClientFailure(failure));
    }

}
