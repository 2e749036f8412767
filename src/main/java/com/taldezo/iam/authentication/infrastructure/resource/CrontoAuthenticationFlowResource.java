/*
 * Exposes the Cronto one-time-password step of an authentication flow as REST endpoints under
 * /cronto. The endpoints fetch a challenge, check an OTP typed in by hand, poll for an answer sent
 * by the app, list push devices, pick a push device, or choose offline mode. Each handler takes a
 * CrontoAuthentication from the injected Provider, calls one operation on it and passes the
 * FlowResult it gets back to FlowResultMapper, which builds the HTTP Response. The resource keeps
 * no state of its own beyond its three injected collaborators, so the flow's progress, the current
 * challenge and the retry counts all live behind CrontoAuthentication. The documented client
 * sequence is device choice, then the OTP step, answered by polling or by a manual check, but the
 * flow itself decides whether a call is allowed at that point.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import com.taldezo.iam.authentication.infrastructure.generated.transfer.response.AuthenticationCrontoPushDeviceDataCollectionDocument;
import com.taldezo.iam.authentication.infrastructure.generated.transfer.response.CrontoChallengeDataResourceDocument;
import com.taldezo.iam.authentication.infrastructure.transfer.response.AuthenticationCrontoPushDeviceData;
import com.taldezo.iam.authentication.infrastructure.transfer.response.CrontoChallengeData;
import com.taldezo.iam.core.domain.model.cronto.CrontoOtp;
import com.taldezo.iam.core.misc.impl.authen.cronto.CrontoPushDeviceChoice;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.auth.api.infrastructure.generated.transfer.response.AuthenticationFlowResultDataResourceDocument;
import com.taldezo.iam.flow.infrastructure.mapper.FlowResultToCollectionDocumentMapper;
import com.taldezo.iam.flow.shared.application.service.cronto.CrontoAuthentication;
import com.taldezo.iam.flow.shared.domain.model.cronto.CrontoPushDeviceChoices;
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
 * Resource for interacting with a new Cronto OTP authentication flow.
 */
@Path("/cronto")
public class CrontoAuthenticationFlowResource {

    /**
     * Maps flow results to HTTP responses. Every endpoint in this class returns through it, so
     * status codes and body shapes are decided there and not here.
     */
    private final FlowResultMapper mapper;
    /**
     * Used only by the push-device listing, to convert device choices into their transfer type.
     */
    private final MapperFacade mapperFacade;
    /**
     * Held as a Provider and resolved with get() on every call. Each request therefore obtains its
     * instance from the injector at that moment, rather than reusing one fixed when this resource
     * was built.
     */
    private final Provider<CrontoAuthentication> crontoAuthentication;

    /**
     * The injector must supply all three collaborators. The constructor stores them as given and
     * checks none of them, so a missing binding shows up only when an endpoint first uses that
     * field.
     */
    @Inject
    public CrontoAuthenticationFlowResource(FlowResultMapper mapper, MapperFacade mapperFacade,
                                            Provider<CrontoAuthentication> crontoAuthentication) {
        // Only the mapper is shared by every endpoint. Changing how it maps results changes the
        // status codes and bodies of all six operations together.
        this.mapper = mapper;
        // Kept only so it can be handed to the collection mapper built in the push-device listing.
        // No other handler reads it.
        this.mapperFacade = mapperFacade;
        // Storing the Provider instead of a resolved instance keeps construction cheap. It also
        // leaves the choice of which flow object serves a request to the injector's scope for
        // CrontoAuthentication.
        this.crontoAuthentication = crontoAuthentication;
    }

