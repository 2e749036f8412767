/*
 * Exposes a Cronto push-activation step of an authentication flow as four POST endpoints under one
 * base path. Each handler resolves a CrontoPushActivation from its provider, calls one operation
 * on it, and passes the returned FlowResult to the shared FlowResultMapper, which builds the
 * JAX-RS Response. The resource keeps no request state of its own beyond these two injected
 * collaborators, so flow progress lives behind the activation object. The continue endpoint is
 * meant to be polled until activation completes, while skip and never let the flow proceed without
 * push.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import com.taldezo.iam.authentication.infrastructure.generated.transfer.response.CrontoPushActivationChallengeDataResourceDocument;
import com.taldezo.iam.authentication.infrastructure.transfer.response.CrontoPushActivationChallengeData;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.auth.api.infrastructure.generated.transfer.response.AuthenticationFlowResultDataResourceDocument;
import com.taldezo.iam.flow.shared.domain.model.cronto.CrontoPushActivation;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

/**
 * Base path shared by every handler below, which add their own sub-paths such as /skip or
 * /challenge/retrieve.
 */
@Path("/cronto/push-devices/activation")
public class CrontoPushActivationAuthenticationFlowResource {

    /**
     * Held as a Provider rather than the instance itself, so get() is called inside each request
     * and returns whatever instance the container's binding and scope supply at that moment, not
     * one fixed when this resource was built.
     */
    private final Provider<CrontoPushActivation> crontoActivation;
    /**
     * Single mapper used by all four handlers, so every endpoint turns a FlowResult into an HTTP
     * response the same way.
     */
    private final FlowResultMapper mapper;

    /**
     * Constructor injection makes both collaborators final and required, since no handler can work
     * without either.
     */
    @Inject
    public CrontoPushActivationAuthenticationFlowResource(Provider<CrontoPushActivation> crontoActivation,
                                                          FlowResultMapper mapper) {
        this.crontoActivation = crontoActivation;
        this.mapper = mapper;
    }

    /**
     * The Produces list here and on the other handlers gives application/json a quality-of-source
     * of 0.9, so when a client accepts both media types equally, JAX-RS content negotiation picks
     * application/vnd.api+json.
     */
    @Operation(
            summary = "Get cryptogram",
            tags = {"Cronto"},
            description = """
                    > [!caution]
                    > This endpoint is deprecated. The challenge information is returned as
                    <a href="#additionalAuthAttributes">additional attribute</a> with the <tt>CRONTO_PUSH_ACTIVATION_POSSIBLE</tt> next step code.
                    <p>Retrieves the Cronto push activation cryptogram.</p>
                    <p>The retrieved Cronto activation challenge can be used to activate push notifications
                    in the CrontoSign Swiss app.</p>
                    <div class="iam-resource-return">The Cronto push activation challenge.</div>"""
    )
    @ApiResponse(
            responseCode = "200",
            description = """
                    Cronto push activation challenge created.
                    <br>Next step: <tt>CRONTO_PUSH_ACTIVATION_POSSIBLE</tt> (as documented <a href="#nextAuthStepCodes">here</a>).
                    """,
            content = {
                    @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = CrontoPushActivationChallengeDataResourceDocument.class)),
                    @Content(mediaType = "application/json", schema = @Schema(implementation = CrontoPushActivationChallengeDataResourceDocument.class))
            }
    )
    @Deprecated
    @POST
    @Path("/challenge/retrieve")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response retrievePushActivationChallenge() {
        // The challenge is fetched through a fresh get() on each call, so consecutive requests do
        // not share a cached activation object held by this resource.
        FlowResult flowResult = crontoActivation.get().retrievePushActivationChallenge();
        // Unlike the other handlers, this passes a data class to the mapper, so the response body
        // is shaped as CrontoPushActivationChallengeData instead of a plain flow result.
        return mapper.toResponseWithData(flowResult, CrontoPushActivationChallengeData.class);
    }


    /**
     * Documented as unable to fail, yet the handler still maps whatever FlowResult skip() returns,
     * so any non-success result it produced would reach the client unchanged.
     */
    @Operation(
            summary = "Skip activation",
            tags = {"Cronto"},
            description = """
                    Skips the Cronto push activation.
                    The flow continues without push activation. After a configurable number of logins with this
                    device, the push activation will be offered again.
                    <div class="iam-resource-return">A success result (skipping cannot fail).</div>"""
    )
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @ApiResponse(
            responseCode = "200",
            description = "Push activation skipped and authentication flow completed if no further steps required.",
            content = {
                    @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
                    @Content(mediaType = "application/json", schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class))
            }
    )
    @POST
    @Path("/skip")
    public Response skip() {
        // The skip outcome is mapped directly; the next step, or completion of the flow, comes
        // entirely from the returned FlowResult.
        return mapper.toResponse(crontoActivation.get().skip());
    }


    /**
     * Differs from skip only in which operation is invoked; per its description, the choice is
     * stored on the device so the offer is not repeated.
     */
    @Operation(
            summary = "Never activate push",
            tags = {"Cronto"},
            description = """
                    Never activate push on this device.
                    The flow continues without push activation. The device is marked as not being push-enabled and
                    the user will never be asked again to activate push on this device.
                    <div class="iam-resource-return">A success result (selecting "never" cannot fail).</div>"""
    )
    @ApiResponse(
            responseCode = "200",
            description = "Push activation skipped and push disabled on device. If no further steps are required, the authentication flow has completed.",
            content = {
                    @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
                    @Content(mediaType = "application/json", schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class))
            }
    )
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @POST
    @Path("/never")
    public Response never() {
        // Same pattern as skip(): one call on the provided activation object, then plain mapping
        // of its result.
        return mapper.toResponse(crontoActivation.get().never());
    }


    /**
     * Polling endpoint: a client calls it repeatedly, and while activation is pending the result
     * carries the CRONTO_PUSH_ACTIVATION_POSSIBLE step, so each call must be safe to repeat.
     */
    @Operation(
            summary = "Continue activation",
            tags = {"Cronto"},
            description = """
                    Continues after Cronto push activation.
                    Verifies that push activation was successful. This endpoint has "polling" semantic, as long as push activation
                    is still pending, <tt>CRONTO_PUSH_ACTIVATION_POSSIBLE</tt> is returned. Once push activation is complete, the
                    flow is continued.
                    <div class="iam-resource-return">A success result if the device successfully activated push.</div>"""
    )
    @ApiResponse(
            responseCode = "200",
            description = """
                    Push not yet activated (retry later), authentication successful or further steps required.
                    <br>Possible next steps: <tt>CRONTO_PUSH_ACTIVATION_POSSIBLE</tt> (as documented <a href="#nextAuthStepCodes">here</a>).
                    """,
            content = {
                    @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
                    @Content(mediaType = "application/json", schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class))
            }
    )
    @POST
    @Path("/continue")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response checkCompleted(
            @Parameter(
                    description = "Whether the final result should be returned (optional, default <tt>false</tt>). " +
                            "See <a href=\"#pollingEndpoints\">polling endpoints</a> for details.")
            @QueryParam("queryOnly") boolean queryOnly) {
        // Because queryOnly is a primitive boolean, JAX-RS binds a missing query parameter to
        // false, so a plain POST to /continue behaves as queryOnly=false; only ?queryOnly=true
        // passes true to checkCompleted.
        return mapper.toResponse(crontoActivation.get().checkCompleted(queryOnly));
    }
}
