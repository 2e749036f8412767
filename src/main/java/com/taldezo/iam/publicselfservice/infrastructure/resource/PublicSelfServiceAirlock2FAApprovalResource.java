/*
 * Exposes the Airlock 2FA message-approval steps of a public self-service flow as JAX-RS POST
 * endpoints under /approval/airlock-2fa. Each endpoint gets the current Airlock2FAApproval from
 * its Provider and calls one step on it: poll, retrieve a challenge, switch to offline, list or
 * select a device, or check an OTP or passcode. The returned FlowResult then goes to
 * FlowResultMapper, which builds the HTTP response. The resource holds only its three injected
 * collaborators and keeps no flow state, so the order of steps and their outcomes are decided by
 * the approval service. Only the device list needs the Orika MapperFacade, for its collection
 * document.
 */
package com.taldezo.iam.publicselfservice.infrastructure.resource;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.factor.domain.model.airlock2fa.otp.Airlock2FAOtp;
import com.taldezo.iam.factor.domain.model.airlock2fa.otp.Airlock2FAPasscode;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.infrastructure.mapper.FlowResultToCollectionDocumentMapper;
import com.taldezo.iam.flow.shared.application.service.airlock2fa.Airlock2FAApproval;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FADeviceListData;
import com.taldezo.iam.flow.shared.infrastructure.transfer.request.Airlock2FAPasscodeCheckRequest;
import com.taldezo.iam.flow.shared.infrastructure.transfer.request.GenericOtpCheckRequest;
import com.taldezo.iam.publicselfservice.api.infrastructure.generated.transfer.response.PublicSelfServiceFlowResultDataResourceDocument;
import com.taldezo.iam.publicselfservice.infrastructure.generated.transfer.PublicSelfServiceAirlock2FADeviceDataCollectionDocument;
import com.taldezo.iam.publicselfservice.infrastructure.generated.transfer.PublicSelfServiceAirlock2FAMobileOnlyChallengeDataResourceDocument;
import com.taldezo.iam.publicselfservice.infrastructure.generated.transfer.PublicSelfServiceAirlock2FAOfflineChallengeDataResourceDocument;
import com.taldezo.iam.publicselfservice.infrastructure.transfer.PublicSelfServiceAirlock2FADeviceData;
import com.taldezo.iam.publicselfservice.infrastructure.transfer.PublicSelfServiceAirlock2FAMobileOnlyChallengeData;
import com.taldezo.iam.publicselfservice.infrastructure.transfer.PublicSelfServiceAirlock2FAOfflineChallengeData;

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
import jakarta.validation.constraints.Size;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import ma.glasnost.orika.MapperFacade;

/**
 * Resource for {@link Airlock2FAApproval}.
 */
@Path("/approval/airlock-2fa")
public class PublicSelfServiceAirlock2FAApprovalResource {

    /**
     * Kept as a Provider and resolved with get() inside every endpoint rather than once here. Each
     * request therefore works on whatever Airlock2FAApproval the injector supplies at that moment,
     * instead of one instance fixed at construction.
     */
    private final Provider<Airlock2FAApproval> messageApproval;
    /**
     * Turns each FlowResult into the Response returned to the client. Every endpoint ends with it
     * except a successful device listing, and a failed device listing falls back to it too.
     */
    private final FlowResultMapper mapper;
    /**
     * Used only by devicesDataFrom. There it goes, together with mapper, to
     * FlowResultToCollectionDocumentMapper to build the device collection document.
     */
    private final MapperFacade mapperFacade;

    /**
     * Constructor for dependency injection.
     *
     * @param messageApproval The current {@link Airlock2FAApproval}
     */
    @Inject
    public PublicSelfServiceAirlock2FAApprovalResource(@NotNull Provider<Airlock2FAApproval> messageApproval,
                                                       @NotNull FlowResultMapper mapper,
                                                       @NotNull MapperFacade mapperFacade) {
        // The assignments do no null check of their own. They rely on the @NotNull constraints and
        // the injector to supply all three collaborators.
        this.messageApproval = messageApproval;
        this.mapper = mapper;
        this.mapperFacade = mapperFacade;
    }

