/*
 * Exposes the SMS/mTAN part of a transaction approval flow as JAX-RS POST endpoints: checking an
 * OTP, listing and selecting tokens (phone numbers), resending an OTP and querying whether a
 * resend is possible. Each endpoint asks the injected MtanOtpCheck provider for the flow operation
 * and turns the returned FlowResult into an HTTP response, mostly through FlowResultMapper.
 * Selection and resend chain two flow calls, the action and then resendOtpPossible, and stop at
 * the first failed result. The resend-possible data is turned into a JSON:API resource object by
 * one private helper shared by three endpoints. The class keeps no state between requests besides
 * its injected collaborators.
 */
package com.taldezo.iam.transactionapproval.infrastructure.resource.mtan;

import ch.ergon.restal.jsonapi.document.data.ResourceObject;

import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.common.application.jsonapi.ResourceIdentifierUtils;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.infrastructure.mapper.FlowResultToCollectionDocumentMapper;
import com.taldezo.iam.flow.shared.application.service.mtan.MtanOtpCheck;
import com.taldezo.iam.flow.shared.domain.model.mtan.MtanOtpCheckingStep;
import com.taldezo.iam.flow.shared.infrastructure.transfer.request.GenericOtpCheckRequest;
import com.taldezo.iam.transactionapproval.api.infrastructure.generated.transfer.response.TransactionApprovalFlowResultDataResourceDocument;
import com.taldezo.iam.transactionapproval.infrastructure.generated.transfer.response.TransactionApprovalMtanTokenDataCollectionDocument;
import com.taldezo.iam.transactionapproval.infrastructure.generated.transfer.response.TransactionApprovalResendMtanOtpPossibleDataResourceDocument;
import com.taldezo.iam.transactionapproval.infrastructure.transfer.response.TransactionApprovalMtanTokenData;
import com.taldezo.iam.transactionapproval.infrastructure.transfer.response.TransactionApprovalResendMtanOtpPossibleData;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import ma.glasnost.orika.MapperFacade;

/**
 * All endpoints share this base path, and every method here is a POST, including the two that only
 * read data.
 */
@Path("/transaction-approval/mtan")
public class MtanTransactionApprovalFlowResource {

    /**
     * Shared Swagger example for the select and resend endpoints. It shows the flow result as
     * primary data and the resend-possible resource under included, which is the shape produced by
     * the two-argument mapper.toResponse call.
     */
    private static final String FLOW_RESULT_EXAMPLE_RESPONSE = """
                {
                  "meta": {
                    "type": "jsonapi.metadata.document",
                    "timestamp": "2025-07-03T11:03:00.629+02:00"
                  },
                  "included": [
                    {
                      "type": "transaction-approval.mtan.otp.resend.information",
                      "id": "731854796",
                      "attributes": {
                        "otpResendPossible": false
                      }
                    }
                  ],
                  "data": {
                    "type": "transaction-approval.session",
                    "id": "572953137496921011",
                    "attributes": {
                      "nextStep": "MTAN_OTP_REQUIRED",
                      "phoneNumber": "+41761234567",
                      "resendPossible": false
                    }
                  }
                }
                """;

    /**
     * Turns FlowResult values into Responses and decides the response for failed results, so most
     * endpoints never build a status code themselves.
     */
    private final FlowResultMapper mapper;
    /**
     * Orika facade that copies flow-step data into the transfer classes, used for the token list
     * and the resend-possible data.
     */
    private final MapperFacade mapperFacade;
    /**
     * Held as a Provider and resolved with get() inside each endpoint, so the MtanOtpCheck is
     * looked up per call rather than once at construction.
     */
    private final Provider<MtanOtpCheck> mtanAuthentication;

    /**
     * Constructor injection of the three collaborators; nothing else is set up, so the resource
     * has no other state.
     */
    @Inject
    public MtanTransactionApprovalFlowResource(
            FlowResultMapper mapper,
            MapperFacade mapperFacade,
            Provider<MtanOtpCheck> mtanAuthentication) {
        this.mapper = mapper;
        this.mapperFacade = mapperFacade;
        this.mtanAuthentication = mtanAuthentication;
    }

