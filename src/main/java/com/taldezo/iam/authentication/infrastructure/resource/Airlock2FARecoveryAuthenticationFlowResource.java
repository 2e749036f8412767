/*
 * Exposes two POST endpoints under /airlock-2fa/recovery: one starts recovering one or more
 * Airlock 2FA devices with Trusted Session Binding, and one polls the recovery status. Both
 * handlers get an Airlock2FARecovery service from an injected Provider at request time, call one
 * method on it and turn the returned FlowResult into an HTTP Response with FlowResultMapper. Per
 * the descriptions, clients call /start first with the device identifiers and then poll
 * /status/poll until nextAuthStep is gone.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.authentication.infrastructure.transfer.request.Airlock2FARecoveryFlowBindingRequest;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.auth.api.infrastructure.generated.transfer.response.AuthenticationFlowResultDataResourceDocument;
import com.taldezo.iam.flow.shared.application.service.airlock2fa.Airlock2FARecovery;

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
 * Base path; the two handlers map to POST /airlock-2fa/recovery/start and POST
 * /airlock-2fa/recovery/status/poll.
 */
@Path("/airlock-2fa/recovery")
public class Airlock2FARecoveryAuthenticationFlowResource {

    /**
     * Held as a Provider so get() in each handler resolves the recovery service from the injector
     * per call instead of once at construction.
     */
    private final Provider<Airlock2FARecovery> airlock2faRecovery;

    /**
     * Shared by both handlers to render the service's FlowResult as the flow result document or an
     * error response.
     */
    private final FlowResultMapper mapper;

    /**
     * Only stores the collaborators; nothing is resolved or called until a request comes in.
     */
    @Inject
    public Airlock2FARecoveryAuthenticationFlowResource(Provider<Airlock2FARecovery> airlock2faRecovery,
                                                        FlowResultMapper mapper) {
        this.airlock2faRecovery = airlock2faRecovery;
        this.mapper = mapper;
    }

    @Operation(tags = "Airlock 2FA", summary = "Start recovery",
            description = """
                          Starts the recovery of one or multiple Airlock 2FA devices with Trusted Session Binding.
                          One installation of an Airlock 2FA App can be enrolled for different users.
                          Each of these enrollments represents one (virtual) Airlock 2FA Device.
                          All the devices on one Airlock 2FA App installation have to be recovered at the same time.
                          If multiple of these devices require Trusted Session Binding, all of their identifiers have to
                          be provided to this endpoint.
                          <div class="iam-resource-return">The Trusted Session Binding token (as part of the additional attributes, as documented <a href="#additionalAuthAttributes">here</a>).</div>""")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = """
                    Further steps required.
                    <br>Next step: <tt>AIRLOCK_2FA_RECOVERY_REQUIRED</tt> (as documented <a href="#nextAuthStepCodes">here</a>).
                    """,
                    content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
                            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class))}),
            @ApiResponse(responseCode = "403",
                    description = """
                            <div class="iam-error-code"><table>
                            <tr>
                            <td>AIRLOCK_2FA_RECOVERY_DEVICES_INVALID</td>
                            <td>The provided devices are invalid. Exactly one of the provided identifiers has to correspond to a device of the current user.</td>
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
    public Response startRecovery(@NotNull @Valid @Parameter(description = "Contains the identifiers of the devices to be recovered.") Airlock2FARecoveryFlowBindingRequest request) {
        // Each string identifier in the validated request is wrapped through the
        // Airlock2FADeviceId factory, keeping order and count (three ids in, three ids out), and
        // Stream.toList() passes the service an unmodifiable list; per the 403 description,
        // exactly one of these ids must belong to the current user.
        FlowResult flowResult = airlock2faRecovery.get().startRecovery(request.getDeviceIds().stream().map(Airlock2FADeviceId::airlock2FADeviceId).toList());
        return mapper.toResponse(flowResult);
    }

    @Operation(tags = "Airlock 2FA", summary = "Poll recovery",
            description = """
                          Polls the Airlock 2FA recovery status.
                          <div class="iam-resource-return">The status of the Airlock 2FA recovery.
                           If the attribute <tt>nextAuthStep</tt> is present in the response, further steps are required to successfully authenticate.
                           If the attribute is missing, the user is successfully authenticated.</div>""")
    @ApiResponse(responseCode = "200", description = """
            Step completed or further steps required, such as further polling.
            <br>Possible next step: <tt>AIRLOCK_2FA_RECOVERY_REQUIRED</tt> (as documented <a href="#nextAuthStepCodes">here</a>).
            """,
            content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
                    @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class))})
    @POST
    @Path("/status/poll")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response pollRecoveryStatus() {
        // Unlike the activation poll, this endpoint takes no queryOnly flag and no body, so each
        // call polls the recovery started by /start.
        FlowResult flowResult = airlock2faRecovery.get().pollRecoveryResult();
        return mapper.toResponse(flowResult);
    }
}