    /**
     * Online-validation poll. It forwards the queryOnly flag unchanged to the approval service and
     * returns the result as is. Whether the client must keep polling, may switch to offline, or is
     * done shows up only in the nextStep of the mapped result or in an error status.
     */
    @ApiResponses({
        @ApiResponse(responseCode = "200",
            description = """
                Airlock 2FA approval successful (if attribute <tt>nextStep</tt> is missing),
                message not yet approved (if <tt>nextStep</tt> has value <tt>AIRLOCK_2FA_POLLING_REQUIRED</tt> or <tt>AIRLOCK_2FA_POLLING_OR_OFFLINE_REQUIRED</tt>),
                further steps required in all other cases.
                """,
            content = { @Content(mediaType = "application/vnd.api+json",
                schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class)),
                @Content(mediaType = "application/json",
                    schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class)) }),
        @ApiResponse(responseCode = "403",
            description = """
                <div class="iam-error-code"><table>
                <tr>
                <td>APPROVAL_FAILED</td>
                <td>The message was not approved. This could be due to the user actively cancelling on the app or a timeout.</td>
                </tr>
                </table>
                </div>
                <br>The current public self-service flow has been aborted.
                <br>Possible next step: none.
                """,
            content = { @Content(mediaType = "application/vnd.api+json",
                schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                @Content(mediaType = "application/json",
                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }) })
    @Operation(summary = "Poll status",
        tags = {"Airlock 2FA"},
        description = """
                <p>Polls Airlock 2FA approval status.</p>
                <p>Allows polling whether the message was approved by the app ("online validation"). If there
                has not been any response from the app, keep polling in regular intervals or switch to
                offline mode (<tt>POST /airlock-2fa/offline</tt>), if allowed by the configuration, and check the OTP manually
                (<tt>POST /airlock-2fa/otp/check</tt>).</p>
                <p>This endpoint is used for authentication using the Airlock 2FA factors One-Touch and Online QR Code, or for mobile-only authentication.</p>
                <div class=\"iam-resource-return\">The status of the online validation. If the attribute <tt>nextStep</tt> is present in the response,
                 further steps are required to successfully approve the message. If the attribute is missing,
                 the approval was successful.</div>""")
    @POST
    @Path("/status/poll")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response pollOnlineValidation(
        @Parameter(
            description = "Whether the final result should be returned (optional, default <tt>false</tt>). See <a href=\"#pollingEndpoints\">polling endpoints</a> for details.")
        @QueryParam("queryOnly") boolean queryOnly) {
        // queryOnly is a primitive boolean, so a request without the query parameter arrives as
        // false rather than null. The approval instance is looked up from the Provider for this
        // call.
        FlowResult result = messageApproval.get().pollOnlineValidation(queryOnly);
        // Per the responses documented above, an approval that is still pending maps to a 200
        // carrying a nextStep such as AIRLOCK_2FA_POLLING_REQUIRED. A message that was not
        // approved maps to the 403 APPROVAL_FAILED error, with the flow aborted.
        return mapper.toResponse(result);
    }

