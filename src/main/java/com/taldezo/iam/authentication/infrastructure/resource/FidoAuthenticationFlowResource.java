/*
 * Exposes the FIDO (WebAuthn) endpoints of an authentication flow: retrieving a challenge,
 * checking an authenticator's assertion response, editing and confirming a credential's display
 * name, and reporting failures raised in the client. Each handler turns the request into a domain
 * value, calls a service obtained from a Provider at request time, and hands the returned
 * FlowResult to a mapper that builds the HTTP response. FidoCheck serves the challenge,
 * verification and failure-report calls, and their results go through FlowResultMapper.
 * FidoCredentialDisplayNameChange serves the two display-name calls, and their results go through
 * ValidationResultMapper so validation failures can be reported. The documented order is challenge
 * first, then the assertion check.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import com.taldezo.iam.authentication.infrastructure.generated.transfer.response.FidoAuthenticationChallengeDataResourceDocument;
import com.taldezo.iam.authentication.infrastructure.transfer.response.FidoAuthenticationChallengeData;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorUnverifiedAssertionResponse;
import com.taldezo.iam.factor.domain.model.fido.FidoClientFailure;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.auth.api.infrastructure.generated.transfer.response.AuthenticationFlowResultDataResourceDocument;
import com.taldezo.iam.flow.infrastructure.mapper.ValidationResultMapper;
import com.taldezo.iam.flow.shared.application.service.fido.FidoCheck;
import com.taldezo.iam.flow.shared.application.service.fido.FidoCredentialDisplayNameChange;
import com.taldezo.iam.flow.shared.infrastructure.transfer.request.fido.FidoAuthenticationPublicKeyCredentialRequest;
import com.taldezo.iam.flow.shared.infrastructure.transfer.request.fido.FidoClientFailureRequest;
import com.taldezo.iam.flow.shared.infrastructure.transfer.request.fido.FidoCredentialDisplayNameChangeRequest;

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
 * Every method path is resolved under /fido, so "credential/edit/continue", which has no leading
 * slash, still yields /fido/credential/edit/continue.
 */
@Path("/fido")
public class FidoAuthenticationFlowResource {

    /**
     * The two services and the validation mapper are injected as Providers and looked up inside
     * each handler call; only FlowResultMapper is held directly.
     */
    private final Provider<FidoCheck> fidoAuthentication;
    private final FlowResultMapper mapper;
    private final Provider<FidoCredentialDisplayNameChange> displayNameChange;
    private final Provider<ValidationResultMapper> stepErrorResultMapper;

    @Inject
    public FidoAuthenticationFlowResource(@NonNull final Provider<FidoCheck> fidoAuthentication,
                                          @NonNull final FlowResultMapper mapper,
                                          @NonNull final Provider<FidoCredentialDisplayNameChange> displayNameChange,
                                          @NonNull final Provider<ValidationResultMapper> stepErrorResultMapper) {

        this.fidoAuthentication = fidoAuthentication;
        this.mapper = mapper;
        this.displayNameChange = displayNameChange;
        this.stepErrorResultMapper = stepErrorResultMapper;
    }

