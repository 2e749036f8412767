/*
 * Accepts a JSON body of transaction approval message parameters plus an optional auth token ID.
 * It drops parameters whose values are null and passes both inputs to a
 * TransactionApprovalParameterHandler obtained from its provider on each call. The handler's
 * FlowResult becomes the HTTP response through FlowResultMapper, so the validation outcome and any
 * next step come from the handler rather than from this class. The Swagger annotations only
 * describe the endpoint for OpenAPI and do not change how requests are processed.
 */
package com.taldezo.iam.transactionapproval.infrastructure.resource;

import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.transactionapproval.api.infrastructure.generated.transfer.response.TransactionApprovalFlowResultDataResourceDocument;
import com.taldezo.iam.transactionapproval.application.service.TransactionApprovalParameterHandler;
import com.taldezo.iam.transactionapproval.infrastructure.transfer.request.TransactionApprovalParameterRequest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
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
import jakarta.ws.rs.core.Response;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

@Path("/transaction-approval/parameters")
public class TransactionApprovalParameterFlowResource {

    /**
     * Example request body shown in the generated API documentation; the \t escapes in the text
     * block indent the rendered JSON with tabs. It is never read while handling a request.
     */
    private static final String TA_APPROVAL_PRAM_REQ_EXAMPLE =
            """
                    {
                    \t"authTokenId": "12345",
                    \t"messageParameters": {
                    \t\t"accountNumber": "12345",
                    \t\t"amount": "300",
                    \t\t"currency": "CHF"
                    \t}
                    }
                    """;
    /**
     * Shared renderer that converts the handler's FlowResult into the JAX-RS Response returned to
     * the client.
     */
    private final FlowResultMapper mapper;
    /**
     * Looked up through get() in validateAndConsume, so the handler instance is obtained per
     * request, at call time, not when the resource is built.
     */
    private final Provider<TransactionApprovalParameterHandler> transactionApprovalParameterHandler;

    @Inject
    public TransactionApprovalParameterFlowResource(FlowResultMapper mapper,
            Provider<TransactionApprovalParameterHandler> transactionApprovalParameterHandler) {
        this.mapper = mapper;
        this.transactionApprovalParameterHandler = transactionApprovalParameterHandler;
    }

    /**
     * Bound to POST on the base path itself with no sub-path. It accepts only application/json
     * bodies and produces JSON:API by preference, because qs=0.9 lowers plain JSON in content
     * negotiation.
     */
    @POST
    @Consumes("application/json")
    @Produces({ "application/vnd.api+json", "application/json;qs=0.9" })

    @Operation(description = """
            Validate and save parameters for transaction approval.
            Validates and saves transaction approval message parameters and accepts an "Auth Token ID"
            that identifies the device used for login.
            In contrast to other endpoints, <tt>null</tt> values are ignored here (no "delete" semantic).
            <div class="iam-resource-return">Whether validation of the message parameters was successful. If the attribute <tt>nextStep</tt> is present in the response,
             further steps are required to successfully approve the transaction. If the attribute is missing, the transaction approval
             of the user was successful.</div>""",
            tags = "Message Parameters", summary = "Validate and save")
    @ApiResponses({
        @ApiResponse(responseCode = "200", description = "Message parameters and id for device selection successfully validated and saved.",
                content = {
                    @Content(mediaType = "application/vnd.api+json",
                            schema = @Schema(
                                    implementation = TransactionApprovalFlowResultDataResourceDocument.class)),
                    @Content(mediaType = "application/json",
                            schema = @Schema(
                                    implementation = TransactionApprovalFlowResultDataResourceDocument.class))
                }),
        @ApiResponse(responseCode = "400", description = """
                If some parameters are missing or not supported.
                <br>Possible next step: <tt>PARAMETERS_REQUIRED</tt> (as documented <a href="#nextApprovalStepCodes">here</a>).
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
                }),
        @ApiResponse(responseCode = "403", description = "The current flow has been aborted.",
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
    public Response validateAndConsume(@NotNull @Valid @RequestBody(description = "Contains the id used for device selection in further steps " +
            "and message parameters used to create a transaction approval message.",
            content = @Content(
                    mediaType = "application/json",
                    examples = @ExampleObject(
                            name = "Save transaction approval message parameters",
                            value = TA_APPROVAL_PRAM_REQ_EXAMPLE
                    ))) TransactionApprovalParameterRequest request) {
        // Removing null values here is what gives the endpoint its null-means-ignore rule. For
        // example, {accountNumber: 12345, currency: null} becomes {accountNumber: 12345}, so the
        // handler never sees currency at all.
        final Map<String, String> messageParameters = filterNullValues(request.getMessageParameters());
        // A missing authTokenId becomes Optional.empty, so the handler receives an explicit absent
        // value instead of null.
        Optional<String> authTokenId = Optional.ofNullable(request.getAuthTokenId());
        // Validation and saving happen inside the handler. This class passes on the filtered map
        // and the optional token ID unchanged.
        final FlowResult flowResult = transactionApprovalParameterHandler.get().validateAndConsume(messageParameters, authTokenId);
        // The handler's FlowResult, not this method, decides between success and error;
        // FlowResultMapper renders it as the HTTP response.
        return mapper.toResponse(flowResult);
    }

    /**
     * Copies entries with non-null values into a new map. The filter is also required because
     * Collectors.toMap throws NullPointerException on a null value. Keys stay unique because they
     * come from a map, so toMap's duplicate-key exception cannot arise here, and the result
     * carries no ordering guarantee.
     */
    private static Map<String, String> filterNullValues(Map<String, String> map) {
        return map.entrySet().stream()
                .filter(e -> e.getValue() != null)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
}