    /**
     * Deprecated endpoint returning the Offline QR Code challenge. It stays callable alongside the
     * newer form, in which the challenge arrives as an additional attribute of the
     * AIRLOCK_2FA_QR_CODE_OTP_REQUIRED step.
     */
    @ApiResponse(
        responseCode = "200",
        description = "A challenge has been returned.",
        content = { @Content(mediaType = "application/vnd.api+json",
            schema = @Schema(implementation = PublicSelfServiceAirlock2FAOfflineChallengeDataResourceDocument.class)),
            @Content(mediaType = "application/json",
                schema = @Schema(implementation = PublicSelfServiceAirlock2FAOfflineChallengeDataResourceDocument.class)) })
    @Deprecated
    @Operation(summary = "Get QR challenge",
        tags = {"Airlock 2FA"},
        description = """
                > [!caution]
                > This endpoint is deprecated. The challenge is returned as <a href="#additionalPublicSelfServiceAttributes">additional attribute</a>
                with the <tt>AIRLOCK_2FA_QR_CODE_OTP_REQUIRED</tt> next step code.
                <p>Returns the Offline QR Code challenge for Airlock 2FA.</p>
                <p>The challenge is delivered as a base64-encoded image.
                The OTP returned by the user after scanning the image needs to be checked manually (<tt>POST /airlock-2fa/otp/check</tt>).</p>
                <div class=\"iam-resource-return\">A challenge for Airlock 2FA.</div>""")
    @POST
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Path("/offline-qr-code/challenge/retrieve")
    public Response retrieveOfflineQrCodeChallenge() {
        // No precondition is checked in this resource; whether a challenge can be produced at this
        // point is left entirely to the approval service.
        FlowResult result = messageApproval.get().retrieveOfflineQrCode();
        // toResponseWithData renders the result's payload as
        // PublicSelfServiceAirlock2FAOfflineChallengeData, which matches the document type
        // declared in the @ApiResponse schema. If the class passed here changes, the documented
        // schema should change with it.
        return mapper.toResponseWithData(result, PublicSelfServiceAirlock2FAOfflineChallengeData.class);
    }

    /**
     * Deprecated mobile-only endpoint with the same shape as the QR challenge retrieval. It asks
     * for the mobile-only challenge instead and renders it as
     * PublicSelfServiceAirlock2FAMobileOnlyChallengeData, which the description calls a challenge
     * in URI form.
     */
    @ApiResponse(
        responseCode = "200",
        description = "A challenge has been returned.",
        content = { @Content(mediaType = "application/vnd.api+json",
            schema = @Schema(implementation = PublicSelfServiceAirlock2FAMobileOnlyChallengeDataResourceDocument.class)),
            @Content(mediaType = "application/json",
                schema = @Schema(implementation = PublicSelfServiceAirlock2FAMobileOnlyChallengeDataResourceDocument.class)) })
    @Deprecated
    @Operation(summary = "Get mobile-only challenge",
        tags = {"Airlock 2FA"},
        description = """
                > [!caution]
                > This endpoint is deprecated. The mobile authentication URI is returned as <a href="#additionalPublicSelfServiceAttributes">additional attribute</a>
                with the <tt><s>AIRLOCK_2FA_MOBILE_ONLY_CHALLENGE_RETRIEVAL_REQUIRED</s></tt> or <tt>AIRLOCK_2FA_POLLING_REQUIRED</tt> next step codes.
                <p>Retrieves the challenge for message approval in case of mobile-only.</p>
                <div class=\"iam-resource-return\">a challenge in the form of a URI.</div>""")
    @POST
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Path("/mobile-only/challenge/retrieve/")
    public Response retrieveMobileOnlyChallenge() {
        FlowResult result = messageApproval.get().retrieveMobileOnlyChallenge();
        // As with the QR challenge, the class argument fixes the transfer type of the payload and
        // has to stay in step with the documented
        // PublicSelfServiceAirlock2FAMobileOnlyChallengeDataResourceDocument.
        return mapper.toResponseWithData(result, PublicSelfServiceAirlock2FAMobileOnlyChallengeData.class);
    }