    @ApiResponse(responseCode = "200", description = """
            Further steps required.
            <br>Possible next step: <tt>FIDO_AUTHENTICATION_ASSERTION_RESPONSE_REQUIRED</tt> (as documented <a href="#nextAuthStepCodes">here</a>).
            """,
            content = {
                    @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = FidoAuthenticationChallengeDataResourceDocument.class)),
                    @Content(mediaType = "application/json", schema = @Schema(implementation = FidoAuthenticationChallengeDataResourceDocument.class))
            })
    @Operation(summary = "Get challenge", tags = "FIDO", description = """
            > [!caution]
            > This endpoint is deprecated. The challenge information is returned as
            <a href="#additionalAuthAttributes">additional attribute</a> with the <tt>FIDO_AUTHENTICATION_CHALLENGE_RETRIEVAL_REQUIRED</tt> next step code.
            <p>Retrieve FIDO challenge to be passed to FIDO authenticator.</p>
            <div class="iam-resource-return">the authentication challenge</div>""")

    @Path("/challenge/retrieve")
    @POST
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Deprecated
    public Response createAuthenticationChallenge() {
        // No request data is passed on, so the challenge depends only on the service.
        final FlowResult flowResult = fidoAuthentication.get().retrieveAuthenticationChallenge();
        // Unlike the other handlers, this one gives the mapper FidoAuthenticationChallengeData as
        // the target type, so the result's data is rendered to match the challenge document schema
        // declared for 200.
        return mapper.toResponseWithData(flowResult, FidoAuthenticationChallengeData.class);
    }

    /**
     * Checks the authenticator's answer to the earlier challenge. A 200 without nextAuthStep means
     * the user is authenticated; with it, more steps follow. The documented 403 codes
     * FIDO_AUTHENTICATION_FAILED and FIDO_AUTHENTICATION_TIMEOUT end the flow with no retry.
     */
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Authentication successful or further steps required.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
                            @Content(mediaType = "application/json", schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class))
                    }),
            @ApiResponse(responseCode = "400", description = "The request was invalid.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }),
            @ApiResponse(responseCode = "403", description = """
                    <div class="iam-error-code"><table>
                    <tr>
                    <td>FIDO_AUTHENTICATION_FAILED</td>
                    <td>The response of the FIDO authenticator to the previously obtained challenge could not be successfully verified.
                    As a result, the authentication has failed and the flow has been terminated. No retries are possible.</td>
                    </tr>
                    <tr>
                    <td>FIDO_AUTHENTICATION_TIMEOUT</td>
                    <td>The response of the FIDO authenticator has timed out.</td>
                    </tr>
                    </table>
                    </div>
                    """,
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    })
    })
    @Operation(summary = "Verify response", tags = "FIDO", description = """
            Verify the FIDO authenticator's response.
            <p>The FIDO authenticator's response to the challenge (obtained previously as <a href="#additionalAuthAttributes">additional attribute</a>
            with the <tt>FIDO_AUTHENTICATION_CHALLENGE_RETRIEVAL_REQUIRED</tt> next step code) contains information about the FIDO credential
            used for this authentication attempt as well as metadata that will be verified by IAM.</p>
            <div class="iam-resource-return">Whether the check was successful. If the attribute <tt>nextAuthStep</tt> is present in the response,
             further steps are required to successfully authenticate. If the attribute is missing, the user is
             successfully authenticated.</div>""")
    @POST
    @Path("/assertion-response/check")
    @Consumes({"application/json"})
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response verify(@Parameter(description = "Contains the FIDO authenticator's response to the previously obtained challenge.")
                           @NotNull @Valid FidoAuthenticationPublicKeyCredentialRequest request) {

        // Flattens the WebAuthn PublicKeyCredential into the domain's unverified assertion. The
        // credential id comes from the outer object; authenticatorData, signature, userHandle and
        // clientDataJSON come from its nested response. The getter chain dereferences
        // getPublicKeyCredential() and getResponse() for every field, so both must be non-null.
        // Checking the signature and client data against the challenge is left to FidoCheck.
        final FlowResult flowResult = fidoAuthentication.get().verify(FidoAuthenticatorUnverifiedAssertionResponse.builder()
                .publicKeyCredentialId(request.getPublicKeyCredential().getId())
                .authenticatorData(request.getPublicKeyCredential().getResponse().getAuthenticatorData())
                .signature(request.getPublicKeyCredential().getResponse().getSignature())
                .userHandle(request.getPublicKeyCredential().getResponse().getUserHandle())
                .clientDataJson(request.getPublicKeyCredential().getResponse().getClientDataJSON())
                .build());

        // Whether this is a success or a 403 is decided by the mapper's reading of the FlowResult,
        // not by this method.
        return mapper.toResponse(flowResult);
    }

    /**
     * Sets the display name of the FIDO credential registered earlier in the flow. Results go
     * through ValidationResultMapper, so a rejected name yields 400 VALIDATION_FAILED with a list
     * of failure details. The documented next step is FIDO_CREDENTIAL_EDIT_POSSIBLE, which lets
     * the client edit again or call continue.
     */
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Display name successfully set.",
                    content = {
                            @Content(mediaType = "application/json", schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
                            @Content(mediaType = "application/json", schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class))
                    }),
            @ApiResponse(responseCode = "400", description = """
                    <div class="iam-error-code"><table>
                    <tr>
                    <td>VALIDATION_FAILED</td>
                    <td>The supplied display name could not be validated successfully. See <a href="#validationFailures">validation failures</a> for detail codes.</td>
                    </tr>
                    </table>
                    </div>
                    <br>Possible next step: <tt>FIDO_CREDENTIAL_EDIT_POSSIBLE</tt> (as documented <a href="#nextAuthStepCodes">here</a>).
                    """,
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }),
            @ApiResponse(responseCode = "401", description = "Invalid or missing authentication.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }),
            @ApiResponse(responseCode = "403", description = "The current authentication flow has been aborted.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    })
    })
    @Operation(summary = "Edit name", tags = "FIDO", description = """
            Edit FIDO credential display name. Allows editing the display name of the FIDO credential that has been registered previously in the flow.
            <div class="iam-resource-return">Whether the new display name has been accepted and set. This endpoint returns a <tt>nextStep</tt> with
             value <tt>FIDO_CREDENTIAL_EDIT_POSSIBLE</tt> if the display name is valid and a follow-up call to the <tt>continue</tt> endpoint
             will advance the flow.
             <p>
             On error, this endpoint returns a detailed list of validation failures.
             </p></div>""")
    @Path("/credential/edit")
    @POST
    @Consumes({"application/json"})
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response edit(@Parameter(description = "the new display name to set") @NotNull @Valid FidoCredentialDisplayNameChangeRequest request) {
        // Only the display name string is passed on; the service determines which credential it
        // applies to.
        final FlowResult flowResult = displayNameChange.get().editDisplayName(request.getDisplayName());
        // The mapper, like the services, is fetched from its Provider on each call.
        return stepErrorResultMapper.get().toValidationResponse(flowResult);
    }

    /**
     * Second half of the edit sequence. It takes no body and asks the service to validate the
     * current display name and advance. A 200 without nextStep means the flow is complete. A 400
     * carries validation failures and keeps FIDO_CREDENTIAL_EDIT_POSSIBLE, so the client can edit
     * again.
     */
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "The display name is accepted and authentication flow completed if no further steps required.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
                            @Content(mediaType = "application/json", schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class))
                    }),
            @ApiResponse(responseCode = "400", description = """
                    <div class="iam-error-code"><table>
                    <tr>
                    <td>VALIDATION_FAILED</td>
                    <td>The display name could not be validated successfully. See <a href="#validationFailures">validation failures</a> for detail codes.</td>
                    </tr>
                    </table>
                    </div>
                    <br>Possible next step: <tt>FIDO_CREDENTIAL_EDIT_POSSIBLE</tt> (as documented <a href="#nextAuthStepCodes">here</a>).
                    """,
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }),
            @ApiResponse(responseCode = "401", description = "Invalid or missing authentication.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }),
            @ApiResponse(responseCode = "403", description = "The current authentication flow has been aborted.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    })})
    @Operation(summary = "Validate and continue", tags = "FIDO", description = """
            Validate the current FIDO credential display name and continue to the next step if possible.
            <div class="iam-resource-return">If the attribute <tt>nextStep</tt> is present in the response, further steps are required to
             successfully complete the flow. If the attribute is missing, the user has successfully completed the authentication flow.
             <p>
             On error, this endpoint returns a detailed list of validation failures.
             </p></div>""")
    @Path("credential/edit/continue")
    @POST
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response validateAndContinue() {
        final FlowResult flowResult = displayNameChange.get().validateAndContinue();
        // This uses the same mapper as edit, so validation failures have the same response shape
        // for both calls.
        return stepErrorResultMapper.get().toValidationResponse(flowResult);
    }

    /**
     * Lets the client report that the WebAuthn ceremony failed, turning it into a step failure.
     * The request reason selects the documented 403 code: ABORTED gives
     * FIDO_AUTHENTICATION_ABORTED, NOT_ALLOWED gives FIDO_AUTHENTICATION_NOT_ALLOWED, UNKNOWN
     * gives FIDO_AUTHENTICATION_FAILED, and NO_WEB_AUTHN gives FIDO_WEB_AUTHN_NOT_AVAILABLE. A 200
     * is documented only when failure gotos are configured on the step, letting the flow move on.
     */
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Authentication successful or further steps required. This is only possible if \"On Failure Gotos\" are configured on the step.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
                            @Content(mediaType = "application/json", schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class))
                    }),
            @ApiResponse(responseCode = "400", description = "The request was invalid.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }),
            @ApiResponse(responseCode = "403", description = """
                    <div class="iam-error-code"><table>
                    <tr>
                    <td>FIDO_AUTHENTICATION_ABORTED</td>
                    	<td>The FIDO authentication has been aborted in the client. Returned if the <tt>reason</tt> in the request was "ABORTED".</td>
                    </tr>
                    <tr>
                    	<td>FIDO_AUTHENTICATION_NOT_ALLOWED</td>
                    	<td>FIDO authentication was not allowed in the client. Returned if the <tt>reason</tt> in the request was "NOT_ALLOWED".</td>
                    </tr>
                    <tr>
                    	<td>FIDO_AUTHENTICATION_FAILED</td>
                    	<td>Returned if any other error occurred in the client. Returned if the <tt>reason</tt> in the request was "UNKNOWN".</td>
                    </tr>
                    <tr>
                    	<td>FIDO_WEB_AUTHN_NOT_AVAILABLE</td>
                    	<td>The browser/client does not support WebAuthn/FIDO. Returned if the <tt>reason</tt> in the request was "NO_WEB_AUTHN".</td>
                    </tr>
                    </table>
                    </div>
                    """,
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    })
    })
    @Operation(summary = "Report FIDO failure", tags = "FIDO", description = """
            Report a FIDO client failure.<p>Allows the client to report a FIDO failure, resulting in a step failure.</p>
            <div class="iam-resource-return">The status of the flow. If the attribute <tt>nextAuthStep</tt> is present in the response,
             further steps are required to successfully authenticate. If the attribute is missing, the user is
             successfully authenticated.</div>""")
    @POST
    @Path("/failure/report")
    @Consumes({"application/json"})
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response handleClientFailure(@Parameter(description = "Contains information (name and message) describing the failure.")
                                        @Valid @NotNull FidoClientFailureRequest request) {
        // The transfer enum is converted to the domain enum by constant name, so both must declare
        // matching names. For example, reason NOT_ALLOWED works only because
        // FidoClientFailureReason.valueOf finds NOT_ALLOWED. A name missing from the domain enum
        // makes valueOf throw IllegalArgumentException, and a null reason throws
        // NullPointerException. The message text is passed along as given.
        final FidoClientFailure failure = new FidoClientFailure(
                FidoClientFailure.FidoClientFailureReason.valueOf(request.getReason().name()),
                request.getMessage());

        // Failure reports go through the same FidoCheck service as verification and through the
        // plain FlowResultMapper, not the validation mapper.
        return mapper.toResponse(fidoAuthentication.get().reportClientFailure(failure));
    }

}
