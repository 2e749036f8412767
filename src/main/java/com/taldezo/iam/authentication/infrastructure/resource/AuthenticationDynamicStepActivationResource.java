/*
 * Offers three POST endpoints under "dynamic-steps" for steps that can be switched on or off while
 * a flow is running. Each endpoint looks up the DynamicStepActivation from its provider per
 * request and gets a FlowResult back. "retrieve" lists the activation information. Its result goes
 * through a collection-document mapper that combines the flow result mapper with the Orika
 * MapperFacade. Each DynamicStepActivationInformation becomes an
 * AuthenticationDynamicStepActivationData entry, keyed by its step ID string. "activate" and
 * "deactivate" wrap the path parameter in a StepId and map their FlowResult with the flow result
 * mapper alone.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import com.taldezo.iam.authentication.infrastructure.generated.transfer.response.AuthenticationDynamicStepActivationDataCollectionDocument;
import com.taldezo.iam.authentication.infrastructure.transfer.response.AuthenticationDynamicStepActivationData;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.StepId;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.auth.api.infrastructure.generated.transfer.response.AuthenticationFlowResultDataResourceDocument;
import com.taldezo.iam.flow.domain.model.dynamicactivation.DynamicStepActivation;
import com.taldezo.iam.flow.domain.model.dynamicactivation.DynamicStepActivationCollection;
import com.taldezo.iam.flow.domain.model.dynamicactivation.DynamicStepActivationInformation;
import com.taldezo.iam.flow.infrastructure.mapper.FlowResultToCollectionDocumentMapper;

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
 * Written without a leading slash. Jakarta REST treats this the same as "/dynamic-steps". Both
 * method paths, "retrieve" and "{stepId}/…", are resolved below this prefix.
 */
@Path("dynamic-steps")
public final class AuthenticationDynamicStepActivationResource {

    /**
     * Looked up through get() in every endpoint, so each request works against the activation
     * object its provider hands out at that moment.
     */
    private final Provider<DynamicStepActivation> dynamicActivation;
    /**
     * Used directly by activate and deactivate. In retrieve it is also handed to the
     * collection-document mapper, which wraps it together with the MapperFacade.
     */
    private final FlowResultMapper mapper;
    /**
     * Orika facade that converts the domain activation information into the transfer type
     * AuthenticationDynamicStepActivationData. It is only used through the collection-document
     * mapper in retrieve.
     */
    private final MapperFacade mapperFacade;

    @Inject
    public AuthenticationDynamicStepActivationResource(
            Provider<DynamicStepActivation> dynamicActivation,
            FlowResultMapper mapper,
            MapperFacade mapperFacade) {
        this.dynamicActivation = dynamicActivation;
        this.mapper = mapper;
        this.mapperFacade = mapperFacade;
    }

    /**
     * OpenAPI description only. It lists a single 200 response. Any error outcome is still shaped
     * by the mapper from the FlowResult.
     */
    @ApiResponse(
            responseCode = "200",
            description = "The information has been successfully returned.",
            content = {
                @Content(
                        mediaType = "application/vnd.api+json",
                        schema =
                                @Schema(
                                        implementation =
                                                AuthenticationDynamicStepActivationDataCollectionDocument
                                                        .class)),
                @Content(
                        mediaType = "application/json",
                        schema =
                                @Schema(
                                        implementation =
                                                AuthenticationDynamicStepActivationDataCollectionDocument
                                                        .class))
            })
    @Operation(
            description =
                    """
                            Retrieves list of all steps that can be dynamically activated or deactivated on the current step.
                            <div class="iam-resource-return">A list of dynamic steps with their activation information.</div>""",
            tags = {"Flow Control"},
            summary = "List steps")
    @POST
    @Path("retrieve")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response retrieve() {
        // The domain object does not return the collection directly. It returns a FlowResult, so
        // the same wrapper carries both a normal result and a flow error.
        FlowResult result = dynamicActivation.get().retrieveDynamicStepActivationInformation();

        // The map call takes four arguments: the FlowResult; DynamicStepActivationCollection, the
        // collection type expected inside it; AuthenticationDynamicStepActivationData, the
        // transfer type for each element; and a function that turns each element's StepId into its
        // plain string. The function unwraps twice, first to the StepId and then to its string.
        // Renaming either accessor on the domain side breaks this line.
        return FlowResultToCollectionDocumentMapper.flowResultDataToCollectionDocumentMapper(mapper, mapperFacade)
                .map(
                        result,
                        DynamicStepActivationCollection.class,
                        AuthenticationDynamicStepActivationData.class,
                        (DynamicStepActivationInformation activation) ->
                                activation.getStepId().getStepId());
    }

    /**
     * The 400 codes listed here are documentation. Where and how an invalid or non-activatable
     * step is rejected is decided by DynamicStepActivation.activateStep, and the response is built
     * by the mapper.
     */
    @ApiResponses(
            value = {
                @ApiResponse(
                        responseCode = "200",
                        description = "Authentication successful or further steps required.",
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
                        }),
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
                                    schema =
                                            @Schema(
                                                    ref =
                                                            "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(
                                    mediaType = "application/json",
                                    schema =
                                            @Schema(
                                                    ref =
                                                            "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                        })
            })
    @Operation(
            description =
                    """
                            Activates a flow step.
                            <div class="iam-resource-return">The required next step action or an error if the step ID is invalid or the step could not be activated.</div>""",
            tags = {"Flow Control"},
            summary = "Activate step")
    @POST
    @Path("{stepId}/activate")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response activate(
            @Parameter(description = "The ID of the step to be activated.")
                    @PathParam("stepId")
                    @Size(min = 1, max = 30)
                    String stepId) {
        // The @Size constraint limits the path value to 1 to 30 characters, so an ID of 31
        // characters fails validation instead of reaching this call. Within that range, the raw
        // string is wrapped unchanged in a StepId, and the check that the step exists is left to
        // activateStep.
        FlowResult result = dynamicActivation.get().activateStep(new StepId(stepId));

        // Success, rejection and the next required step all come back in the FlowResult, and the
        // mapper turns that into the status and the body.
        return mapper.toResponse(result);
    }

    /**
     * Mirrors activate's documentation. Only the error code differs,
     * STEP_DEACTIVATION_NOT_ALLOWED, and it is likewise raised by the domain call, not by this
     * method.
     */
    @ApiResponses(
            value = {
                @ApiResponse(
                        responseCode = "200",
                        description = "Authentication successful or further steps required.",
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
                        }),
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
                                    schema =
                                            @Schema(
                                                    ref =
                                                            "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(
                                    mediaType = "application/json",
                                    schema =
                                            @Schema(
                                                    ref =
                                                            "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                        })
            })
    @Operation(
            description =
                    """
                            Deactivates a flow step.
                            <div class="iam-resource-return">The required next step action or an error if the step ID is invalid or the step could not be deactivated.</div>""",
            tags = {"Flow Control"},
            summary = "Deactivate step")
    @POST
    @Path("{stepId}/deactivate")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response deactivate(
            @Parameter(description = "The ID of the step to be deactivated")
                    @PathParam("stepId")
                    @Size(min = 1, max = 30)
                    String stepId) {

        // Uses the same 1 to 30 character bound and the same unchanged wrapping as activate. The
        // only difference is that deactivateStep is called on the provider's current instance.
        FlowResult result = dynamicActivation.get().deactivateStep(new StepId(stepId));

        // The response is built the same way as in activate, so both endpoints share one response
        // shape.
        return mapper.toResponse(result);
    }
}
