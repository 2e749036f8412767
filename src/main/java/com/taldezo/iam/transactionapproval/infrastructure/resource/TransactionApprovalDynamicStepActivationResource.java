/*
 * Provides REST endpoints under transaction-approval/dynamic-steps that list, activate and
 * deactivate steps of the current flow that can be switched on or off at runtime. Each endpoint
 * gets a DynamicStepActivation from its provider per request, calls it, and turns the FlowResult
 * it returns into a response. The listing builds a collection document from both the
 * FlowResultMapper and the Orika facade. Activation and deactivation pass their result straight to
 * FlowResultMapper.toResponse. All three endpoints produce JSON:API first and plain JSON with
 * qs=0.9, so a client that accepts both receives JSON:API.
 */
package com.taldezo.iam.transactionapproval.infrastructure.resource;

import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.StepId;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.domain.model.dynamicactivation.DynamicStepActivation;
import com.taldezo.iam.flow.domain.model.dynamicactivation.DynamicStepActivationCollection;
import com.taldezo.iam.flow.infrastructure.mapper.FlowResultToCollectionDocumentMapper;
import com.taldezo.iam.transactionapproval.api.infrastructure.generated.transfer.response.TransactionApprovalFlowResultDataResourceDocument;
import com.taldezo.iam.transactionapproval.infrastructure.generated.transfer.response.TransactionApprovalDynamicStepActivationDataCollectionDocument;
import com.taldezo.iam.transactionapproval.infrastructure.transfer.response.TransactionApprovalDynamicStepActivationData;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.validation.constraints.Size;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import ma.glasnost.orika.MapperFacade;

/**
 * Transaction approval specific resource for dynamic step activation.
 */
@Path("transaction-approval/dynamic-steps")
public final class TransactionApprovalDynamicStepActivationResource {

    /**
     * The service is resolved per request through this provider, not once at construction, so each
     * call works against the flow state of that request.
     */
    private final Provider<DynamicStepActivation> dynamicActivation;
    /**
     * Used alone to turn activation results into responses, and passed to the collection document
     * mapper for the listing.
     */
    private final FlowResultMapper mapper;
    /**
     * The Orika facade that the collection document mapper uses to convert each listed entry into
     * TransactionApprovalDynamicStepActivationData.
     */
    private final MapperFacade mapperFacade;

    /**
     * All three collaborators come from the injection container, and none of them is created here.
     */
    @Inject
    public TransactionApprovalDynamicStepActivationResource(
        Provider<DynamicStepActivation> dynamicActivation,
        FlowResultMapper mapper,
        MapperFacade mapperFacade
    ) {
        // The assignments only store the references. The activation service itself is looked up
        // later, each time an endpoint is called.
        this.dynamicActivation = dynamicActivation;
        this.mapper = mapper;
        this.mapperFacade = mapperFacade;
    }

    /**
     * Retrieves information about dynamic step activation.
     *
     * @return {@link Response}
     */
    @ApiResponse(
        responseCode = "200",
        description = "The information has been successfully returned.",
        content = {
            @Content(
                mediaType = "application/vnd.api+json",
                schema = @Schema(
                    implementation = TransactionApprovalDynamicStepActivationDataCollectionDocument.class
                )
            ),
            @Content(
                mediaType = MediaType.APPLICATION_JSON,
                schema = @Schema(
                    implementation = TransactionApprovalDynamicStepActivationDataCollectionDocument.class
                )
            ),
        }
    )
    @Operation(
        tags = "Flow Control",
        summary = "List dynamic steps",
        description = """
            Retrieves list of all steps that can be dynamically activated or deactivated on the current step.
            <div class="iam-resource-return">A list of dynamic steps with their activation information.</div>"""
    )
    @POST
    @Path("retrieve")
    @Produces({ "application/vnd.api+json", MediaType.APPLICATION_JSON + ";qs=0.9" })
    public Response retrieve() {
        // Asks the activation service for the activation information of the current step. The
        // returned FlowResult carries the collection that is rendered below.
        final FlowResult result = dynamicActivation.get().retrieveDynamicStepActivationInformation();
        // Renders the result as a collection document of
        // TransactionApprovalDynamicStepActivationData. The lambda gives each entry's ID from its
        // step ID. The mapping requires every element to be DynamicStepActivationInformation,
        // otherwise it throws ClassCastException.
        return FlowResultToCollectionDocumentMapper.flowResultDataToCollectionDocumentMapper(mapper, mapperFacade)
            .map(
                result,
                DynamicStepActivationCollection.class,
                TransactionApprovalDynamicStepActivationData.class,
                o -> o.getStepId().getStepId()
            );
    }

