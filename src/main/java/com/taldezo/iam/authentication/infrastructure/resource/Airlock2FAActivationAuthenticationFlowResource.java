/*
 * Exposes POST endpoints under /airlock-2fa/activation that drive the Airlock 2FA device
 * activation and device-edit steps of an authentication flow. Each handler takes an
 * Airlock2FAActivation or Airlock2FADeviceEdit service from its injected Provider, calls one
 * service method and converts the returned result into an HTTP Response. The display-name edit
 * goes through ValidationResultMapper; every other handler uses FlowResultMapper. Per the OpenAPI
 * descriptions, clients call /start for a binding token and then poll /status/poll, and during
 * device edit they post /device-edit/data and then /device-edit/continue to apply the accepted
 * changes. The resource's fields are final and set only in the constructor, so it keeps no
 * per-request state of its own.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import com.taldezo.iam.authentication.infrastructure.generated.transfer.response.Airlock2FADeviceEditAuthResponseAttributesDataResourceDocument;
import com.taldezo.iam.authentication.infrastructure.generated.transfer.response.AuthenticationAirlock2FAActivationChallengeDataResourceDocument;
import com.taldezo.iam.authentication.infrastructure.transfer.request.Airlock2FAFlowBindingTokenRequest;
import com.taldezo.iam.authentication.infrastructure.transfer.request.AuthenticationAirlock2FADeviceEditRequest;
import com.taldezo.iam.authentication.infrastructure.transfer.response.Airlock2FADeviceEditAuthResponseAttributesData;
import com.taldezo.iam.authentication.infrastructure.transfer.response.AuthenticationAirlock2FAActivationChallengeData;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationCode;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.auth.api.infrastructure.generated.transfer.response.AuthenticationFlowResultDataResourceDocument;
import com.taldezo.iam.flow.infrastructure.mapper.ValidationResultMapper;
import com.taldezo.iam.flow.shared.application.service.airlock2fa.Airlock2FAActivation;
import com.taldezo.iam.flow.shared.application.service.airlock2fa.Airlock2FADeviceEdit;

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
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

@Path("/airlock-2fa/activation")
public class Airlock2FAActivationAuthenticationFlowResource {

    /**
     * The service is held as a Provider and get() is called inside each handler, so the instance
     * is resolved from the injector at request time rather than fixed when this resource is built.
     */
    private final Provider<Airlock2FAActivation> airlock2faActivation;
    /**
     * Supplies the device-edit service used by the two display-name endpoints and the continue
     * endpoint, again resolved per call through get().
     */
    private final Provider<Airlock2FADeviceEdit> deviceEdit;

    /**
     * Injected directly rather than through a Provider; every handler except editDevice uses it to
     * turn a FlowResult into the HTTP response.
     */
    private final FlowResultMapper mapper;
    /**
     * Used only by editDevice, whose result is rendered as a validation response rather than a
     * plain flow response.
     */
    private final Provider<ValidationResultMapper> stepErrorResultMapper;

    /**
     * Constructor injection only stores the four collaborators; no service is resolved here, so
     * nothing is looked up until a request arrives.
     */
    @Inject
    public Airlock2FAActivationAuthenticationFlowResource(Provider<Airlock2FAActivation> airlock2faActivation,
                                                          Provider<Airlock2FADeviceEdit> deviceEdit,
                                                          FlowResultMapper mapper,
                                                          Provider<ValidationResultMapper> stepErrorResultMapper) {
        this.airlock2faActivation = airlock2faActivation;
        this.deviceEdit = deviceEdit;
        this.mapper = mapper;
        this.stepErrorResultMapper = stepErrorResultMapper;
    }

    /**
     * Marked deprecated in Java and in the OpenAPI text, but it still works: the same challenge is
     * now also delivered as an additional attribute of the activation-required next step.
     */
    @Deprecated
    @Operation(tags = "Airlock 2FA", summary = "Get activation challenge",
            description = """
                          > [!caution]
                          > This endpoint is deprecated. The activation challenge is returned as <a href="#additionalAuthAttributes">additional attribute</a> with the
                          <tt>AIRLOCK_2FA_DEVICE_ACTIVATION_REQUIRED</tt> and <tt><s>AIRLOCK_2FA_DEVICE_ACTIVATION_POLLING_REQUIRED</s></tt> next step codes.
                          <p>Retrieves the Airlock 2FA activation challenge.</p>
                          <div class="iam-resource-return">The activation challenge.</div>""")
    @ApiResponse(responseCode = "200", description = """
            Further steps required.
            <br>Next step: <tt>AIRLOCK_2FA_DEVICE_ACTIVATION_POLLING_REQUIRED</tt> (as documented <a href="#nextAuthStepCodes">here</a>).
            """,
            content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = AuthenticationAirlock2FAActivationChallengeDataResourceDocument.class)),
                    @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = AuthenticationAirlock2FAActivationChallengeDataResourceDocument.class))})
    @POST
    @Path("/challenge/retrieve")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response retrieveActivationChallenge() {
        // No request body is read; the service returns a flow result that carries the activation
        // challenge for the current flow.
        var flowResult = airlock2faActivation.get().retrieveActivationChallenge();

        // The data class passed here matches the AuthenticationAirlock2FAActivationChallengeData
        // schema documented in the 200 response, so the mapper renders the result's data as that
        // transfer type and not as a bare flow result.
        return mapper.toResponseWithData(flowResult, AuthenticationAirlock2FAActivationChallengeData.class);
    }

    /**
     * Polling endpoint: clients call it repeatedly until nextAuthStep disappears (authenticated)
     * or a 403 reports the activation as expired.
     */
    @Operation(tags = "Airlock 2FA", summary = "Poll activation status",
            description = """
                    Polls the Airlock 2FA activation status.
                    <div class="iam-resource-return">The status of the Airlock 2FA activation.
                     If the attribute <tt>nextAuthStep</tt> is present in the response, further steps are required to successfully authenticate.
                     If the attribute is missing, the user is successfully authenticated.
                     </div>""")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",
                    description = """
                            Step completed or further steps required, such as further polling.
                            <br>Possible next step: <tt><s>AIRLOCK_2FA_DEVICE_ACTIVATION_POLLING_REQUIRED</s></tt> (will be removed with 9.0,
                            clients should be prepared to expect <tt>AIRLOCK_2FA_DEVICE_ACTIVATION_REQUIRED</tt> instead,
                            as documented <a href="#nextAuthStepCodes">here</a>).
                            """,
                    content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
                            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class))}),
            @ApiResponse(responseCode = "403",
                    description = """
                            <div class="iam-error-code"><table>
                            <tr>
                            <td>AIRLOCK_2FA_DEVICE_ACTIVATION_FAILED</td>
                            <td>The activation is expired.</td>
                            </tr>
                            </table>
                            </div>
                            <br>The current authentication flow has been aborted.
                            <br>Possible next step: none.
                            <br>Next step: <tt>AIRLOCK_2FA_DEVICE_ACTIVATION_REQUIRED</tt>.
                            """,
                    content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})})
    @POST
    @Path("/status/poll")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response pollActivationStatus(@Parameter(description = "Whether the final result should be returned (optional, default <tt>false</tt>). See <a href=\"#pollingEndpoints\">polling endpoints</a> for details.") @QueryParam("queryOnly") boolean queryOnly) {
        // queryOnly is a primitive boolean query parameter with no @DefaultValue, so JAX-RS binds
        // false when it is absent; a request to /status/poll with no query string therefore calls
        // pollActivationResult(false).
        var flowResult = airlock2faActivation.get().pollActivationResult(queryOnly);

        // No data class is given, so the response body is the generic flow result document; the
        // 403 for an expired activation documented above is produced from the returned result by
        // the mapper.
        return mapper.toResponse(flowResult);
    }

    /**
     * Deprecated like the challenge endpoint; the current display name is also sent as an
     * additional attribute with the device-edit-possible next step, but this route still answers.
     */
    @Deprecated
    @Operation(tags = "Airlock 2FA", summary = "Get attributes",
            description = """
                          > [!caution]
                          > This endpoint is deprecated. The current display name is returned as <a href="#additionalAuthAttributes">additional attribute</a> with the <tt>AIRLOCK_2FA_DEVICE_EDIT_POSSIBLE</tt> next step code.
                          <p>Retrieves editable attributes of the activated Airlock 2FA device.</p>
                          <div class="iam-resource-return">information about the activated Airlock 2FA device.</div>""")
    @ApiResponse(responseCode = "200", description = "The information has successfully been returned.",
            content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = Airlock2FADeviceEditAuthResponseAttributesDataResourceDocument.class)),
                    @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = Airlock2FADeviceEditAuthResponseAttributesDataResourceDocument.class))})
    @POST
    @Path("/device-edit/data/retrieve")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response retrieveCurrentDisplayName() {
        // Reads the current display name without changing any flow data.
        var result = deviceEdit.get().retrieveCurrentDisplayName();
        // Rendered with the device-edit attributes transfer class, matching the
        // Airlock2FADeviceEditAuthResponseAttributesData schema in the 200 response.
        return mapper.toResponseWithData(result, Airlock2FADeviceEditAuthResponseAttributesData.class);
    }

    @Operation(tags = "Airlock 2FA", summary = "Edit attributes",
            description = """
                          Edit attributes of the activated Airlock 2FA device.
                          <p>This endpoint updates only attributes sent with the request. Omitted attributes remain unchanged.</p>
                          <div class="iam-resource-return">Whether the changed device attributes were accepted. If a request contains both valid and invalid attributes, only the valid attributes will be processed.
                           This endpoint returns a <tt>nextAuthStep</tt> with value <tt>AIRLOCK_2FA_DEVICE_EDIT_POSSIBLE</tt>.
                           A follow-up call to the <tt>continue</tt> endpoint will advance the flow and apply the valid changes.
                           <p>
                           On error, this endpoint returns a detailed list of validation failures.
                           </p></div>""")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Device attributes successfully set. The <tt>nextAuthStep</tt> informs about the step's data validity.",
                    content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
                            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class))}),
            @ApiResponse(responseCode = "400", description = """
                            <div class="iam-error-code"><table>
                            <tr>
                            <td>VALIDATION_FAILED</td>
                            <td>The supplied attributes could not be validated successfully. See <a href="#validationFailures">validation failures</a> for detail codes.</td>
                            </tr>
                            </table>
                            </div>
                            <br>Possible next step: <tt>AIRLOCK_2FA_DEVICE_EDIT_POSSIBLE</tt> (as documented <a href="#nextAuthStepCodes">here</a>).
                            """,
                    content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
            @ApiResponse(responseCode = "403", description = "The current flow has been aborted.",
                    content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})})
    @POST
    @Path("/device-edit/data")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response editDevice(@NotNull @Valid @Parameter(description = "Contains the device attributes to be edited. Currently, only the device display name can be changed.")
                               AuthenticationAirlock2FADeviceEditRequest request) {
        // @NotNull and @Valid make Bean Validation reject a missing or invalid body before this
        // line runs; only the display name is read from the request, which fits the description
        // that the name is the only editable attribute.
        var result = deviceEdit.get().changeDisplayName(request.getDisplayName());
        // Uses the validation mapper, not FlowResultMapper, so failed attribute checks come back
        // as the documented 400 VALIDATION_FAILED with a list of failures, while accepted input
        // yields a 200 with nextAuthStep AIRLOCK_2FA_DEVICE_EDIT_POSSIBLE.
        return stepErrorResultMapper.get().toValidationResponse(result);
    }

    @Operation(tags = "Airlock 2FA", summary = "Validate and continue",
            description = """
                    Validate all data on the current Airlock 2FA device edit step and continue to the next step if possible.
                    <div class="iam-resource-return">If the attribute <tt>nextAuthStep</tt> is present in the response, further steps are required
                     to successfully authenticate. If the attribute is missing, the user has successfully completed the flow.
                     <p>
                     On error, this endpoint returns a detailed list of validation failures.
                     </p></div>""")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "All data successfully received and flow completed if no further steps required.",
                    content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
                            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class))}),
            @ApiResponse(responseCode = "400",
                    description = """
                            <div class="iam-error-code"><table>
                            <tr>
                            <td>VALIDATION_FAILED</td>
                            <td>The supplied attributes could not be validated successfully. See <a href="#validationFailures">validation failures</a> for detail codes.</td>
                            </tr>
                            </table>
                            </div>
                            <br>Possible next step: <tt>AIRLOCK_2FA_DEVICE_EDIT_POSSIBLE</tt> (as documented <a href="#nextAuthStepCodes">here</a>).
                            """,
                    content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
            @ApiResponse(responseCode = "403",
                    description = "The current flow has been aborted.",
                    content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})})
    @POST
    @Path("/device-edit/continue")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response validateAndContinue() {
        // Takes no body; it works on whatever data earlier /device-edit/data calls stored in the
        // flow, and per the description this is the call that applies the valid changes.
        var result = deviceEdit.get().validateAndContinue();
        // Mapped as a plain flow result: a missing nextAuthStep means the flow has completed, and
        // the 400 and 403 outcomes are documented above.
        return mapper.toResponse(result);
    }

    /**
     * Entry point of activation with Trusted Session Binding; the returned token is what later
     * /status/poll calls depend on, according to the next step documented below.
     */
    @Operation(tags = "Airlock 2FA", summary = "Start activation",
            description = """
                          Starts a device activation with Trusted Session Binding.
                          <div class="iam-resource-return">The Trusted Session Binding token.</div>""")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = """
                    Further steps required.
                    <br>Next step: <tt>AIRLOCK_2FA_DEVICE_ACTIVATION_REQUIRED</tt>.
                    """,
                    content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
                            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class))}),
            @ApiResponse(responseCode = "403",
                    description = """
                            <div class="iam-error-code"><table>
                            <tr>
                            <td>AIRLOCK_2FA_DEVICE_ACTIVATION_FAILED</td>
                            <td>The activation code corresponds to a valid activation of the user but it is expired or has already been used previously to activate a device.</td>
                            </tr>
                            <tr>
                            <td>AIRLOCK_2FA_DEVICE_ACTIVATION_CODE_INVALID</td>
                            <td>The provided activation code does not correspond to a valid activation of the user.</td>
                            </tr>
                            </table>
                            </div>
                            <br>The current authentication flow has been aborted.
                            <br>Possible next step: none.
                            """,
                    content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})})
    @POST
    @Path("/start")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response getBindingToken(@NotNull @Valid @Parameter(description = "Contains the activation code for which the flow binding token is retrieved.") Airlock2FAFlowBindingTokenRequest request) {
        // The raw activation code string from the validated request body is wrapped in the
        // Airlock2FAActivationCode value type through its static factory before it reaches the
        // service, so the service never handles the plain string.
        FlowResult flowResult = airlock2faActivation.get().getBindingToken(Airlock2FAActivationCode.airlock2FAActivationCode(request.getActivationCode()));
        // Both documented failures, an expired or already used code and a code unknown for the
        // user, come back inside the FlowResult and become the 403 response here; a success
        // carries next step AIRLOCK_2FA_DEVICE_ACTIVATION_REQUIRED.
        return mapper.toResponse(flowResult);
    }
}
