/*
 * Provides two transaction-approval endpoints, one to abort and one to select a flow. Aborting
 * reads the known user identity, terminates the user session, writes a helpdesk log entry and
 * answers 204 with no body. Selecting wraps the flow ID from the path in a FlowId, hands it to
 * GenericFlowSelectionService.accessFlow, and maps the FlowResult to a response. The session,
 * principal and selection service are resolved through providers on each request, and both
 * endpoints carry DisableResponseDelay.
 */
package com.taldezo.iam.transactionapproval.infrastructure.resource;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.api.infrastructure.annotation.DisableResponseDelay;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.flow.api.domain.model.flow.FlowId;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.application.service.GenericFlowSelectionService;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.transactionapproval.api.infrastructure.generated.transfer.response.TransactionApprovalFlowResultDataResourceDocument;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.validation.constraints.Size;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Optional;

/**
 * Transaction approval flow resource for selecting and aborting flows.
 */
@Path("/transaction-approval")
public final class TransactionApprovalFlowResource {

    /**
     * Receives one entry for each abort, tagged with the user ID when one is known.
     */
    private final HelpdeskLogger helpdeskLogger;
    /**
     * Resolved per request and used only by abort to read the identity of the current user, if
     * there is one.
     */
    private final Provider<PrincipalInfo> principalInfo;
    /**
     * Resolved per request; abort terminates the session obtained from it.
     */
    private final Provider<UserSession> userSession;
    /**
     * Resolved per request in selectFlow, so each selection works with the service for that
     * request.
     */
    private final Provider<GenericFlowSelectionService> flowSelectionService;
    /**
     * Turns the FlowResult from flow selection into the HTTP response.
     */
    private final FlowResultMapper mapper;

    /**
     * Every dependency is injected; the constructor only stores the references.
     */
    @Inject
    public TransactionApprovalFlowResource(
        HelpdeskLogger helpdeskLogger,
        Provider<PrincipalInfo> principalInfo,
        Provider<UserSession> userSession,
        Provider<GenericFlowSelectionService> flowSelectionService,
        FlowResultMapper mapper
    ) {
        this.helpdeskLogger = helpdeskLogger;
        this.principalInfo = principalInfo;
        this.userSession = userSession;
        this.flowSelectionService = flowSelectionService;
        this.mapper = mapper;
    }

    /**
     * Aborts the transaction approval flow and its session.
     *
     * @return {@link Response}
     */
    @ApiResponse(
        responseCode = "204",
        description = "Transaction Approval session successfully terminated."
    )
    @DELETE
    @Produces({ "application/vnd.api+json", MediaType.APPLICATION_JSON + ";qs=0.9" })
    @Path("/flow")
    @Operation(
        tags = "Flow Control",
        summary = "Abort flow",
        description = """
            Aborts the current transaction approval flow and terminates any session connected to it.
            <div class="iam-resource-return">If the termination of the transaction approval was successful.</div>"""
    )
    @DisableResponseDelay
    public Response abort() {
        // The identity is read before the session is terminated, so the log entry carries the user
        // ID known at the time of the abort. When no identity is known, userId is empty.
        Optional<UserId> userId = principalInfo.get().getKnownIdentity().map(UserIdentity::id);
        // The session is terminated regardless of whether a user identity was found.
        userSession.get().terminate();
        // An abort without a known identity is still logged, with a null user ID.
        helpdeskLogger.log(userId.orElse(null), "Transaction approval flow aborted.");
        // Matches the documented 204 response, so the client receives no response body.
        return Response.noContent().build();
    }

    /**
     * Performs the transaction approval flow selection. Gets the
     * flow id from the url path and delegates it to the flow selection service.
     *
     * @return {@link Response}
     */
    @ApiResponses(
        {
            // Documents three outcomes. A 200 carries the next step. A 400 with UNEXPECTED_CALL
            // means another transaction approval flow is already in progress. A 404 means no flow
            // with the given ID exists.
            @ApiResponse(
                responseCode = "200",
                description = " Transaction approval flow selection successful.",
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
                    <td>UNEXPECTED_CALL</td>
                    <td>Another transaction approval flow is already in progress.</td>
                    </tr>
                    </table>
                    </div>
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
            @ApiResponse(
                responseCode = "404",
                description = "No flow with the requested ID exists.",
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
        summary = "Select flow",
        description = """
            <div id="flowStart"/>
            Selects a transaction approval flow.
            <div class="iam-resource-return">A success response with a next step indicating the required next action.</div>"""
    )
    @POST
    @Path("/flows/{flowId}/select")
    @Produces({ "application/vnd.api+json", MediaType.APPLICATION_JSON + ";qs=0.9" })
    @DisableResponseDelay
    public Response selectFlow(
        @Parameter(description = "the ID of the selected flow as configured.")
        @PathParam("flowId")
        @Size(min = 1, max = 30)
        String flowId
    ) {
        // The selection service is obtained from its provider on each call, so no instance is
        // shared across requests by this resource.
        final GenericFlowSelectionService service = flowSelectionService.get();
        // The path value, limited by @Size to 1 to 30 characters, is wrapped in a FlowId. For
        // example, POST /transaction-approval/flows/payment/select calls accessFlow(new
        // FlowId("payment")).
        final FlowResult result = service.accessFlow(new FlowId(flowId));
        // Both success and failure come back as a FlowResult and are rendered by the same mapper
        // call.
        return mapper.toResponse(result);
    }
}
