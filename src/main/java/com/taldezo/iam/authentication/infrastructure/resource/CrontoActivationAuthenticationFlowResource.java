/*
 * Exposes the Cronto device activation steps of an authentication flow as four POST endpoints,
 * each a thin adapter that hands its input to a CrontoActivation flow object and turns the
 * returned FlowResult into an HTTP response through FlowResultMapper. The documented sequence is:
 * fetch the first challenge (letterless activation only), submit the first OTP, fetch the second
 * challenge, then submit the second OTP with a device label. The two challenge retrievals are
 * marked deprecated, and their operation text says the same challenge also arrives as an
 * additional attribute of the next-step code. The resource keeps no state of its own between
 * calls, so step order and retry rules are left to the flow object behind the provider. Only the
 * completion step does extra work: it writes a helpdesk log entry when the activation result is
 * not failed.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import com.taldezo.iam.authentication.infrastructure.generated.transfer.response.CrontoActivationChallengeDataResourceDocument;
import com.taldezo.iam.authentication.infrastructure.transfer.request.CrontoCompleteDeviceActivationFlowRequest;
import com.taldezo.iam.authentication.infrastructure.transfer.request.CrontoStartDeviceActivationFlowRequest;
import com.taldezo.iam.authentication.infrastructure.transfer.response.CrontoActivationChallengeData;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.common.domain.model.user.UserIdentityLogs;
import com.taldezo.iam.core.domain.model.cronto.CrontoOtp;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.auth.api.infrastructure.generated.transfer.response.AuthenticationFlowResultDataResourceDocument;
import com.taldezo.iam.flow.shared.domain.model.cronto.CrontoActivation;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;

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
 * All endpoints share this base path, and each method-level path is appended to it, for example
 * /cronto/activation/complete.
 */
@Path("/cronto/activation")
public class CrontoActivationAuthenticationFlowResource {

    /**
     * Resolved through the provider on every call instead of once at construction, so each request
     * gets whatever instance the injector's binding yields at that moment; holding a direct
     * reference would pin the instance that existed when this resource was created.
     */
    private final Provider<CrontoActivation> crontoActivation;
    /**
     * Dereferenced only in the completion endpoint, and only after a result that is not failed.
     */
    private final Provider<HelpdeskLogger> helpdeskLogger;
    /**
     * Supplies the identity named in the helpdesk entry; it is read at log time, not at
     * construction.
     */
    private final Provider<PrincipalInfo> principalInfo;
    /**
     * Injected directly rather than through a provider, and it is the one place in this class
     * where a FlowResult becomes a Response.
     */
    private final FlowResultMapper mapper;

    /**
     * Only stores the four references; no provider is dereferenced here, so nothing flow-specific
     * is resolved until an endpoint runs.
     */
    @Inject
    public CrontoActivationAuthenticationFlowResource(
            Provider<CrontoActivation> crontoActivation,
            Provider<HelpdeskLogger> helpdeskLogger,
            Provider<PrincipalInfo> principalInfo,
            FlowResultMapper mapper) {
        this.crontoActivation = crontoActivation;
        this.helpdeskLogger = helpdeskLogger;
        this.principalInfo = principalInfo;
        this.mapper = mapper;
    }