    /**
     * Activates the dynamic step.
     *
     * @return {@link Response}
     */
    @ApiResponses(
        {
            // Documents the success response for both media types. Errors are documented
            // separately below with codes INVALID_STEP_ID and STEP_ACTIVATION_NOT_ALLOWED, and in
            // both cases the next step stays the same as before the call.
            @ApiResponse(
                responseCode = "200",
                description = "Transaction approval successful or further steps required.",
                content = {
                    @Content(
                        mediaType = "application/vnd.api+json",
                        schema = @Schema(
                            implementation = TransactionApprovalFlowResultDataResourceDocument.class
                        )
                    ),
                    @Content(
                        mediaType = MediaType.APPLICATION_JSON,
                        schema = @Schema(
                            implementation = TransactionApprovalFlowResultDataResourceDocument.class
                        )
                    ),
                }
            ),
            @ApiResponse(
                responseCode = "400",
                description =
                """
                    <div class="iam-error-code"><table>
                    <tr>
                    <td>INVALID_STEP_ID</td>
                    <td>The selected step ID is not available.</td>
                    </tr>
                    <tr>
                    <td>STEP_ACTIVATION_NOT_ALLOWED</td>
                    <td>The selected step cannot be activated.</td>
                    </tr>
                    </table>
                    </div>
                    <br>Possible next step: always the same as before the activate call.
                    """,
                content = {
                    @Content(
                        mediaType = "application/vnd.api+json",
                        schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
                    ),
                    @Content(
                        mediaType = MediaType.APPLICATION_JSON,
                        schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
                    ),
                }
            ),
        }
    )
    @Operation(
        tags = "Flow Control",
        summary = "Activate step",
        description = """
            Activates a flow step.
            <div class="iam-resource-return">The required next step action or an error if the step ID is invalid or the step could not be activated.</div>"""
    )
    @POST
    @Path("{stepId}/activate")
    @Produces({ "application/vnd.api+json", MediaType.APPLICATION_JSON + ";qs=0.9" })
    public Response activate(
        @Parameter(description = "The ID of the step to be activated.")
        @PathParam("stepId")
        @Size(min = 1, max = 30)
        String stepId
    ) {
        // The path segment is limited to 1 to 30 characters by @Size before it is wrapped in a
        // StepId. For example, POST transaction-approval/dynamic-steps/otp/activate calls
        // activateStep(new StepId("otp")). Whether the ID names a step that exists or may be
        // activated is decided by the activation service, not here.
        final FlowResult result = dynamicActivation.get().activateStep(new StepId(stepId));
        // The same mapper call is used for success and failure results, so whether the client gets
        // the 200 document or an error document depends only on the FlowResult returned above.
        return mapper.toResponse(result);
    }

    /**
     * Deactivates the dynamic step.
     *
     * @return {@link Response}
     */
    @ApiResponses(
        {
            // Mirrors the activation documentation. A failed deactivation is reported as
            // INVALID_STEP_ID or STEP_DEACTIVATION_NOT_ALLOWED, and the next step is left
            // unchanged.
            @ApiResponse(
                responseCode = "200",
                description = "Transaction approval successful or further steps required.",
                content = {
                    @Content(
                        mediaType = "application/vnd.api+json",
                        schema = @Schema(
                            implementation = TransactionApprovalFlowResultDataResourceDocument.class
                        )
                    ),
                    @Content(
                        mediaType = MediaType.APPLICATION_JSON,
                        schema = @Schema(
                            implementation = TransactionApprovalFlowResultDataResourceDocument.class
                        )
                    ),
                }
            ),
            @ApiResponse(
                responseCode = "400",
                description =
                """
                    <div class="iam-error-code"><table>
                    <tr>
                    <td>INVALID_STEP_ID</td>
                    <td>The selected step ID is not available.</td>
                    </tr>
                    <tr>
                    <td>STEP_DEACTIVATION_NOT_ALLOWED</td>
                    <td>The selected step cannot be deactivated.</td>
                    </tr>
                    </table>
                    </div>
                    <br>Possible next step: always the same as before the deactivate call.
                    """,
                content = {
                    @Content(
                        mediaType = "application/vnd.api+json",
                        schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
                    ),
                    @Content(
                        mediaType = MediaType.APPLICATION_JSON,
                        schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
                    ),
                }
            ),
        }
    )
    @Operation(
        tags = "Flow Control",
        summary = "Deactivate step",
        description = """
            Deactivates a flow step.
            <div class="iam-resource-return">The required next step action or an error if the step ID is invalid or the step could not be deactivated.</div>"""
    )
    @POST
    @Path("{stepId}/deactivate")
    @Produces({ "application/vnd.api+json", MediaType.APPLICATION_JSON + ";qs=0.9" })
    public Response deactivate(
        @Parameter(description = "The ID of the step to be deactivated")
        @PathParam("stepId")
        @Size(min = 1, max = 30)
        String stepId
    ) {
        // Same validation and wrapping as in activate, but the StepId is passed to deactivateStep.
        // Which steps may be deactivated is decided by the activation service.
        final FlowResult result = dynamicActivation.get().deactivateStep(new StepId(stepId));
        // The result goes through the same response mapping as activate, so both endpoints return
        // the same response shapes.
        return mapper.toResponse(result);
    }
}
