/*
 * Lets a public self-service client confirm a message received in an earlier step by posting to
 * the acknowledge path with no body. The call resolves the current Flow from its provider and asks
 * it to run acknowledge for the AcknowledgeMessageStep type. It then turns the FlowResult into the
 * HTTP response through the injected mapper.
 */
package com.taldezo.iam.publicselfservice.infrastructure.resource;

import com.taldezo.iam.flow.api.domain.model.flow.Flow;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.shared.domain.model.step.acknowledgemessage.AcknowledgeMessageStep;
import com.taldezo.iam.publicselfservice.api.infrastructure.generated.transfer.response.PublicSelfServiceFlowResultDataResourceDocument;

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
public class PublicSelfServiceAcknowledgeMessageFlowResource {

	/**
	 * Held as a provider, so the Flow is looked up on each request. The mapper below, by contrast,
	 * is injected directly and shared by every call to this resource instance.
	 */
	private final Provider<Flow> flow;
	private final FlowResultMapper mapper;


	@Inject
	public PublicSelfServiceAcknowledgeMessageFlowResource(final Provider<Flow> flow,
			final FlowResultMapper mapper) {
		this.flow = flow;
		this.mapper = mapper;
	}

	@POST
	@Path("/acknowledge")
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
	@ApiResponse(responseCode = "200", description = "Message successfully acknowledged or further steps required (as documented <a href=\"#nextPublicSelfServiceStepCodes\">here</a>).",
			content = {
					@Content(mediaType = "application/vnd.api+json",
							schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class)),
					@Content(mediaType = "application/json",
							schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class))
			})
	@Operation(tags = "Message Acknowledgement",
			summary = "Acknowledge message",
			description = "Acknowledges a previously received message.\n" +
					"The message can be a pre-configured message ID or server-generated message, depending on the step configuration.\n" +
					"It has been received as an additional in a previous step response (as documented <a href=\"#additionalPublicSelfServiceAttributes\">here</a>).\n" +
					"<div class=\"iam-resource-return\">If the attribute <tt>nextStep</tt> is present in the response,\n further steps are required to successfully continue with the flow. If the attribute is missing, the self-service flow\n is successfully terminated.</div>")
	public Response acknowledgeMessageId() {
		// Passes both the action and the step type it applies to. No request data goes in, so what
		// gets acknowledged depends only on the flow's current state.
		FlowResult result = flow.get().execute(AcknowledgeMessageStep::acknowledge, AcknowledgeMessageStep.class);
		// No data type is given to the mapper, so the response body holds only the flow result,
		// with the status chosen by the mapper from that result.
		return mapper.toResponse(result);
	}


}
