/*
 * Offers two POST endpoints for the selection step of a transaction approval flow: one lists the
 * options currently offered, and the other picks one of them by id. Both delegate all flow logic
 * to the injected InteractiveSelection. The listing result goes through a collection-document
 * mapper built from the FlowResultMapper and the Orika MapperFacade, which produces
 * TransactionApprovalSelectionOptionData entries. The select result goes through the plain
 * FlowResultMapper, like other flow endpoints. The listing endpoint is deprecated because options
 * also arrive as an attribute of the SELECTION_REQUIRED next step, so callers can go straight to
 * select.
 */
package com.taldezo.iam.transactionapproval.infrastructure.resource.selection;

import com.taldezo.iam.flow.api.domain.model.selection.Option;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.application.configuration.selection.step.SelectionOptions;
import com.taldezo.iam.flow.domain.model.selection.step.InteractiveSelection;
import com.taldezo.iam.transactionapproval.api.infrastructure.generated.transfer.response.TransactionApprovalFlowResultDataResourceDocument;
import com.taldezo.iam.transactionapproval.infrastructure.generated.transfer.response.TransactionApprovalSelectionOptionDataCollectionDocument;
import com.taldezo.iam.transactionapproval.infrastructure.transfer.response.TransactionApprovalSelectionOptionData;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.validation.constraints.Size;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import ma.glasnost.orika.MapperFacade;

import static com.taldezo.iam.flow.infrastructure.mapper.FlowResultToCollectionDocumentMapper.flowResultDataToCollectionDocumentMapper;

/**
 * Provides the HTTP API for interactive selection with transaction approval.
 */
@Path("transaction-approval/selection")
public final class TransactionApprovalInteractiveSelectionResource {

    /**
     * Builds the HTTP response from a flow result. selectOption uses it directly, and
     * retrieveOptions hands it to the collection mapper.
     */
    private final FlowResultMapper mapper;
    /**
     * The flow step that supplies the options and performs the selection. It is injected directly
     * rather than through a Provider, so it is fixed when this resource object is created.
     */
    private final InteractiveSelection selection;
    /**
     * Used only by retrieveOptions. It is handed to the collection mapper so domain options can be
     * mapped onto the transfer type.
     */
    private final MapperFacade mapperFacade;

    @Inject
    public TransactionApprovalInteractiveSelectionResource(FlowResultMapper mapper,
                                                           InteractiveSelection selection,
                                                           MapperFacade mapperFacade) {
        this.mapper = mapper;
        this.selection = selection;
        this.mapperFacade = mapperFacade;
    }

    @Deprecated
    @ApiResponse(
            responseCode = "200",
            description = "Available selection options retrieved.",
            content = {
                    @Content(
                            mediaType = "application/vnd.api+json",
                            schema = @Schema(implementation = TransactionApprovalSelectionOptionDataCollectionDocument.class)
                    ),
                    @Content(
                            mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(implementation = TransactionApprovalSelectionOptionDataCollectionDocument.class)
                    )
            }
    )
    @POST
    @Path("options/retrieve")
    @Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
    @Operation(
            description = "> [!caution]\n" +
                    "> This endpoint is deprecated. The selection options are returned as\n" +
                    "<a href=\"#additionalTransactionApprovalAttributes\">additional attribute</a> with the <tt>SELECTION_REQUIRED</tt> next step code.\n" +
                    "<p>Retrieval of available options for selection.</p>\n" +
                    "<p>Retrieves the available selection options in a transaction approval flow.</p>\n" +
                    "<div class=\"iam-resource-return\">" +
                    "The available options." +
                    "</div>",
            summary = "List options",
            tags = "Flow Control"
    )
    public Response retrieveOptions() {
        // getOptions returns a flow result rather than a bare list of options. That is why the
        // result is passed through the flow-aware collection mapper below instead of being turned
        // into a document directly.
        var flowResult = selection.getOptions();
        // A new collection mapper is built on each call from both mappers. SelectionOptions.class
        // names the data type expected inside the flow result,
        // TransactionApprovalSelectionOptionData.class is the target type for each option, and
        // Option::getName is supplied as the per-option accessor.
        return flowResultDataToCollectionDocumentMapper(mapper, mapperFacade)
                .map(flowResult, SelectionOptions.class, TransactionApprovalSelectionOptionData.class, Option::getName);
    }

    /**
     * Only 200 and 400 are documented here. The status actually returned is whatever
     * FlowResultMapper produces for the select result.
     */
    @ApiResponses({
            @ApiResponse(
                    responseCode = "200",
                    description = "Selected the chosen step and requires next step actions.",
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
                            )
                    }
            ),
            @ApiResponse(
                    responseCode = "400",
                    description = "<div class=\"iam-error-code\"><table>\n" +
                            "<tr>\n<td>SELECTION_FAILED</td>\n<td>The selected option is not available.</td>\n</tr>\n" +
                            "</table>\n</div>\n" +
                            "<br>Possible next step: <tt>SELECTION_REQUIRED</tt> " +
                            "(as documented <a href=\"#nextApprovalStepCodes\">here</a>).\n"
                    ,
                    content = {
                            @Content(
                                    mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
                            ),
                            @Content(
                                    mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
                            )
                    }
            )
    })
    @POST
    @Path("options/{id}/select")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
    @Operation(
            description = "Selects the given option if available.\n" +
                    "<div class=\"iam-resource-return\">" +
                    "The selected next step or an error if the option is invalid." +
                    "</div>",
            summary = "Select option",
            tags = "Flow Control"
    )
    public Response selectOption(
            @Parameter(description = "option to select.") @PathParam("id") @Size(min = 1, max = 1000) String id) {
        // Because of @Size, an empty id or one longer than 1000 characters fails validation and
        // never reaches Option.of. A well-formed id that is not currently offered is left to
        // selection.select, which corresponds to the documented 400 SELECTION_FAILED case.
        var flowResult = selection.select(Option.of(id));
        // Status and body come entirely from the flow result, so an invalid selection is reported
        // through this mapping rather than by an exception thrown here.
        return mapper.toResponse(flowResult);
    }
}
