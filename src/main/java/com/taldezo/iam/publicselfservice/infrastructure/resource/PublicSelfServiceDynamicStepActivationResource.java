/*
 * Exposes three POST endpoints under the dynamic-steps path. One lists the steps that can be
 * switched on or off at the current point of a flow, one activates a step and one deactivates a
 * step. Each call gets a DynamicStepActivation from the injected Provider and delegates to it. The
 * returned FlowResult is then turned into an HTTP Response by FlowResultMapper. The retrieve
 * endpoint also runs the result through FlowResultToCollectionDocumentMapper and the Orika
 * MapperFacade to build a collection document. The class keeps no state beyond its injected
 * collaborators, so whether a step can be changed is decided by the flow service.
 */
package com.taldezo.iam.publicselfservice.infrastructure.resource;

import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.StepId;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.domain.model.dynamicactivation.DynamicStepActivation;
import com.taldezo.iam.flow.domain.model.dynamicactivation.DynamicStepActivationCollection;
import com.taldezo.iam.flow.infrastructure.mapper.FlowResultToCollectionDocumentMapper;
import com.taldezo.iam.publicselfservice.api.infrastructure.generated.transfer.response.PublicSelfServiceFlowResultDataResourceDocument;
import com.taldezo.iam.publicselfservice.infrastructure.generated.transfer.PublicSelfServiceDynamicStepActivationDataCollectionDocument;
import com.taldezo.iam.publicselfservice.infrastructure.transfer.PublicSelfServiceDynamicStepActivationData;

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

/**
 * The class is final and has only constructor-injected collaborators. The endpoint paths below are
 * resolved relative to this class path.
 */
@Path("dynamic-steps")
public final class PublicSelfServiceDynamicStepActivationResource {
    /**
     * This is resolved through get() on every request, not once at construction. Each call
     * therefore works with whatever DynamicStepActivation instance the injector supplies for that
     * request's flow.
     */
    private final Provider<DynamicStepActivation> dynamicActivation;

    /**
     * Converts a FlowResult into the HTTP Response, including the status and error document. It is
     * used directly by activate and deactivate, and it is also handed to the collection mapper in
     * retrieve.
     */
    private final FlowResultMapper mapper;

    /**
     * The Orika facade is only used in retrieve, where it converts each result data element into
     * PublicSelfServiceDynamicStepActivationData.
     */
    private final MapperFacade mapperFacade;

    /**
     * All three collaborators arrive through constructor injection and are stored unchanged.
     */
    @Inject
    public PublicSelfServiceDynamicStepActivationResource(final Provider<DynamicStepActivation> dynamicActivation,
                                                          final FlowResultMapper mapper,
                                                          final MapperFacade mapperFacade) {
        this.dynamicActivation = dynamicActivation;
        this.mapper = mapper;
        this.mapperFacade = mapperFacade;
    }

    /**
     * No request body is consumed. The current step that the list refers to comes from the flow
     * state behind DynamicStepActivation, not from this request.
     */
    @POST
    @Path("retrieve")
    @Operation(
            summary = "List dynamic steps",
            tags = "Flow Control",
            description = "Retrieves list of all steps that can be dynamically activated or deactivated on the current step.\n" +
                    "<div class=\"iam-resource-return\">A list of dynamic steps with their activation information.</div>"
    )
    @ApiResponse(responseCode = "200", description = "The information has been successfully returned.",
            content = {
                    @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = PublicSelfServiceDynamicStepActivationDataCollectionDocument.class)),
                    @Content(mediaType = "application/json", schema = @Schema(implementation = PublicSelfServiceDynamicStepActivationDataCollectionDocument.class))})
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response retrieve() {
        // The FlowResult carries the dynamic step information as its data elements. The collection
        // mapper below reads these elements to build one document entry per step.
        final FlowResult result = dynamicActivation.get().retrieveDynamicStepActivationInformation();
        // Each item's document id is taken from its step id. The mapping assumes every data element
        // in the result is a DynamicStepActivationInformation. Any other element type fails with
        // ClassCastException during mapping.
        return FlowResultToCollectionDocumentMapper.flowResultDataToCollectionDocumentMapper(mapper, mapperFacade).map(
                result,
                DynamicStepActivationCollection.class,
                PublicSelfServiceDynamicStepActivationData.class,
                data -> data.getStepId().getStepId());
    }

    @POST
    @Path("{stepId}/activate")
    @Operation(
            summary = "Activate step",
            tags = "Flow Control",
            description = "Activates a flow step.\n" +
                    "<div class=\"iam-resource-return\">The required next step action or an error if the step ID is invalid or the step could not be activated.</div>"
    )
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Public self-service flow successful or further steps required.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class)),
                            @Content(mediaType = "application/json", schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class))}),
            @ApiResponse(responseCode = "400", description = "" +
                    "<div class=\"iam-error-code\"><table>\n" +
                    "<tr>\n" +
                    "<td>INVALID_STEP_ID</td>\n" +
                    "<td>The selected step ID is not available.</td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "<td>STEP_ACTIVATION_NOT_ALLOWED</td>\n" +
                    "<td>The selected step cannot be activated.</td>\n" +
                    "</tr>\n" +
                    "</table>\n" +
                    "</div>\n" +
                    "<br>Possible next step: always the same as before the activate call.\n",
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})
    })
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response activate(@Parameter(description = "The ID of the step to be activated.") @PathParam("stepId") @Size(min = 1, max = 30) final String stepId) {
        // The raw path string is wrapped as a StepId. Whether that step exists and may be
        // activated is judged by the service, which reports failure inside the FlowResult instead
        // of throwing here.
        final FlowResult result = dynamicActivation.get().activateStep(new StepId(stepId));
        // The mapper picks the HTTP status from the FlowResult. A refused activation therefore
        // becomes a 400 error document, and a success becomes a 200 document naming the next step.
        return mapper.toResponse(result);
    }

    /**
     * This mirrors activate, with the same 1 to 30 character stepId rule. The second documented
     * error code here is STEP_DEACTIVATION_NOT_ALLOWED.
     */
    @POST
    @Path("{stepId}/deactivate")
    @Operation(
            summary = "Deactivate step",
            tags = "Flow Control",
            description = "Deactivates a flow step.\n" +
                    "<div class=\"iam-resource-return\">The required next step action or an error if the step ID is invalid or the step could not be deactivated.</div>"
    )
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Public self-service flow successful or further steps required.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class)),
                            @Content(mediaType = "application/json", schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class))}),
            @ApiResponse(responseCode = "400", description = "" +
                    "<div class=\"iam-error-code\"><table>\n" +
                    "<tr>\n" +
                    "<td>INVALID_STEP_ID</td>\n" +
                    "<td>The selected step ID is not available.</td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "<td>STEP_DEACTIVATION_NOT_ALLOWED</td>\n" +
                    "<td>The selected step cannot be deactivated.</td>\n" +
                    "</tr>\n" +
                    "</table>\n" +
                    "</div>\n" +
                    "<br>Possible next step: always the same as before the deactivate call.\n",
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})
    })
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response deactivate(@Parameter(description = "The ID of the step to be deactivated") @PathParam("stepId") @Size(min = 1, max = 30) final String stepId) {
        // The service decides whether the step may be deactivated and reports a refusal through
        // the FlowResult, which the mapper renders.
        final FlowResult result = dynamicActivation.get().deactivateStep(new StepId(stepId));
        return mapper.toResponse(result);
    }

}
