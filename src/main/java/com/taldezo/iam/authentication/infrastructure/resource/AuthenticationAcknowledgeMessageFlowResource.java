/*
 * Provides one POST endpoint, "/message/acknowledge", which confirms a message that a previous
 * flow step returned to the client. There is no request body. The current Flow is asked to run
 * AcknowledgeMessageStep::acknowledge for the step class AcknowledgeMessageStep, and the
 * FlowResult it returns is mapped straight into the HTTP response.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import com.taldezo.iam.flow.api.domain.model.flow.Flow;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.auth.api.infrastructure.generated.transfer.response.AuthenticationFlowResultDataResourceDocument;
import com.taldezo.iam.flow.shared.domain.model.step.acknowledgemessage.AcknowledgeMessageStep;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

@Path("/message")
public class AuthenticationAcknowledgeMessageFlowResource {

    /**
     * Injected directly rather than through a Provider, so one mapper instance is used for the
     * whole lifetime of this resource.
     */
    private final FlowResultMapper mapper;
    /**
     * The flow is obtained through a Provider and looked up on every acknowledge call.
     */
    private final Provider<Flow> flow;

    @Inject
    public AuthenticationAcknowledgeMessageFlowResource(
            Provider<Flow> flow, FlowResultMapper mapper) {
        this.flow = flow;
        this.mapper = mapper;
    }

    @ApiResponse(
            responseCode = "200",
            description =
                    "Authentication successful or further steps required (as documented"
                            + " <a href=\"#nextAuthStepCodes\">here</a>).",
            content = {
                @Content(
                        mediaType = "application/vnd.api+json",
                        schema =
                                @Schema(
                                        implementation =
                                                AuthenticationFlowResultDataResourceDocument
                                                        .class)),
                @Content(
                        mediaType = "application/json",
                        schema =
                                @Schema(
                                        implementation =
                                                AuthenticationFlowResultDataResourceDocument
                                                        .class))
            })
    @Operation(
            description =
                    """
Acknowledges a previously received message.
The message can be a pre-configured message ID or server-generated message, depending on the step configuration.
It has been received as an additional in a previous step response (as documented <a href="#additionalAuthAttributes">here</a>).
<div class="iam-resource-return">If the attribute <tt>nextAuthStep</tt> is present in the response,
 further steps are required to successfully authenticate. If the attribute is missing, the user is
 successfully authenticated.</div>""",
            tags = {"Message Acknowledgement"},
            summary = "Acknowledge message")
    @POST
    @Path("/acknowledge")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response acknowledgeMessageId() {
        // The step class is passed along with the method reference so that Flow.execute can apply
        // acknowledge to an AcknowledgeMessageStep. What happens when the flow is not currently at
        // such a step is decided by Flow.execute, not here.
        FlowResult result =
                flow.get()
                        .execute(
                                AcknowledgeMessageStep::acknowledge, AcknowledgeMessageStep.class);

        // The mapper decides from the FlowResult whether the response carries a next step or
        // reports completion.
        return mapper.toResponse(result);
    }
}
