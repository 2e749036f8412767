/*
 * Offers a POST /transaction-approval/message/acknowledge endpoint, with no request body, that
 * lets the user confirm a message received in an earlier step response. The method obtains the
 * current Flow from its Provider and has the flow execute the acknowledge operation of its
 * AcknowledgeMessageStep. It then converts the resulting FlowResult into the HTTP response with
 * FlowResultMapper.
 */
package com.taldezo.iam.transactionapproval.infrastructure.resource.message;

import com.taldezo.iam.flow.api.domain.model.flow.Flow;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.shared.domain.model.step.acknowledgemessage.AcknowledgeMessageStep;
import com.taldezo.iam.transactionapproval.api.infrastructure.generated.transfer.response.TransactionApprovalFlowResultDataResourceDocument;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/**
 * REST-resource to acknowledge messages as known to the user
 */
@Path("/transaction-approval/message")
public class TransactionApprovalMessageAcknowledgeFlowResource {
    /**
     * Held as a Provider so that the Flow is looked up per request inside acknowledgeMessageId
     * rather than fixed at construction.
     */
    private final Provider<Flow> flow;
    /**
     * Shared mapper that decides status code and body from a FlowResult.
     */
    private final FlowResultMapper mapper;

    /**
     * Constructs a new {@code TransactionApprovalMessageAcknowledgeFlowResource}.
     * @param flow The transaction approval flow
     * @param mapper The response mapper
     */
    @Inject
    public TransactionApprovalMessageAcknowledgeFlowResource(final Provider<Flow> flow, final FlowResultMapper mapper) {
        this.flow = flow;
        this.mapper = mapper;
    }


    /**
     * Acknowledges a previously received message
     * @return {@link Response} returns the flow result for an HTTP request
     */
    @ApiResponse(responseCode = "200",
            description = "Message successfully acknowledged or further steps required (as documented <a href=\"#nextApprovalStepCodes\">here</a>).",
            content = {
                    @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = TransactionApprovalFlowResultDataResourceDocument.class)),
                    @Content(mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(implementation = TransactionApprovalFlowResultDataResourceDocument.class))
            })
    @POST
    @Path("/acknowledge")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Operation(summary = "Acknowledge message", tags = {"Message Acknowledgement"},
            description = """
                    Acknowledges a previously received message.
                    The message can be a pre-configured message ID or server-generated message, depending on the step configuration.
                    It has been received as an additional in a previous step response (as documented <a href="#additionalTransactionApprovalAttributes">here</a>).
                    <div class="iam-resource-return">If the attribute <tt>nextStep</tt> is present in the response,
                     further steps are required to successfully continue with the flow. If the attribute is missing,
                     the transaction approval flow is successfully terminated.</div>""")
    public Response acknowledgeMessageId() {
        Flow taFlow = flow.get();
        // The flow is given both the acknowledge method reference and the step class. The request
        // itself carries no message id or content, so whatever is being acknowledged has to be
        // known to the flow's step already.
        FlowResult result = taFlow.execute(AcknowledgeMessageStep::acknowledge, AcknowledgeMessageStep.class);
        // The mapper's Response is returned unchanged, so success, further steps and errors are
        // all shaped there.
        return mapper.toResponse(result);
    }
}