    /**
     * Deprecated: the same challenge is also delivered as an additional attribute with the
     * CRONTO_OTP_REQUIRED next step.
     */
    @Operation(
            summary = "Get challenge",
            tags = {"Cronto"},
            description = """
                    > [!caution]
                    > This endpoint is deprecated. The challenge information is returned as
                    <a href="#additionalAuthAttributes">additional attribute</a> with the <tt>CRONTO_OTP_REQUIRED</tt> next step code.
                    <p>Returns a challenge for Cronto authentication.</p>
                    <p>The challenge is delivered as a base64-encoded image ('cryptogram') and as a string representation for
                    app-to-app authentication.</p>
                    <p>
                    The two attributes "onlineValidation" and "pushed" have only informative character and indicate
                    the recommended behavior for clients:
                    <ul>
                    <li>If the "onlineValidation" attribute is true, the client application should not ask the user for the
                    response OTP, as the app will send the response directly to the server (Scan&amp;Login or Push use-cases).
                    Instead, the client application should regularly poll (<tt>POST /cronto/otp/poll</tt>) to check if a response
                    has been received. There should be an option for the user to fall back to entering the OTP manually. Sending the
                    manually entered OTP to (<tt>POST /cronto/otp/check</tt>) cancels the online validation</li>
                    <li>If also the "pushed" attribute is true, the challenge has been pushed to a Cronto app. In this case also
                    the cryptogram should not be displayed. Instead, the user should be informed about this and asked to confirm
                    the transaction on their Cronto app. Again, a fallback for offline situations should be available.
                    If "pushed" is true, "onlineValidation" is always also true.</li>
                    </ul>
                    </p>
                    <div class="iam-resource-return">A Cronto challenge.</div>"""
    )
    @ApiResponse(
            responseCode = "200",
            description = "A challenge has been returned.",
            content = {
                    @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = CrontoChallengeDataResourceDocument.class)),
                    @Content(mediaType = "application/json", schema = @Schema(implementation = CrontoChallengeDataResourceDocument.class))
            }
    )
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Deprecated
    @POST
    @Path("/challenge/retrieve")
    public Response retrieveChallenge() {
        // No request input is read, so the result depends only on the state of the current flow.
        // Per the documentation above, pushed being true always implies onlineValidation being
        // true. The flags are hints for the client only; this method does not act on them.
        FlowResult result = crontoAuthentication.get().getCurrentChallenge();
        // Passing CrontoChallengeData.class makes the mapper render the result's data as that
        // type. This matches the CrontoChallengeDataResourceDocument schema declared above.
        return mapper.toResponseWithData(result, CrontoChallengeData.class);
    }

    @Operation(
            summary = "Verify Cronto OTP",
            tags = {"Cronto"},
            description = """
                    Verifies the submitted Cronto OTP.
                    The OTP was entered by the user (after scanning the cryptogram image) or returned by the Cronto app
                    (when using the secure channel challenge in app-to-app communication).
                    <p>Use this call for manual OTP validation for a <tt>CRONTO_OTP_REQUIRED</tt> next auth step
                    (when "onlineValidation" was false, or offline fallback was selected by the user). Note that in any case
                    manually OTP checking <em>cancels online validation</em>. It is recommended to obtain the current
                    challenge again after each failed OTP check, as the "onlineValidation" flag could have changed.</p>
                    <div class="iam-resource-return">Whether the check was successful. If the attribute <tt>nextAuthStep</tt> is present in the response,
                     further steps are required to successfully authenticate. If the attribute is missing, the user is
                     successfully authenticated.</div>"""
    )
    @ApiResponses(value = {
            @ApiResponse(
                    responseCode = "200",
                    description = "Authentication successful or further steps required.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
                            @Content(mediaType = "application/json", schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class))
                    }
            ),
            @ApiResponse(
                    responseCode = "400",
                    description = """
                    <div class="iam-error-code"><table>
                    <tr>
                    <td>CRONTO_OTP_WRONG</td>
                    <td>OTP could not be validated successfully. Retry with correct OTP.</td>
                    </tr>
                    </table>
                    </div>
                    <br>Possible next step: <tt>CRONTO_OTP_REQUIRED</tt> (as documented <a href="#nextAuthStepCodes">here</a>).
                    """,
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }
            ),
            @ApiResponse(
                    responseCode = "403",
                    description = """
                    <div class="iam-error-code"><table>
                    <tr>
                    <td>CRONTO_OTP_WRONG</td>
                    <td>The OTP could not be validated successfully and no retries are allowed.</td>
                    </tr>
                    </table>
                    </div>
                    <br>The current authentication flow has been aborted.
                    <br>Possible next step: none.
                    """,
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }
            )}
    )
    @POST
    @Path("/otp/check")
    @Consumes("application/json")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response checkCrontoOtp(
            @Parameter(description = "Contains the Cronto OTP.") @NotNull @Valid GenericOtpCheckRequest request) {
        // The raw OTP string is wrapped in the CrontoOtp domain type before it reaches the flow.
        // As the description states, a manual check ends any pending online validation. That is
        // why clients should fetch the challenge again after a failed check.
        FlowResult jsonResult = crontoAuthentication.get().checkOtp(new CrontoOtp(request.getOtp()));

        // No data class is given, so the response carries only the flow outcome. A wrong OTP with
        // retries left and one with none are told apart only by the flow result, which surfaces as
        // 400 or 403.
        return mapper.toResponse(jsonResult);
    }


    /**
     * queryOnly is a primitive boolean, so JAX-RS supplies false when the query parameter is
     * absent. A client must send ?queryOnly=true explicitly to get the other mode.
     */
    @Operation(
            summary = "Poll status",
            tags = {"Cronto"},
            description = """
                    Allows polling whether the Cronto challenge has been answered by the app ("online validation"). If there
                    has not been any response from the app, keep polling in regular intervals or check the OTP manually
                    (<tt>POST /cronto/otp/check</tt>).
                    <div class="iam-resource-return">The status of the online validation (still waiting/success/cancelled/failed).
                     If the attribute <tt>nextAuthStep</tt> is present in the response, further steps are required to
                     successfully authenticate. If the attribute is missing, the user is successfully authenticated.</div>"""
    )
    @ApiResponses(value = {
            @ApiResponse(
                    responseCode = "200",
                    description = "Challenge not yet validated (retry later or check OTP manually), authentication successful or further steps required.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
                            @Content(mediaType = "application/json", schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class))
                    }
            ),
            @ApiResponse(
                    responseCode = "403",
                    description = """
                    <div class="iam-error-code"><table>
                    <tr>
                    <td>CRONTO_OTP_WRONG</td>
                    <td>The OTP could not be validated successfully.</td>
                    </tr>
                    <tr>
                    <td>CANCELLED_BY_USER</td>
                    <td>The process has been cancelled by the user in the app.</td>
                    </tr>
                    </table>
                    </div>
                    <br>The current authentication flow has been aborted.
                    <br>Possible next step: none.
                    """,
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }
            )}
    )
    @POST
    @Path("/otp/poll")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response pollOnlineValidation(
            @Parameter(
                    description = "Whether the final result should be returned (optional, default <tt>false</tt>). " +
                            "See <a href=\"#pollingEndpoints\">polling endpoints</a> for details.")
            @QueryParam("queryOnly") boolean queryOnly) {
        // Meant to be called repeatedly. Each call asks the current flow for the online-validation
        // state, and nothing is cached in this resource between polls.
        FlowResult jsonResult = crontoAuthentication.get().pollOnlineValidation(queryOnly);

        // A poll that finds no answer yet still maps to 200, and the flow result says it is still
        // waiting. App-side cancellation or a failed online check becomes 403 with
        // CANCELLED_BY_USER or CRONTO_OTP_WRONG, which aborts the flow. A client must therefore
        // treat 200 without a final outcome as a signal to poll again, not as success. queryOnly
        // goes straight to the flow, so its effect on whether the final result is returned is
        // decided there and not here.
        return mapper.toResponse(jsonResult);
    }


    /**
     * Deprecated: the device choices are also sent as additional attributes with the
     * CRONTO_DEVICE_CHOICE_REQUIRED next step.
     */
    @Operation(
            summary = "List devices",
            tags = {"Cronto"},
            description = """
                    > [!caution]
                    > This endpoint is deprecated. The device choices are returned as
                    <a href="#additionalAuthAttributes">additional attributes</a> with the <tt>CRONTO_DEVICE_CHOICE_REQUIRED</tt> next step code.
                    <p>Retrieves the set of active Cronto push devices.</p>
                    <div class="iam-resource-return">The collection of active Cronto push devices</div>"""
    )
    @ApiResponse(
            responseCode = "200",
            description = "Available push devices retrieved.",
            content = {
                    @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = AuthenticationCrontoPushDeviceDataCollectionDocument.class)),
                    @Content(mediaType = "application/json", schema = @Schema(implementation = AuthenticationCrontoPushDeviceDataCollectionDocument.class))
            }
    )
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Deprecated
    @POST
    @Path("/push-devices/retrieve")
    public Response retrievePushDeviceChoices() {
        // Like retrieveChallenge, this deprecated call reads the device choices from the flow
        // without changing them. Calling it repeatedly should give the same list until a device is
        // picked with selectPushDevice or offline mode is chosen.
        FlowResult flowResult = crontoAuthentication.get().getPushDeviceChoices();
        // The source element, the transfer element and the container type are inferred from the
        // arguments of map. Only this endpoint builds such a mapper, combining the flow-result
        // mapper with the Orika facade.
        FlowResultToCollectionDocumentMapper deviceMapper =
                FlowResultToCollectionDocumentMapper.flowResultDataToCollectionDocumentMapper(mapper, mapperFacade);

        // CrontoPushDeviceChoices.class names the data type to pull from the flow result.
        // AuthenticationCrontoPushDeviceData.class is the element type of the returned collection,
        // and getId gives each element its resource id.
        return deviceMapper.map(flowResult, CrontoPushDeviceChoices.class, AuthenticationCrontoPushDeviceData.class,
                CrontoPushDeviceChoice::getId);
    }


    @Operation(
            summary = "Select push device",
            tags = {"Cronto"},
            description = """
                    Selects one of the active push devices to which the push notification will be sent.
                    <div class="iam-resource-return">Whether the device selection was successful. Gives information about the next authentication step required.</div>"""
    )
    @ApiResponses(value = {
            @ApiResponse(
                    responseCode = "200",
                    description = "Push device successfully selected, notification sent.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
                            @Content(mediaType = "application/json", schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class))
                    }
            ),
            @ApiResponse(
                    responseCode = "400",
                    description = """
                    <div class="iam-error-code"><table>
                    <tr>
                    <td>CRONTO_DEVICE_CHOICE_FAILED</td>
                    <td>Invalid ID selected. Retry with valid ID.</td>
                    </tr>
                    </table>
                    </div>
                    <br>Possible next step: <tt>CRONTO_DEVICE_CHOICE_REQUIRED</tt> (as documented <a href="#nextAuthStepCodes">here</a>).
                    """,
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }
            ),
            @ApiResponse(
                    responseCode = "403",
                    description = """
                    <div class="iam-error-code"><table>
                    <tr>
                    <td>CRONTO_DEVICE_CHOICE_FAILED</td>
                    <td>Invalid ID selected.</td>
                    </tr>
                    </table>
                    </div>
                    <br>The current authentication flow has been aborted.
                    <br>Possible next step: none.
                    """,
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }
            )}
    )
    @POST
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Path("/push-devices/{id}/select")
    public Response selectPushDevice(
            @Parameter(description = "The ID of the selected push device.") @PathParam("id") @Size(min = 1, max = 50)
                    String id) {
        // The id is passed on as sent. The flow decides whether it names an active device and
        // answers with CRONTO_DEVICE_CHOICE_FAILED, either as 400 (retry allowed) or 403 (flow
        // aborted).
        FlowResult flowResult = crontoAuthentication.get().selectPushDevice(id);

        // A successful choice maps to 200, and the flow result carries the next step. Per the
        // documented responses, the push notification has been sent by then, so the client usually
        // goes on to poll /otp/poll.
        return mapper.toResponse(flowResult);
    }


    /**
     * With offline selected, no push is sent and online validation is ruled out. The challenge can
     * then only be answered by manual entry through /otp/check.
     */
    @Operation(
            summary = "Select offline auth",
            tags = {"Cronto"},
            description = """
                    Selects offline authentication. No push notification is sent to a device and no subsequent online validation
                    of the response will be possible.
                    <div class="iam-resource-return">Whether the selection of offline authentication was successful. Gives information about the next authentication step required.</div>"""
    )
    @ApiResponses(value = {
            @ApiResponse(
                    responseCode = "200",
                    description = "Successfully selected an offline device.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
                            @Content(mediaType = "application/json", schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class))
                    }
            ),
            @ApiResponse(
                    responseCode = "403",
                    description = "Offline selection failed. The current authentication flow has been aborted.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }
            )}
    )
    @POST
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Path("/offline/")
    public Response selectOfflineAuthentication() {
        // Takes no input, so there is no validation step and no user error that could be retried.
        // The only documented failure is a 403 that aborts the flow. After a successful choice,
        // the client should expect the OTP step with online validation off.
        FlowResult flowResult = crontoAuthentication.get().selectOfflineAuthentication();

        // This goes through the same mapping path as the device choice above. The two selection
        // endpoints therefore return the same body shape and differ only in which flow operation
        // produced the result.
        return mapper.toResponse(flowResult);
    }
}