    @ApiResponses({
        @ApiResponse(responseCode = "200",
            description = "Airlock 2FA approval successful.",
            content = { @Content(mediaType = "application/vnd.api+json",
                schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class)),
                @Content(mediaType = "application/json",
                    schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class)) }),
        @ApiResponse(responseCode = "400",
            description = """
                <div class="iam-error-code"><table>
                <tr>
                <td>AIRLOCK_2FA_QR_CODE_OTP_WRONG</td>
                <td>OTP could not be validated successfully. Retry with correct OTP.</td>
                </tr>
                </table>
                </div>
                <br>Possible next step: <tt>AIRLOCK_2FA_QR_CODE_OTP_REQUIRED</tt> (as documented <a href="#nextPublicSelfServiceStepCodes">here</a>).
                """,
            content = { @Content(mediaType = "application/vnd.api+json",
                schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                @Content(mediaType = "application/json",
                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }),
        @ApiResponse(responseCode = "403",
            description = """
                <div class="iam-error-code"><table>
                <tr>
                <td>AIRLOCK_2FA_QR_CODE_OTP_WRONG</td>
                <td>The OTP could not be validated successfully and no retries are allowed.</td>
                </tr>
                </table>
                </div>
                <br>The current public self-service flow has been aborted.
                <br>Possible next step: none.
                """,
            content = { @Content(mediaType = "application/vnd.api+json",
                schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                @Content(mediaType = "application/json",
                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }) })
    @Operation(summary = "Verify OTP",
        tags = {"Airlock 2FA"},
        description = """
                 Verifies the provided OTP to validate an Airlock 2FA Offline QR Code challenge.
                 The OTP is provided by the user (after scanning the Offline QR Code challenge).
                 <p>Use this call for manual OTP validation for a <tt>AIRLOCK_2FA_QR_CODE_OTP_REQUIRED</tt> next approval step.</p>
                 Note that unlike identity verification, approval REST calls require an existing user and cannot prevent username enumeration.
                 <div class=\"iam-resource-return\">Whether the check was successful. If the attribute <tt>nextStep</tt> is present in the response,
                  further steps are required to successfully approve the message. If the attribute is missing,
                  the approval was successful.</div>""")
    @POST
    @Path("/offline-qr-code/otp/check")
    @Consumes("application/json")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response validateOfflineQrCode(
        @Parameter(description = "Contains the Airlock 2FA OTP.")
        @NotNull
        @Valid GenericOtpCheckRequest request) {
        // The raw OTP string is wrapped in the Airlock2FAOtp value type through its static factory
        // before reaching checkOtp. A wrong OTP is documented as 400 while retries remain, and as
        // 403 with the flow aborted once none remain.
        FlowResult result = messageApproval.get().checkOtp(Airlock2FAOtp.airlock2FAOtp(request.getOtp()));
        return mapper.toResponse(result);
    }

    /**
     * Switch to offline, delegated entirely to the approval service. Per the description, it ends
     * any online validation in progress, or starts an offline-only approval when a device choice
     * was still pending. The documented OTP check requires this call to have succeeded first.
     */
    @ApiResponses({
        @ApiResponse(responseCode = "200",
            description = "Successfully switched to offline message approval.",
            content = { @Content(mediaType = "application/vnd.api+json",
                schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class)),
                @Content(mediaType = "application/json",
                    schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class)) }),
        @ApiResponse(responseCode = "403",
            description = "Offline selection failed. The current public self-service flow has been aborted.",
            content = { @Content(mediaType = "application/vnd.api+json",
                schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                @Content(mediaType = "application/json",
                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }) })
    @Operation(summary = "Switch to offline",
        tags = {"Airlock 2FA"},
        description = """
                Switch to Airlock 2FA offline approval.
                This will terminate any occurring online validation. As a consequence, any push notification sent can no longer be used to approve the message
                and subsequent online validation of the message is no longer possible.
                If no validation was currently taking place when the call was made (because a device selection was required),
                a new message approval process with Offline QR Code (only) will be transparently started.
                <p>This call is <em>required</em> to verify an OTP to validate an Offline QR Code challenge (<tt>POST /airlock-2fa/otp/check</tt>).
                </p>
                <div class=\"iam-resource-return\">Whether the switch to offline message approval was successful. Gives information about the next public self-service step required.</div>""")
    @POST
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Path("/offline/")
    public Response switchToOffline() {
        FlowResult result = messageApproval.get().switchToOffline();
        // Mapped like the other steps; a failed switch is documented as 403 with the self-service
        // flow aborted.
        return mapper.toResponse(result);
    }

    /**
     * Deprecated device listing. Unlike the other endpoints, a successful call returns a
     * collection document rather than a single flow-result document, so success and failure take
     * different mapping paths.
     */
    @ApiResponse(
        responseCode = "200",
        description = "Available devices retrieved.",
        content = { @Content(mediaType = "application/vnd.api+json",
            schema = @Schema(implementation = PublicSelfServiceAirlock2FADeviceDataCollectionDocument.class)),
            @Content(mediaType = "application/json",
                schema = @Schema(implementation = PublicSelfServiceAirlock2FADeviceDataCollectionDocument.class)) })
    @Deprecated
    @Operation(summary = "List devices",
        tags = {"Airlock 2FA"},
        description = """
                > [!caution]
                > This endpoint is deprecated. The device choices are returned as <a href="#additionalPublicSelfServiceAttributes">additional attribute</a>
                with the <tt>AIRLOCK_2FA_DEVICE_CHOICE_REQUIRED</tt> next step code.
                <p>Retrieves all applicable Airlock 2FA devices.</p>
                <div class=\"iam-resource-return\">The collection of applicable Airlock 2FA devices</div>""")
    @POST
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Path("/devices/retrieve")
    public Response retrieveDeviceChoices() {
        // devicesDataFrom reads the payload of this result as Airlock2FADeviceListData. A
        // successful listDevices result must carry that type for the collection mapping to work.
        FlowResult result = messageApproval.get().listDevices();

        // A failed result goes through the ordinary response mapping. Failures then look the same
        // as on every other endpoint, and the collection mapper only ever receives successful
        // results.
        if (result.isFailed()) {
            return mapper.toResponse(result);
        }

        return devicesDataFrom(result);
    }

    /**
     * Builds the device collection response. The factory combines the FlowResultMapper and the
     * MapperFacade. map then takes the result, the source data type Airlock2FADeviceListData, the
     * per-element target type PublicSelfServiceAirlock2FADeviceData and a function giving each
     * element's resource id.
     */
    private Response devicesDataFrom(FlowResult result) {
        // The id function unwraps two levels. getId() returns the device's id object, and its own
        // getId() yields the value used as the id of that member in the collection document.
        return FlowResultToCollectionDocumentMapper.flowResultDataToCollectionDocumentMapper(mapper, mapperFacade)
            .map(result, Airlock2FADeviceListData.class,
            PublicSelfServiceAirlock2FADeviceData.class, (deviceData) -> deviceData.getId().getId());
    }

    @ApiResponses({
        @ApiResponse(responseCode = "200",
            description = """
                Airlock 2FA device successfully selected. Further steps required, such as polling.
                <br>Possible next steps: <tt>AIRLOCK_2FA_POLLING_REQUIRED</tt>, <tt>AIRLOCK_2FA_POLLING_OR_OFFLINE_REQUIRED</tt> (as documented <a href="#nextPublicSelfServiceStepCodes">here</a>).
                """,
            content = { @Content(mediaType = "application/vnd.api+json",
                schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class)),
                @Content(mediaType = "application/json",
                    schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class)) }),
        @ApiResponse(responseCode = "400",
            description = """
                <div class="iam-error-code"><table>
                <tr>
                <td>AIRLOCK_2FA_DEVICE_CHOICE_FAILED</td>
                <td>Invalid ID selected. Retry with valid ID.</td>
                </tr>
                </table>
                </div>
                <br>Possible next step: <tt>AIRLOCK_2FA_DEVICE_CHOICE_REQUIRED</tt> (as documented <a href="#nextPublicSelfServiceStepCodes">here</a>).
                """,
            content = { @Content(mediaType = "application/vnd.api+json",
                schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                @Content(mediaType = "application/json",
                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }) })
    @Operation(summary = "Select device",
        tags = {"Airlock 2FA"},
        description = """
        Selects one of the available Airlock 2FA devices to use for the approval.
        <div class=\"iam-resource-return\">Whether the device selection was successful. Gives information about the next public self-service step required.</div>""")
    @POST
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Path("/devices/{id}/select")
    public Response selectDevice(
        @Parameter(description = "The ID of the selected Airlock 2FA device.")
        @PathParam("id")
        @Size(min = 1, max = 50)
        String id) {
        // The id is wrapped in Airlock2FADeviceId, and the approval service judges whether it
        // names an applicable device. An invalid id is documented as 400
        // AIRLOCK_2FA_DEVICE_CHOICE_FAILED, after which the client may retry with another id.
        FlowResult result = messageApproval.get().selectDevice(Airlock2FADeviceId.airlock2FADeviceId(id));
        // After a successful choice, the documented next steps are AIRLOCK_2FA_POLLING_REQUIRED or
        // AIRLOCK_2FA_POLLING_OR_OFFLINE_REQUIRED, so clients usually continue with the poll
        // endpoint.
        return mapper.toResponse(result);
    }

    /**
     * Passcode check, built like the OTP check: a validated body, the value wrapped in a domain
     * type, and the result mapped unchanged. Per its description, the selected device plays no
     * part and the step must be in offline mode, but this resource checks neither condition.
     */
    @ApiResponses({
        @ApiResponse(responseCode = "200",
            description = "Approval successful or further steps required.",
            content = { @Content(mediaType = "application/vnd.api+json",
                schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class)),
                @Content(mediaType = "application/json",
                    schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class)) }),
        @ApiResponse(responseCode = "400",
            description = """
                <div class="iam-error-code"><table>
                <tr>
                <td>AIRLOCK_2FA_PASSCODE_WRONG</td>
                <td>Passcode could not be validated successfully. Retry with correct passcode.</td>
                </tr>
                </table>
                </div>
                <br>Possible next step: <tt>AIRLOCK_2FA_PASSCODE_REQUIRED</tt> (as documented <a href="#nextAuthStepCodes">here</a>).
                """,
            content = { @Content(mediaType = "application/vnd.api+json",
                schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                @Content(mediaType = "application/json",
                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }),
        @ApiResponse(responseCode = "403",
            description = """
                <div class="iam-error-code"><table>
                <tr>
                <td>AIRLOCK_2FA_PASSCODE_WRONG</td>
                <td>The passcode could not be validated successfully and no retries are allowed.</td>
                </tr>
                <tr>
                <td>AUTH_METHOD_INACTIVE</td>
                <td>The Airlock 2FA account is locked. No retries are allowed.</td>
                </tr>
                </table>
                </div>
                <br>The current public self-service flow has been aborted.
                <br>Possible next step: none.
                """,
            content = { @Content(mediaType = "application/vnd.api+json",
                schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                @Content(mediaType = "application/json",
                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }) })
    @Operation(summary = "Verify passcode",
        tags = {"Airlock 2FA"},
        description = """
                Verifies the submitted Airlock 2FA passcode. The previously selected device has no impact on the passcode verification.
                Note that passcode checks are only possible if the step is in offline mode (using <tt>POST /protected/self-service/airlock-2fa/offline/</tt>).
                <div class=\"iam-resource-return\">Whether the check was successful. If the attribute <tt>nextAuthStep</tt> is present in the response,
                 further steps are required to successfully approve. If the attribute is missing, the message is
                 successfully approved.</div>""")
    @POST
    @Path("/passcode/check")
    @Consumes("application/json")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response checkPasscode(
        @Parameter(description = "Contains the passcode.")
        @NotNull
        @Valid Airlock2FAPasscodeCheckRequest request) {
        // The passcode string is wrapped in the Airlock2FAPasscode value type. Documented outcomes
        // are 400 AIRLOCK_2FA_PASSCODE_WRONG while retries remain, and 403 when retries run out or
        // the Airlock 2FA account is locked (AUTH_METHOD_INACTIVE).
        FlowResult result = messageApproval.get().checkPasscode(Airlock2FAPasscode.airlock2FAPasscode(request.getPasscode()));
        return mapper.toResponse(result);
    }
}
