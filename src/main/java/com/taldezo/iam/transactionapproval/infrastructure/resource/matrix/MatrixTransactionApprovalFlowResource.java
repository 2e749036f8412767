/*
 * Drives the matrix card or index list step of a transaction approval flow through two POST
 * endpoints under /transaction-approval/matrix. The deprecated challenge retrieval asks
 * MatrixCheck for the current challenge and returns the failure response from FlowResultMapper if
 * the result failed. Otherwise it converts the MatrixChallenge with the Orika MapperFacade into a
 * transfer object wrapped in a JSON:API resource document. The check endpoint turns the submitted
 * key-to-value map into MatrixChallengeResponse objects, lets MatrixCheck verify them, and returns
 * whatever response FlowResultMapper builds from the outcome. MatrixCheck is obtained from a
 * Provider on every call, while both mappers are injected as direct instances.
 */
package com.taldezo.iam.transactionapproval.infrastructure.resource.matrix;

import ch.ergon.restal.jsonapi.document.data.ResourceDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;

import com.taldezo.iam.common.application.jsonapi.ResourceIdentifierUtils;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.shared.application.service.matrix.MatrixCheck;
import com.taldezo.iam.flow.shared.domain.model.matrix.MatrixChallenge;
import com.taldezo.iam.flow.shared.domain.model.matrix.MatrixChallengeResponse;
import com.taldezo.iam.transactionapproval.api.infrastructure.generated.transfer.response.TransactionApprovalFlowResultDataResourceDocument;
import com.taldezo.iam.transactionapproval.infrastructure.generated.transfer.response.TransactionApprovalMatrixChallengeDataResourceDocument;
import com.taldezo.iam.transactionapproval.infrastructure.transfer.request.TransactionApprovalMatrixChallengeCheckRequest;
import com.taldezo.iam.transactionapproval.infrastructure.transfer.response.TransactionApprovalMatrixChallengeData;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ma.glasnost.orika.MapperFacade;

/**
 * Matrix transaction approval resource class.
 * Matrix card/index list transaction approval flows are cycled through this resource.
 */
@Path("/transaction-approval/matrix")
public class MatrixTransactionApprovalFlowResource {
    /**
     * Turns a FlowResult into a Response; used for failed results in retrieval and for every
     * outcome of the check.
     */
    private final FlowResultMapper resultMapper;
    /**
     * Orika facade used only to copy a MatrixChallenge into the client-facing
     * TransactionApprovalMatrixChallengeData.
     */
    private final MapperFacade mapperFacade;
    /**
     * Resolved with get() inside each endpoint rather than at construction, so every request works
     * with whatever MatrixCheck the injector supplies at that moment.
     */
    private final Provider<MatrixCheck> matrixAuthentication;

    /**
     * Create the Matrix resource class.
     *
     * @param resultMapper          used to map {@link FlowResult}s to JAX-RS resources
     * @param mapperFacade          used for bean mapping
     * @param matrixAuthentication  used for retrieving and checking Matrix challenges
     */
    @Inject
    public MatrixTransactionApprovalFlowResource(final FlowResultMapper resultMapper,
                                                 final MapperFacade mapperFacade,
                                                 final Provider<MatrixCheck> matrixAuthentication) {
        this.resultMapper = resultMapper;
        this.mapperFacade = mapperFacade;
        this.matrixAuthentication = matrixAuthentication;
    }