    /**
     * Deprecated letterless-start endpoint that takes no body and no parameters, so the flow
     * object alone decides from its own state whether the call is allowed. Per the 400 entry, it
     * answers UNEXPECTED_CALL when the user's case is not an activation without letter.
     */
    @Operation(
            tags = "Cronto",
            summary = "Get cryptogram",
            description = "> [!caution]\n"
                    + "> This endpoint is deprecated. The challenge information is returned as <a href=\"#additionalAuthAttributes\">additional attribute</a> with the\n"
                    + "<tt>CRONTO_ACTIVATION_START_WITHOUT_LETTER_REQUIRED</tt> next step code.\n"
                    + "<p>Retrieves the start Cronto activation cryptogram for an activation without letter.</p>\n"
                    + "<p>The retrieved Cronto activation challenge can be used to start the Cronto activation.\n"
                    + "<br>The following preconditions must be fulfilled to make this step available:\n"
                    + "<br>Config-related settings:</p>\n"
                    + "<ul>\n"
                    + "<li>The Cronto Activation step must have a \"Strong Authentication Tag\" configured (Advanced Settings).</li>\n"
                    + "<li>The Cronto Handler plugin must have \"Allow Activation Without Letter\" enabled (Activation Settings).</li>\n"
                    + "</ul>\n"
                    + "User-related conditions:\n"
                    + "<ul>\n"
                    + "<li>The user must not have an activation letter (can be checked on the Adminapp user details page).</li>\n"
                    + "</ul>\n"
                    + "<div class=\"iam-resource-return\">The Cronto activation challenge to start the Cronto device activation process.</div>"

    )
    @ApiResponses({
            // The same challenge schema is documented under both media types, so clients
            // negotiating JSON:API or plain JSON see one model.
            @ApiResponse(
                    responseCode = "200",
                    description = "Cronto activation challenge created.\n"
                            + "<br>Next step: <tt>CRONTO_ACTIVATION_START_WITHOUT_LETTER_REQUIRED</tt> (as documented <a href=\"#nextAuthStepCodes\">here</a>).\n",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(implementation = CrontoActivationChallengeDataResourceDocument.class)),
                        @Content(mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(implementation = CrontoActivationChallengeDataResourceDocument.class))
            }),
            @ApiResponse(
                    responseCode = "400",
                    description = "<div class=\"iam-error-code\"><table>\n"
                            + "<tr>\n"
                            + "<td>UNEXPECTED_CALL</td>\n"
                            + "<td>This is not a Cronto activation without letter use case.</td>\n"
                            + "</tr>\n"
                            + "</table>\n"
                            + "</div>\n",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                        @Content(mediaType = MediaType.APPLICATION_JSON,
                                schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
            })
    })
    @Deprecated
    @POST
    @Path("/start-challenge/retrieve")
    @Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
    public Response retrieveFirstActivationChallenge() {
        // Every precondition listed in the description (strong authentication tag, plugin setting,
        // no letter) is checked inside the flow object. Nothing is passed in, so the outcome
        // depends entirely on flow state.
        final FlowResult flowResult = crontoActivation.get().retrieveFirstActivationChallenge();
        // Passes the challenge data class so the mapper can render the payload as that type,
        // matching the documented 200 schema. The OTP endpoints use plain toResponse because their
        // body is the generic authentication flow result.
        return mapper.toResponseWithData(flowResult, CrontoActivationChallengeData.class);
    }

    @Operation(
            tags = "Cronto",
            summary = "Verify OTP",
            description = "Verifies the first Cronto device activation OTP.\n"
                    + "If the user has a Cronto activation letter, the request contains the OTP from scanning the\n"
                    + "cryptogram on the letter.\n"
                    + "If the user is allowed to activate a Cronto device without a letter, the request contains the OTP\n"
                    + "from the first activation challenge, which was returned as <a href=\"#additionalAuthAttributes\">additional attribute</a>\n"
                    + "with the <tt>CRONTO_ACTIVATION_START_WITHOUT_LETTER_REQUIRED</tt> next step code.\n"
                    + "<div class=\"iam-resource-return\">Whether the check was successful. In successful responses, the attribute <tt>nextAuthStep</tt> will be present\n"
                    + " which indicates that further steps are required to successfully activate the Cronto device.</div>"
    )
    @ApiResponses({
            // The 400 and 403 entries share the CRONTO_OTP_WRONG code, so a client must use the
            // status, not the code, to tell whether a retry is still possible.
            @ApiResponse(
                    responseCode = "200",
                    description = "OTP verified and new challenge created.\n"
                            + "<br>Next step: <tt>CRONTO_ACTIVATION_COMPLETE_REQUIRED</tt> (as documented <a href=\"#nextAuthStepCodes\">here</a>).\n",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
                        @Content(mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class))
            }),
            @ApiResponse(
                    responseCode = "400",
                    description = "<div class=\"iam-error-code\"><table>\n"
                            + "<tr>\n"
                            + "<td>CRONTO_OTP_WRONG</td>\n"
                            + "<td>OTP could not be validated successfully. Retry with correct OTP.</td>\n"
                            + "</tr>\n"
                            + "</table>\n"
                            + "</div>\n"
                            + "<br>Possible next step: <tt>CRONTO_ACTIVATION_START_REQUIRED</tt> (as documented <a href=\"#nextAuthStepCodes\">here</a>).\n",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                        @Content(mediaType = MediaType.APPLICATION_JSON,
                                schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
            }),
            @ApiResponse(
                    responseCode = "403",
                    description = "<div class=\"iam-error-code\"><table>\n"
                            + "<tr>\n"
                            + "<td>CRONTO_OTP_WRONG</td>\n"
                            + "<td>The OTP could not be validated successfully and no retries are allowed.</td>\n"
                            + "</tr>\n"
                            + "<tr>\n"
                            + "<td>CRONTO_LETTER_INVALID</td>\n"
                            + "<td>The activation letter is not valid.</td>\n"
                            + "</tr>\n"
                            + "<tr>\n"
                            + "<td>ILLEGAL_CRONTO_PLATFORM</td>\n"
                            + "<td>The platform of the activation letter is not allowed.</td>\n"
                            + "</tr>\n"
                            + "<tr>\n"
                            + "<td>CRONTO_DEVICE_LIMIT_REACHED</td>\n"
                            + "<td>The maximum number of devices has been reached.</td>\n"
                            + "</tr>\n"
                            + "<tr>\n"
                            + "<td>CRONTO_LETTER_USAGE_LIMIT_REACHED</td>\n"
                            + "<td>The maximum number of activation letter uses has been reached.</td>\n"
                            + "</tr>\n"
                            + "</table>\n"
                            + "</div>\n"
                            + "<br>The current authentication flow has been aborted.\n"
                            + "<br>Possible next step: none.\n",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                        @Content(mediaType = MediaType.APPLICATION_JSON,
                                schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
            })
    })
    @POST
    @Path("/start")
    @Consumes(value = MediaType.APPLICATION_JSON)
    @Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
    public Response verifyFirstOtp(
            @Parameter(description = "Contains the OTP from the first Cronto activation challenge.")
            @NotNull @Valid final CrontoStartDeviceActivationFlowRequest request) {
        // The raw string from the request is wrapped in CrontoOtp before it reaches the flow. The
        // @NotNull and @Valid constraints have already been applied to the body, so a missing body
        // is rejected before this line runs.
        final FlowResult flowResult =
                crontoActivation.get().checkFirstActivationOtp(new CrontoOtp(request.getFirstOtp()));
        // Mapped without a data class, so the response carries the flow result, whose error or
        // nextAuthStep tells the client where to go. Unlike the completion step, this method
        // writes no helpdesk entry.
        return mapper.toResponse(flowResult);
    }

    /**
     * Deprecated second-challenge endpoint. Its description says the challenge is available only
     * after the first OTP passed, but that rule is left to the flow object because this method
     * forwards the call unchanged.
     */
    @Operation(
            tags = "Cronto",
            summary = "Get second cryptogram",
            description = "> [!caution]\n"
                    + "> This endpoint is deprecated. The challenge information is returned as <a href=\"#additionalAuthAttributes\">additional attribute</a> with the\n"
                    + "<tt>CRONTO_ACTIVATION_COMPLETE_REQUIRED</tt> next step code.\n"
                    + "<p>Provides the second Cronto activation cryptogram, which is used to complete the device activation\n"
                    + "process. This can be retrieved once the OTP from the first cryptogram has successfully been\n"
                    + "verified.</p>\n"
                    + "<div class=\"iam-resource-return\">The second Cronto cryptogram required to complete the Cronto device activation process.</div>"
    )
    @ApiResponse(
            responseCode = "200",
            description = "Retrieved new Cronto challenge.",
            content = {
                    @Content(mediaType = "application/vnd.api+json",
                            schema = @Schema(implementation = CrontoActivationChallengeDataResourceDocument.class)),
                @Content(mediaType = MediaType.APPLICATION_JSON,
                    schema = @Schema(implementation = CrontoActivationChallengeDataResourceDocument.class))
    })
    @Deprecated
    @POST
    @Path("/challenge/retrieve")
    @Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
    public Response retrieveSecondActivationChallenge() {
        // Same shape as the first retrieval: there is no input, and the flow decides from its
        // state. This method has no error handling of its own, so whatever the flow returns or
        // throws passes straight through.
        final FlowResult flowResult = crontoActivation.get().retrieveSecondActivationChallenge();
        // Rendered with the same challenge data type as the first retrieval, so both cryptogram
        // endpoints share one response model.
        return mapper.toResponseWithData(flowResult, CrontoActivationChallengeData.class);
    }

    /**
     * Final step, which verifies the second OTP and names the new device. Success may still leave
     * further authentication steps, signalled by nextAuthStep in the body, or none when the user
     * is fully authenticated.
     */
    @Operation(
            tags = "Cronto",
            summary = "Complete activation",
            description = "Completes activating a new Cronto Device.\n"
                    + "Activates a new Cronto device by verifying the OTP the user has extracted from the cryptogram that was returned\n"
                    + "as <a href=\"#additionalAuthAttributes\">additional attribute</a> with the <tt>CRONTO_ACTIVATION_COMPLETE_REQUIRED</tt> next step code.\n"
                    + "<div class=\"iam-resource-return\">Whether the check was successful. If the attribute <tt>nextAuthStep</tt> is present in the response,\n"
                    + " further steps are required to successfully authenticate. If the attribute is missing, the user is\n"
                    + " successfully authenticated.</div>"
    )
    @ApiResponses({
            // Unlike the first OTP step, this 403 set includes CRONTO_DEVICE_ALREADY_EXISTS and
            // omits the letter-related codes. A retryable wrong OTP keeps the client on
            // CRONTO_ACTIVATION_COMPLETE_REQUIRED instead of sending it back to the start step.
            @ApiResponse(
                    responseCode = "200",
                    description = "Cronto device activation completed. Authentication successful or further steps required.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
                        @Content(mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class))
            }),
            @ApiResponse(
                    responseCode = "400",
                    description = "<div class=\"iam-error-code\"><table>\n"
                            + "<tr>\n"
                            + "<td>CRONTO_OTP_WRONG</td>\n"
                            + "<td>OTP could not be validated successfully. Retry with correct OTP.</td>\n"
                            + "</tr>\n"
                            + "</table>\n"
                            + "</div>\n"
                            + "<br>Possible next step: <tt>CRONTO_ACTIVATION_COMPLETE_REQUIRED</tt> (as documented <a href=\"#nextAuthStepCodes\">here</a>).\n",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                        @Content(mediaType = MediaType.APPLICATION_JSON,
                                schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
            }),
            @ApiResponse(
                    responseCode = "403",
                    description = "<div class=\"iam-error-code\"><table>\n"
                            + "<tr>\n"
                            + "<td>CRONTO_OTP_WRONG</td>\n"
                            + "<td>The OTP could not be validated successfully and no retries are allowed.</td>\n"
                            + "</tr>\n"
                            + "<tr>\n"
                            + "<td>CRONTO_DEVICE_ALREADY_EXISTS</td>\n"
                            + "<td>Cronto device already activated.</td>\n"
                            + "</tr>\n"
                            + "</table>\n"
                            + "</div>\n"
                            + "<br>The current authentication flow has been aborted.\n"
                            + "<br>Possible next step: none.\n",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                        @Content(mediaType = MediaType.APPLICATION_JSON,
                                schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
            })
    })
    @POST
    @Path("/complete")
    @Consumes(value = MediaType.APPLICATION_JSON)
    @Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
    public Response verifySecondOtp(
            @Parameter(description = "Contains the second OTP and the device label for the newly activated Cronto device.")
            @NotNull @Valid final CrontoCompleteDeviceActivationFlowRequest request) {
        // The label is forwarded exactly as received. Beyond whatever @Valid enforces on the
        // request type, this method applies no checks to it; only the OTP gets wrapped.
        final FlowResult flowResult = crontoActivation.get().checkSecondActivationOtp(
                new CrontoOtp(request.getSecondOtp()),
                request.getLabel());

        // Logs only when the result is not failed, so a wrong OTP or an aborted flow leaves no
        // success entry. A success that still needs further steps is logged too, because not
        // failed covers both outcomes of the 200 response.
        if (!flowResult.isFailed()) {
            // The message is an ordinary string literal, so Java does not interpolate
            // ${affectedUser}; it reaches the logger unchanged, alongside the identity that
            // orElseNotAvailable derives from getKnownIdentity.
            helpdeskLogger.get().log(
                    UserIdentityLogs.orElseNotAvailable(principalInfo.get().getKnownIdentity()),
                    "User ${affectedUser} has successfully activated a new Cronto device.");
        }

        // Logging runs before mapping, so the helpdesk entry is already written even if building
        // the response afterwards throws.
        return mapper.toResponse(flowResult);
    }

}