    /**
     * The 400 and 403 descriptions are the documented contract for the error results that
     * mapper.toResponse produces from a failed check; the method itself has no branch per error
     * code.
     */
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Transaction approval successful or further steps required.", content = {
                    @Content(
                            mediaType = "application/vnd.api+json",
                            schema = @Schema(implementation = TransactionApprovalFlowResultDataResourceDocument.class)
                    ),
                    @Content(
                            mediaType = "application/json",
                            schema = @Schema(implementation = TransactionApprovalFlowResultDataResourceDocument.class)
                    )
            }),
            @ApiResponse(responseCode = "400", description = """
                    <div class="iam-error-code"><table>
                    <tr>
                    <td>MTAN_OTP_WRONG</td>
                    <td>OTP could not be validated successfully. Retry with correct OTP.</td>
                    </tr>
                    </table>
                    </div>
                    <br>Possible next step: <tt>MTAN_OTP_REQUIRED</tt> (as documented <a href="#nextApprovalStepCodes">here</a>).
                    """,
                    content = {
                            @Content(
                                    mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
                            ),
                            @Content(
                                    mediaType = "application/json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
                            )
                    }
            ),
            @ApiResponse(responseCode = "403", description = """
                    <div class="iam-error-code"><table>
                    <tr>
                    <td>MTAN_OTP_WRONG</td>
                    <td>OTP could not be validated successfully and no retries are allowed.</td>
                    </tr>
                    <tr>
                    <td>MTAN_OTP_EXPIRED</td>
                    <td>The OTP has expired.</td>
                    </tr>
                    </table>
                    </div>
                    <br>The current transaction approval flow has been aborted.
                    <br>Possible next step: none.
                    """, content = {
                    @Content(
                            mediaType = "application/vnd.api+json",
                            schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
                    ),
                    @Content(
                            mediaType = "application/json",
                            schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
                    )
            }
            ),
    })
    @POST
    @Path("/otp/check")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({"application/vnd.api+json",
            "application/json;qs=0.9"})
    @Operation(
            tags = "SMS/mTAN",
            summary = "Check mTAN OTP",
            description = """
                    Checks the submitted mTAN OTP.
                    <div class="iam-resource-return">Whether the check was successful. If the attribute <tt>nextStep</tt> is present in the response,
                     further steps are required to successfully approve the transaction. If the attribute is missing, the transaction approval
                     of the user was successful.</div>"""
    )
    public Response checkMtanOtp(
            @Parameter(description = "Request containing the mTAN OTP.") @NotNull @Valid GenericOtpCheckRequest request) {
        // The raw OTP string from the request body is wrapped as an UnverifiedOtp before checkOtp
        // sees it. A missing body is rejected by the NotNull and Valid constraints before this
        // line runs.
        var result = mtanAuthentication.get().checkOtp(UnverifiedOtp.unverifiedOtp(request.getOtp()));
        // Success and failure go through the same mapping call, so whether the client gets 200 or
        // an error depends only on the FlowResult.
        return mapper.toResponse(result);

    }

    /**
     * Marked deprecated; the same token choices are also carried as additional attributes of the
     * MTAN_TOKEN_CHOICE_REQUIRED step. The qs=0.9 in Produces lowers the server-side quality of
     * plain JSON, so a client that accepts both types equally gets application/vnd.api+json.
     */
    @POST
    @Deprecated
    @Path("/tokens/retrieve")
    @Produces({"application/vnd.api+json",
            "application/json;qs=0.9"})
    @Operation(
            summary = "List tokens",
            tags = "SMS/mTAN",
            description = """
                    > [!caution]
                    > This endpoint is deprecated. The number choices are returned as
                    <a href="#additionalTransactionApprovalAttributes">additional attributes</a> with the <tt>MTAN_TOKEN_CHOICE_REQUIRED</tt> next step code.
                    <p>Retrieves the set of active mTAN tokens.</p>
                    <div class="iam-resource-return">The collection of active mTAN tokens.</div>"""
    )
    @ApiResponse(responseCode = "200", description = "Available mTAN tokens retrieved.", content = {
            @Content(
                    mediaType = "application/vnd.api+json",
                    schema = @Schema(implementation = TransactionApprovalMtanTokenDataCollectionDocument.class)
            ),
            @Content(
                    mediaType = "application/json",
                    schema = @Schema(implementation = TransactionApprovalMtanTokenDataCollectionDocument.class)
            )
    })
    public Response retrieveMtanTokens() {
        // Reads the current token choices from the flow without changing its step.
        var result = mtanAuthentication.get().getNumberChoice();
        // Builds a collection document from the flow result. The arguments give the expected step
        // data type (MtanNumberChoices), the transfer type each token becomes
        // (TransactionApprovalMtanTokenData) and BaseChoiceToken::getId as the source of each
        // resource id.
        return FlowResultToCollectionDocumentMapper.flowResultDataToCollectionDocumentMapper(mapper, mapperFacade)
                .map(result, MtanOtpCheckingStep.MtanNumberChoices.class, TransactionApprovalMtanTokenData.class,
                        AuthenticationFailed.BaseChoiceToken::getId);
    }

    /**
     * Selects the token and, on success, adds resend-possible information to the response. The id
     * path segment is limited to 1 to 50 characters by the Size constraint, so an empty or
     * 51-character id is rejected before the flow is called.
     */
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "mTAN token successfully selected, OTP sent.", content = {
                    @Content(
                            mediaType = "application/vnd.api+json",
                            schema = @Schema(implementation = TransactionApprovalFlowResultDataResourceDocument.class),
                            examples = @ExampleObject(name = "Flow result", value = FLOW_RESULT_EXAMPLE_RESPONSE)
                    ),
                    @Content(
                            mediaType = "application/json",
                            schema = @Schema(implementation = TransactionApprovalFlowResultDataResourceDocument.class),
                            examples = @ExampleObject(name = "Flow result", value = FLOW_RESULT_EXAMPLE_RESPONSE)
                    )
            }),
            @ApiResponse(responseCode = "400", description = """
                    <div class="iam-error-code"><table>
                    <tr>
                    <td>MTAN_TOKEN_CHOICE_FAILED</td>
                    <td>Invalid mTAN token ID. Retry with valid ID.</td>
                    </tr>
                    </table>
                    </div>
                    <br>Possible next step: <tt>MTAN_TOKEN_CHOICE_REQUIRED</tt> (as documented <a href="#nextApprovalStepCodes">here</a>).
                    """,
                    content = {
                            @Content(
                                    mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
                            ),
                            @Content(
                                    mediaType = "application/json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
                            )
                    }),
            @ApiResponse(responseCode = "403", description = "Selection failed. The current transaction approval flow has been aborted.", content = {
                    @Content(
                            mediaType = "application/vnd.api+json",
                            schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
                    ),
                    @Content(
                            mediaType = "application/json",
                            schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
                    )
            })
    })
    @POST
    @Path("/tokens/{id}/select")
    @Produces({"application/vnd.api+json",
            "application/json;qs=0.9"})
    @Operation(
            tags = "SMS/mTAN",
            summary = "Select token",
            description = """
                    Selects one of the active mTAN tokens (phone numbers) for sending the OTP to.
                    <div class="iam-resource-return">Whether the token selection and sending of the OTP was successful. Gives information about the next transaction approval step required.
                     Additionally, the response includes information about the possibility of an OTP resend.
                     <p><b>Deprecated:</b> The 'included' section containing resend information is deprecated and will be removed in a future version.
                     The resend information is returned as <a href="#additionalTransactionApprovalAttributes">additional attribute</a>
                     with the <tt>MTAN_OTP_REQUIRED</tt> next step code.</p></div>"""
    )
    public Response selectMtanToken(@Parameter(description = "the ID of the selected mTAN token.") @PathParam("id") @Size(min = 1, max = 50) String id) {
        // The selection runs first; the resend check below is only meaningful once a token is
        // chosen.
        var selectResult = mtanAuthentication.get().selectMtanToken(id);

        // On a failed selection the resend query is skipped entirely and the failure result alone
        // decides the response.
        if (selectResult.isFailed()) {
            return mapper.toResponse(selectResult);
        }

        // Queried after the selection so that the resend information reflects the flow state after
        // the token was applied.
        var resendPossibleResult = mtanAuthentication.get().resendOtpPossible();
        // If this second call fails, its failure is returned instead of the successful selection
        // result, so the client sees an error even though the token was already selected.
        if (resendPossibleResult.isFailed()) {
            return mapper.toResponse(resendPossibleResult);
        }

        // The successful selection result stays the primary data; the resource object built from
        // the resend check is passed alongside it, which the example shows under included.
        return mapper.toResponse(selectResult, extractResourceObject(resendPossibleResult).build());
    }

    /**
     * Same two-step pattern as token selection: perform the resend, then attach whether a further
     * resend is possible.
     */
    @POST
    @Path("/otp/resend")
    @Produces({"application/vnd.api+json",
            "application/json;qs=0.9"})
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "The OTP has been resent.", content = {
                    @Content(
                            mediaType = "application/vnd.api+json",
                            schema = @Schema(implementation = TransactionApprovalFlowResultDataResourceDocument.class),
                            examples = @ExampleObject(name = "Flow result", value = FLOW_RESULT_EXAMPLE_RESPONSE)
                    ),
                    @Content(
                            mediaType = "application/json",
                            schema = @Schema(implementation = TransactionApprovalFlowResultDataResourceDocument.class),
                            examples = @ExampleObject(name = "Flow result", value = FLOW_RESULT_EXAMPLE_RESPONSE)
                    )
            }),
            @ApiResponse(responseCode = "400", description = """
                    <div class="iam-error-code"><table>
                    <tr>
                    <td>MTAN_OTP_RESEND_REFUSED</td>
                    <td>The OTP could not be resent.</td>
                    </tr>
                    </table>
                    </div>
                    <br>Possible next step: <tt>MTAN_OTP_REQUIRED</tt> (as documented <a href="#nextApprovalStepCodes">here</a>).
                    """,
                    content = {
                            @Content(
                                    mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
                            ),
                            @Content(
                                    mediaType = "application/json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
                            )
                    }),
            @ApiResponse(responseCode = "403", description = "Resend failed. The current transaction approval flow has been aborted.", content = {
                    @Content(
                            mediaType = "application/vnd.api+json",
                            schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
                    ),
                    @Content(
                            mediaType = "application/json",
                            schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
                    )
            })
    })
    @Operation(
            tags = "SMS/mTAN",
            summary = "Resend OTP",
            description = """
                    Resends the mTAN OTP by SMS.
                    <div class="iam-resource-return">Whether the resend was successful and informs about the <tt>nextStep</tt>.
                     Additionally, the response includes information about the possibility of an OTP resend.
                     <p><b>Deprecated:</b> The 'included' section containing resend information is deprecated and will be removed in a future version.
                     The resend information is returned as <a href="#additionalTransactionApprovalAttributes">additional attribute</a>
                     with the <tt>MTAN_OTP_REQUIRED</tt> next step code.</p></div>"""
    )
    public Response resendMtanOtp() {
        // The resend is attempted first; a refused or aborted resend returns its failure
        // immediately without the second call.
        var resendResult = mtanAuthentication.get().resendOtp();
        if (resendResult.isFailed()) {
            return mapper.toResponse(resendResult);
        }

        // Asked after the resend so the answer accounts for the resend that just happened.
        var resendPossibleResult = mtanAuthentication.get().resendOtpPossible();
        if (resendPossibleResult.isFailed()) {
            return mapper.toResponse(resendPossibleResult);
        }

        // As with selection, the resend result stays the primary data and the resend-possible
        // resource travels with it.
        return mapper.toResponse(resendResult, extractResourceObject(resendPossibleResult).build());
    }

    /**
     * Marked deprecated; returns only the resend-possible data as a standalone document instead of
     * attaching it to a flow result.
     */
    @ApiResponse(responseCode = "200", description = "Returns information about a possible OTP resend.", content = {
            @Content(
                    mediaType = "application/vnd.api+json",
                    schema = @Schema(implementation = TransactionApprovalResendMtanOtpPossibleDataResourceDocument.class)
            ),
            @Content(
                    mediaType = "application/json",
                    schema = @Schema(implementation = TransactionApprovalResendMtanOtpPossibleDataResourceDocument.class)
            )
    })
    @Deprecated
    @POST
    @Path("/otp/resend-info/retrieve")
    @Produces({"application/vnd.api+json",
            "application/json;qs=0.9"})
    @Operation(
            summary = "Verify OTP resend possible",
            tags = "SMS/mTAN",
            description = """
            > [!caution]
            > This endpoint is deprecated. The resend information is returned as
            <a href="#additionalTransactionApprovalAttributes">additional attribute</a> with the <tt>MTAN_OTP_REQUIRED</tt> next step code.
            <p>Returns whether a new OTP can be resent by SMS.</p>
            <div class="iam-resource-return">Whether an OTP resend is possible or not.</div>"""
    )
    public Response retrieveResendInfo() {
        // A failed check is mapped like any other flow failure.
        var resendPossibleResult = mtanAuthentication.get().resendOtpPossible();
        if (resendPossibleResult.isFailed()) {
            return mapper.toResponse(resendPossibleResult);
        }
        // Unlike the other endpoints, this success path bypasses FlowResultMapper and wraps the
        // built resource's document in a plain 200 response.
        return Response.ok(extractResourceObject(resendPossibleResult).document()).build();
    }

    /**
     * Shared by the three endpoints that report resend possibility. Callers only pass results
     * whose isFailed() is false and build or wrap the returned builder themselves.
     */
    private ResourceObject.Builder<TransactionApprovalResendMtanOtpPossibleData> extractResourceObject(
            FlowResult resendPossibleResult) {
        // The result's data is required: orElseThrow raises NoSuchElementException when it is
        // empty, because not being failed does not by itself guarantee data. The data is copied by
        // Orika into the transfer class.
        var data = mapperFacade.map(resendPossibleResult.data().orElseThrow(),
                TransactionApprovalResendMtanOtpPossibleData.class);
        // The resource id comes from the flow result itself via ResourceIdentifierUtils, not from
        // the mapped data.
        return ResourceObject.builder(ResourceIdentifierUtils.getIdFor(resendPossibleResult), data);
    }

}
