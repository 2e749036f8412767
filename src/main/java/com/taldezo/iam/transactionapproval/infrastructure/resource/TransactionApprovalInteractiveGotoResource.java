/*
 * Exposes two POST endpoints for interactive gotos in a transaction approval flow. One lists the
 * steps a goto may jump to, and the other jumps to a chosen step. Each call gets an
 * InteractiveGoto from the injected provider at call time and passes the returned FlowResult to
 * mapping code, so the class keeps no per-request state. Listing turns the result into a
 * collection document of goto target attributes. The jump returns its result through
 * FlowResultMapper as a single flow result response.
 */
package com.taldezo.iam.transactionapproval.infrastructure.resource;

import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.flowcontrol.InteractiveGotoTarget;
import com.taldezo.iam.flow.api.domain.model.step.StepId;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.domain.model.InteractiveGotoTargetCollection;
import com.taldezo.iam.flow.domain.model.step.InteractiveGoto;
import com.taldezo.iam.flow.infrastructure.mapper.FlowResultToCollectionDocumentMapper;
import com.taldezo.iam.transactionapproval.api.infrastructure.generated.transfer.response.TransactionApprovalFlowResultDataResourceDocument;
import com.taldezo.iam.transactionapproval.infrastructure.generated.transfer.response.TransactionApprovalGotoTargetAttributesDataCollectionDocument;
import com.taldezo.iam.transactionapproval.infrastructure.transfer.response.TransactionApprovalGotoTargetAttributesData;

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
import jakarta.ws.rs.core.Response;

import ma.glasnost.orika.MapperFacade;

@Path("transaction-approval/goto-targets")
public final class TransactionApprovalInteractiveGotoResource {

    /**
     * Resolved through get() inside each endpoint rather than at construction, so every request
     * uses whatever InteractiveGoto the injector supplies at that moment.
     */
    private final Provider<InteractiveGoto> interactiveGoto;
    private final FlowResultMapper mapper;
    /**
     * Orika facade handed to FlowResultToCollectionDocumentMapper together with the flow result
     * mapper, only for building the goto target collection.
     */
    private final MapperFacade mapperFacade;

    @Inject
    public TransactionApprovalInteractiveGotoResource(Provider<InteractiveGoto> interactiveGoto,
            FlowResultMapper mapper, MapperFacade mapperFacade) {
        this.interactiveGoto = interactiveGoto;
        this.mapper = mapper;
        this.mapperFacade = mapperFacade;
    }

    /**
     * Delegates to InteractiveGoto.retrieveGotoTargets and maps the FlowResult into a collection
     * whose entries carry TransactionApprovalGotoTargetAttributesData. The qs=0.9 on
     * application/json makes JAX-RS content negotiation prefer the JSON:API media type when a
     * client accepts both equally.
     */
    @Operation(description = """
            Retrieves possible target steps of an interactive goto.
            <div class="iam-resource-return">A list of target steps.</div>""",
            tags = "Flow Control", summary = "List goto steps")
    @ApiResponse(responseCode = "200", description = "The information has been successfully returned.",
            content = {
                @Content(mediaType = "application/vnd.api+json",
                        schema = @Schema(
                                implementation = TransactionApprovalGotoTargetAttributesDataCollectionDocument.class)),
                @Content(mediaType = "application/json",
                        schema = @Schema(
                                implementation = TransactionApprovalGotoTargetAttributesDataCollectionDocument.class))
            })
    @POST
    @Path("retrieve")
    @Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
    public Response retrieve() {
        // The provider is asked for its instance here, per request, so the targets reflect the
        // flow state the injector associates with this call.
        FlowResult result = interactiveGoto.get().retrieveGotoTargets();
        // the target step ID serves as the resource ID of each collection entry
        return FlowResultToCollectionDocumentMapper.flowResultDataToCollectionDocumentMapper(mapper, mapperFacade)
                .map(result, InteractiveGotoTargetCollection.class,
                        TransactionApprovalGotoTargetAttributesData.class,
                        (InteractiveGotoTarget target) -> target.getTargetStepId().getStepId());
    }

    /**
     * Jumps the current flow to the step named in the path segment by calling
     * InteractiveGoto.doGoto on the instance obtained for this request.
     */
    @Operation(description = """
            Go to the selected flow step.
            <div class="iam-resource-return">The required next step action or an error if the step ID is invalid.</div>""",
            tags = "Flow Control", summary = "Go to step")
    @ApiResponses({
        @ApiResponse(responseCode = "200",
                description = "Transaction approval successful or further steps required.",
                content = {
                    @Content(
                            mediaType = "application/vnd.api+json",
                            schema = @Schema(
                                    implementation = TransactionApprovalFlowResultDataResourceDocument.class)),
                    @Content(mediaType = "application/json",
                            schema = @Schema(
                                    implementation = TransactionApprovalFlowResultDataResourceDocument.class))
                }),
        @ApiResponse(responseCode = "400", description = """
                <div class="iam-error-code"><table>
                <tr>
                <td>GOTO_FAILED</td>
                <td>The selected step ID is not available.</td>
                </tr>
                </table>
                </div>
                <br>Possible next step: always the same as before the goto call.
                """,
                content = {
                    @Content(mediaType = "application/vnd.api+json",
                            schema = @Schema(
                                    ref = "json-api.yaml"
                                            + "#/components/schemas/ErrorDocumentResponse")),
                    @Content(mediaType = "application/json",
                            schema = @Schema(
                                    ref = "json-api.yaml"
                                            + "#/components/schemas/ErrorDocumentResponse"))
                })})
    @POST
    @Path("{stepId}/goto")
    @Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
    public Response doGoto(
            @Size(min = 1, max = 30) @Parameter(description = "The goto target's step ID.") @PathParam("stepId") String stepId) {
        // Wraps the raw path value in a StepId; the Size constraint on the parameter limits it to
        // 1 to 30 characters, so a 31-character ID, for example, fails validation before this line
        // runs.
        FlowResult result = interactiveGoto.get().doGoto(new StepId(stepId));
        // Unlike retrieve, no collection mapping is applied: the FlowResult of the goto goes
        // straight to FlowResultMapper, which builds the HTTP response.
        return mapper.toResponse(result);
    }
}