    /**
     * Retrieves the current challenge.
     * @deprecated the challenges are returned as additional attribute with the MATRIX_RESPONSE_REQUIRED next step
     * @return the challenge to be returned to the client
     */
    @Deprecated
    @ApiResponse(responseCode = "200",
            description = "The challenge has been returned.",
            content = {
                    @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = TransactionApprovalMatrixChallengeDataResourceDocument.class)),
                    @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = TransactionApprovalMatrixChallengeDataResourceDocument.class))
            })
    @POST
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Path("/challenge/retrieve")
    @Operation(summary = "Get challenges", tags = {"Matrix Cards"},
            description = """
                    > [!caution]
                    > This endpoint is deprecated. The challenges are returned as
                    <a href="#additionalTransactionApprovalAttributes">additional attribute</a> with the <tt>MATRIX_RESPONSE_REQUIRED</tt> next step code.
                    <p>Returns one or more challenges for matrix/index list transaction approval.</p>
                    <div class="iam-resource-return">A list of one or more matrix coordinates or index list indexes.</div>""")
    public Response retrieveChallenge() {
        // The code treats any non-failed result from this call as carrying the pending challenge
        // as its data.
        FlowResult result = matrixAuthentication.get().getCurrentChallenge();

        // The failure check must come before the data is read. A failed result goes straight to
        // the mapper, so its status and error body come from FlowResultMapper rather than from
        // this method.
        if (result.isFailed()) {
            return resultMapper.toResponse(result);
        }

        // The cast relies on a successful getCurrentChallenge result holding a MatrixChallenge;
        // any other data type would raise ClassCastException here.
        MatrixChallenge challenge = (MatrixChallenge) result.data().get();
        // Copies the domain challenge into a new transfer object, so only what Orika maps onto
        // TransactionApprovalMatrixChallengeData reaches the client.
        TransactionApprovalMatrixChallengeData toReturn = mapperFacade.map(challenge, TransactionApprovalMatrixChallengeData.class);
        // ResourceIdentifierUtils derives the resource id from the transfer object, and the
        // builder wraps that id and the object into a single JSON:API resource document.
        ResourceDocument<TransactionApprovalMatrixChallengeData> data = ResourceObject.builder(ResourceIdentifierUtils.getIdFor(toReturn), toReturn).document();
        // On this path the answer is always 200 with the document built above, independent of
        // FlowResultMapper.
        return Response.ok(data).build();
    }


    /**
     * Check the challenge response to resume with the transaction approval flow.
     *
     * @param responseData the submitted challenge responses
     * @return the result of the challenge response to be returned to the client
     */
    @ApiResponses({
    @ApiResponse(responseCode = "200",
            description = "Transaction approval successful or further steps required.",
            content = {
                    @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = TransactionApprovalFlowResultDataResourceDocument.class)),
                    @Content(mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(implementation = TransactionApprovalFlowResultDataResourceDocument.class))
            }),
    @ApiResponse(responseCode = "400",
            description = """
                    <div class="iam-error-code"><table>
                    <tr>
                    <td>MATRIX_RESPONSE_WRONG</td>
                    <td>One or more responses could not be validated successfully. Retry again.<br>
                    Since challenge coordinates may change after failed attempts (depending on configuration),
                    the new ones might have to be requested again.</td>
                    </tr>
                    </table>
                    </div>
                    <br>Possible next step: <tt>MATRIX_RESPONSE_REQUIRED</tt> (as documented <a href="#nextApprovalStepCodes">here</a>).
                    """,
            content = {
                    @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                    @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
            }),
    @ApiResponse(responseCode = "403",
            description = """
                    <div class="iam-error-code"><table>
                    <tr>
                    <td>MATRIX_RESPONSE_WRONG</td>
                    <td>One or more responses could not be validated successfully.</td>
                    </tr>
                    <tr>
                    <td>TOO_MANY_UNANSWERED_CHALLENGES</td>
                    <td>Too many challenges were requested but not answered. Try again later.</td>
                    </tr>
                    </table>
                    </div>
                    <br>The current transaction approval flow has been aborted.
                    <br>Possible next step: none.
                    """,
            content = {
                    @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                    @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
            })
    })
    @POST
    @Path("/check")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Operation(summary = "Verify response", tags = {"Matrix Cards"},
            description = """
                    Verifies the submitted challenge response.
                    <div class="iam-resource-return">Whether the check was successful. If the attribute <tt>nextAuthStep</tt> is present in the response,
                     further steps are required to successfully approve the transaction. If the attribute is missing, the transaction is
                     successfully approved.</div>""")
    public Response checkChallengeResponse(
            @Parameter(description = "Contains the challenge response(s).")
            @NotNull @Valid TransactionApprovalMatrixChallengeCheckRequest responseData
    ) {
        // Collects one MatrixChallengeResponse per submitted entry; the list order follows the
        // iteration order of the map held by the request object.
        List<MatrixChallengeResponse> responses = new ArrayList<>();
        Map<String, String> challengeMap = responseData.getChallengeResponse();

        // An empty map produces an empty list, which is still handed to the check. No filtering
        // happens here, and map keys are already unique, so no duplicate entries can arise.
        for (var entry : challengeMap.entrySet()) {
            // Key and value are passed through unchanged as the two constructor arguments; for
            // example, a map {A1=7, C3=2} becomes two responses, (A1, 7) and (C3, 2).
            responses.add(new MatrixChallengeResponse(entry.getKey(), entry.getValue()));
        }

        // Resolves MatrixCheck for this request and lets it validate the whole list in one call,
        // so every submitted response is judged together.
        FlowResult result = matrixAuthentication.get().checkChallengeResponse(responses);
        // The FlowResult is mapped without being inspected here, so status codes such as 400 or
        // 403 and any next step are shaped entirely by FlowResultMapper.
        return resultMapper.toResponse(result);
    }
}
