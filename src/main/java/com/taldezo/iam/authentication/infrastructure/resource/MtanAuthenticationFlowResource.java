/*
 * Exposes the mobile TAN (mTAN) step of an authentication flow as JAX-RS POST endpoints under the
 * /mtan path: check an OTP, list tokens, select a token, resend the OTP and ask whether a resend
 * is possible. Each endpoint calls get() on the injected Provider once, calls one method on the
 * MtanOtpCheck it returns and receives a FlowResult. FlowResultMapper turns that FlowResult into
 * the HTTP Response, so the status codes and error bodies in the OpenAPI annotations come from how
 * the mapper renders the result, not from logic in this class. Select and resend also attach a
 * resend-possible resource to the JSON:API "included" section, but only when their result has not
 * failed. The class holds no state of its own beyond the three injected collaborators.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import com.taldezo.iam.authentication.infrastructure.generated.transfer.response.AuthMtanTokenDataCollectionDocument;
import com.taldezo.iam.authentication.infrastructure.generated.transfer.response.ResendMtanOtpPossibleDataResourceDocument;
import com.taldezo.iam.authentication.infrastructure.transfer.response.AuthMtanTokenData;
import com.taldezo.iam.authentication.infrastructure.transfer.response.ResendMtanOtpPossibleData;
import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.auth.api.infrastructure.generated.transfer.response.AuthenticationFlowResultDataResourceDocument;
import com.taldezo.iam.flow.infrastructure.mapper.FlowResultToCollectionDocumentMapper;
import com.taldezo.iam.flow.shared.application.service.mtan.MtanOtpCheck;
import com.taldezo.iam.flow.shared.domain.model.mtan.MtanOtpCheckingStep;
import com.taldezo.iam.flow.shared.infrastructure.transfer.request.GenericOtpCheckRequest;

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
import jakarta.ws.rs.core.Response;

import ma.glasnost.orika.MapperFacade;

@Path("/mtan")
public class MtanAuthenticationFlowResource {

    /**
     * Sample JSON:API document used only as the OpenAPI example for the 200 responses of select
     * and resend; no runtime code reads it. It shows the shape that
     * responseWithIncludedResendMtanOptPossibleResource produces: the flow data, plus one included
     * resource whose otpResendPossible value matches the data attribute resendPossible (both false
     * here).
     */
    private static final String FLOW_RESULT_EXAMPLE_RESPONSE =
            """
                    {
                      "meta": {
                    	"type": "jsonapi.metadata.document",
                    	"timestamp": "2025-07-03T10:24:42.234+02:00"
                      },
                      "included": [
                    	{
                    	  "type": "authentication.mtan.otp.resend.information",
                    	  "id": "3150159828",
                    	  "attributes": {
                    		"otpResendPossible": false
                    	  }
                    	}
                      ],
                      "data": {
                    	"type": "authentication.session",
                    	"id": "803482101671883154",
                    	"attributes": {
                    	  "nextAuthStep": "MTAN_OTP_REQUIRED",
                    	  "phoneNumber": "+41761234567",
                    	  "resendPossible": false
                    	}
                      }
                    }
                    """;

    /**
     * Converts a FlowResult into a Response. Three variants are used: toResponse for the plain
     * flow result and for any failed result, toResponseWithData for the resend-info endpoint, and
     * toResponseWithIncludedResource for successful select and resend calls.
     */
    private final FlowResultMapper mapper;
    /**
     * Orika facade that only retrieveMtanTokens uses, passed to the collection-document mapper
     * factory together with the flow result mapper.
     */
    private final MapperFacade mapperFacade;
    /**
     * Held as a Provider instead of a direct MtanOtpCheck, so each endpoint gets its instance by
     * calling get() when the request runs rather than once at construction. Which instance that
     * returns depends on how the injector scopes MtanOtpCheck.
     */
    private final Provider<MtanOtpCheck> mtanAuthentication;

    /**
     * Constructor injection keeps all three collaborators final; the constructor only stores the
     * references and does no other work.
     */
    @Inject
    public MtanAuthenticationFlowResource(
            FlowResultMapper mapper, MapperFacade mapperFacade, Provider<MtanOtpCheck> mtanAuthentication) {
        // None of the three arguments is null-checked here; a missing binding would only fail
        // later, when an endpoint first uses that field.
        this.mapper = mapper;
        this.mapperFacade = mapperFacade;
        this.mtanAuthentication = mtanAuthentication;
    }

    /**
     * Validate a provided OTP of the Mobile TAN flow.
     */
    @ApiResponses(
            value = {
                @ApiResponse(
                        responseCode = "200",
                        description = "Authentication successful or further steps required.",
                        content = {
                            @Content(
                                    mediaType = "application/vnd.api+json",
                                    schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
                            @Content(
                                    mediaType = "application/json",
                                    schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
                        }),
                @ApiResponse(
                        responseCode = "400",
                        description =
                                """
                                <div class="iam-error-code"><table>
                                <tr>
                                <td>MTAN_OTP_WRONG</td>
                                <td>OTP could not be validated successfully. Retry with correct OTP.</td>
                                </tr>
                                </table>
                                </div>
                                <br>Possible next step: <tt>MTAN_OTP_REQUIRED</tt> (as documented <a href="#nextAuthStepCodes">here</a>).
                                """,
                        content = {
                            @Content(
                                    mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(
                                    mediaType = "application/json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                        }),
                @ApiResponse(
                        responseCode = "403",
                        description =
                                """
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
                                <br>The current authentication flow has been aborted.
                                <br>Possible next step: none.
                                """,
                        content = {
                            @Content(
                                    mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(
                                    mediaType = "application/json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                        })
            })
    @Operation(
            description =
                    """
                    Checks the submitted mTAN OTP.
                    <div class="iam-resource-return">Whether the check was successful. If the attribute <tt>nextAuthStep</tt> is present in the response,
                     further steps are required to successfully authenticate. If the attribute is missing, the user is
                     successfully authenticated.</div>""",
            tags = "SMS/mTAN",
            summary = "Check mTAN OTP")
    @POST
    @Path("/otp/check")
    @Consumes("application/json")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response checkMtanOtp(
            @Parameter(description = "Request containing the mTAN OTP.") @NotNull @Valid
                    GenericOtpCheckRequest request) {
        // When Bean Validation runs, @NotNull and @Valid reject a missing or invalid body before
        // this line executes. The raw OTP string is wrapped as an UnverifiedOtp and handed to
        // checkOtp, which decides whether it matches and returns the resulting FlowResult.
        FlowResult result = mtanAuthentication.get().checkOtp(UnverifiedOtp.unverifiedOtp(request.getOtp()));
        // Success, a wrong OTP with retries left (documented as 400) and an aborted flow
        // (documented as 403) all come back as a FlowResult. The mapper alone chooses the status
        // and body; this method adds nothing of its own.
        return mapper.toResponse(result);
    }

    /**
     * Retrieve all active mTAN tokens that can be selected to get the OTP.
     *
     * @deprecated This endpoint is deprecated. The available mTAN tokens are
     *     returned as additional auth attributes with the MTAN_TOKEN_CHOICE_REQUIRED next step code.
     */
    @Deprecated
    @ApiResponse(
            responseCode = "200",
            description = "Available mTAN tokens retrieved.",
            content = {
                @Content(
                        mediaType = "application/vnd.api+json",
                        schema = @Schema(implementation = AuthMtanTokenDataCollectionDocument.class)),
                @Content(
                        mediaType = "application/json",
                        schema = @Schema(implementation = AuthMtanTokenDataCollectionDocument.class)),
            })
    @Operation(
            description =
                    """
                    > [!caution]
                    > This endpoint is deprecated. The number choices are returned as
                    <a href="#additionalAuthAttributes">additional attributes</a> with the <tt>MTAN_TOKEN_CHOICE_REQUIRED</tt> next step code.
                    <p>Retrieves the set of active mTAN tokens.</p>
                    <div class="iam-resource-return">The collection of active mTAN tokens.</div>""",
            tags = "SMS/mTAN",
            summary = "List tokens")
    @POST
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Path("/tokens/retrieve")
    public Response retrieveMtanTokens() {
        // Asks the flow for the selectable tokens. In this deprecated path, that list travels as a
        // MtanOtpCheckingStep.MtanNumberChoices payload inside the FlowResult.
        FlowResult result = mtanAuthentication.get().getNumberChoice();
        // The factory combines both mappers. map receives the result, the payload class to look
        // for (MtanNumberChoices), the JSON:API data class each choice becomes (AuthMtanTokenData)
        // and a function that supplies each resource's id. Every choice must be an
        // AuthenticationFailed.BaseChoiceToken, or the cast in the lambda throws
        // ClassCastException. The id returned here is the value a client later passes to
        // /tokens/{id}/select.
        return FlowResultToCollectionDocumentMapper.flowResultDataToCollectionDocumentMapper(mapper, mapperFacade)
                .map(
                        result,
                        MtanOtpCheckingStep.MtanNumberChoices.class,
                        AuthMtanTokenData.class,
                        choice -> ((AuthenticationFailed.BaseChoiceToken) choice).getId());
    }

    /**
     * Set the mTAN token the OTP shall be sent to.
     */

    @ApiResponses(
            value = {
                @ApiResponse(
                        responseCode = "200",
                        description = "mTAN token successfully selected, OTP sent.",
                        content = {
                            @Content(
                                    mediaType = "application/vnd.api+json",
                                    schema =
                                            @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class),
                                    examples = {
                                        @ExampleObject(name = "Flow result", value = FLOW_RESULT_EXAMPLE_RESPONSE)
                                    }),
                            @Content(
                                    mediaType = "application/json",
                                    schema =
                                            @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class),
                                    examples = {
                                        @ExampleObject(name = "Flow result", value = FLOW_RESULT_EXAMPLE_RESPONSE)
                                    }),
                        }),
                @ApiResponse(
                        responseCode = "400",
                        description =
                                """
                                <div class="iam-error-code"><table>
                                <tr>
                                <td>MTAN_TOKEN_CHOICE_FAILED</td>
                                <td>Invalid mTAN token ID. Retry with valid ID.</td>
                                </tr>
                                </table>
                                </div>
                                <br>Possible next step: <tt>MTAN_TOKEN_CHOICE_REQUIRED</tt> (as documented <a href="#nextAuthStepCodes">here</a>).
                                """,
                        content = {
                            @Content(
                                    mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(
                                    mediaType = "application/json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                        }),
                @ApiResponse(
                        responseCode = "403",
                        description = "Selection failed. The current authentication flow has been aborted.",
                        content = {
                            @Content(
                                    mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(
                                    mediaType = "application/json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                        }),
            })
    @Operation(
            description =
                    """
                    Selects one of the active mTAN tokens (phone numbers) for sending the OTP to.
                    <div class="iam-resource-return">Whether the token selection and sending of the OTP was successful. Gives information about the next authentication step required.
                     Additionally, the response includes information about the possibility of an OTP resend.
                     <p><b>Deprecated:</b> The 'included' section containing resend information is deprecated and will be removed in a future version.
                     The resend information is returned as <a href="#additionalAuthAttributes">additional attribute</a>
                     with the <tt>MTAN_OTP_REQUIRED</tt> next step code.</p></div>""",
            tags = "SMS/mTAN",
            summary = "Select token")
    @POST
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Path("/tokens/{id}/select")
    public Response selectMtanToken(
            @Parameter(description = "the ID of the selected mTAN token.") @PathParam("id") @Size(min = 1, max = 50)
                    String id) {
        // A path segment is always present for {id}, and when validation is active @Size limits it
        // to 1 to 50 characters before this call. Going by the annotations, a successful selection
        // both records the token and sends the OTP to it, so one call covers both effects.
        FlowResult selectResult = mtanAuthentication.get().selectMtanToken(id);
        // A failed selection is rendered as a plain flow result. The error response therefore
        // never carries the included resend resource, and the helper's read of "resendPossible" is
        // never reached for a failure.
        if (selectResult.isFailed()) {
            // The mapper turns this failure into the documented error response: 400 with
            // MTAN_TOKEN_CHOICE_FAILED when the client may retry, or 403 when the flow has been
            // aborted.
            return mapper.toResponse(selectResult);
        }
        // On success, the flow data is returned together with the included resend-possible
        // resource, matching FLOW_RESULT_EXAMPLE_RESPONSE.
        return responseWithIncludedResendMtanOptPossibleResource(selectResult);
    }

    /**
     * Resend a new mTAN OTP to the selected token.
     */

    @ApiResponses(
            value = {
                @ApiResponse(
                        responseCode = "200",
                        description = "The OTP has been resent.",
                        content = {
                            @Content(
                                    mediaType = "application/vnd.api+json",
                                    schema =
                                            @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class),
                                    examples = {
                                        @ExampleObject(name = "Flow result", value = FLOW_RESULT_EXAMPLE_RESPONSE)
                                    }),
                            @Content(
                                    mediaType = "application/json",
                                    schema =
                                            @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class),
                                    examples = {
                                        @ExampleObject(name = "Flow result", value = FLOW_RESULT_EXAMPLE_RESPONSE)
                                    }),
                        }),
                @ApiResponse(
                        responseCode = "400",
                        description =
                                """
                                <div class="iam-error-code"><table>
                                <tr>
                                <td>MTAN_OTP_RESEND_REFUSED</td>
                                <td>The OTP could not be resent.</td>
                                </tr>
                                </table>
                                </div>
                                <br>Possible next step: <tt>MTAN_OTP_REQUIRED</tt> (as documented <a href="#nextAuthStepCodes">here</a>).
                                """,
                        content = {
                            @Content(
                                    mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(
                                    mediaType = "application/json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                        }),
                @ApiResponse(
                        responseCode = "403",
                        description = "Resend failed. The current authentication flow has been aborted.",
                        content = {
                            @Content(
                                    mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(
                                    mediaType = "application/json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                        })
            })
    @Operation(
            description =
                    """
                    Resends the mTAN OTP by SMS.
                    <div class="iam-resource-return">Whether the resend was successful and informs about the <tt>nextAuthStep</tt>.
                     Additionally, the response includes information about the possibility of an OTP resend.
                     <p><b>Deprecated:</b> The 'included' section containing resend information is deprecated and will be removed in a future version.
                     The resend information is returned as <a href="#additionalAuthAttributes">additional attribute</a>
                     with the <tt>MTAN_OTP_REQUIRED</tt> next step code.</p></div>""",
            tags = "SMS/mTAN",
            summary = "Resend authentication OTP")
    @POST
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Path("/otp/resend")
    public Response resendMtanOtp() {
        // Triggers a new SMS for the token already selected. This relies on an earlier successful
        // call to /tokens/{id}/select within the same flow, a precondition that MtanOtpCheck, not
        // this resource, enforces.
        FlowResult resendResult = mtanAuthentication.get().resendOtp();
        // Same branching as selectMtanToken: a failure such as MTAN_OTP_RESEND_REFUSED skips the
        // included section, so the helper only ever sees results that did not fail.
        if (resendResult.isFailed()) {
            // The error response carries no included resend resource; only the mapper's rendering
            // of the failed result is returned.
            return mapper.toResponse(resendResult);
        }
        // After a successful resend, the included resource reports whether yet another resend is
        // allowed, taken from this result's additional attributes.
        return responseWithIncludedResendMtanOptPossibleResource(resendResult);
    }

    /**
     * Checks whether a resend of the mTAN OTP is possible.
     *
     * @deprecated This endpoint is deprecated. The resend information is returned as
     * an additional auth attribute with the MTAN_OTP_REQUIRED next step code.
     */
    @Deprecated
    @ApiResponse(
            responseCode = "200",
            description = "Returns information about a possible OTP resend.",
            content = {
                @Content(
                        mediaType = "application/vnd.api+json",
                        schema = @Schema(implementation = ResendMtanOtpPossibleDataResourceDocument.class)),
                @Content(
                        mediaType = "application/json",
                        schema = @Schema(implementation = ResendMtanOtpPossibleDataResourceDocument.class))
            })
    @Operation(
            description =
                    """
                    > [!caution]
                    > This endpoint is deprecated. The resend information is returned as
                    <a href="#additionalAuthAttributes">additional attribute</a> with the <tt>MTAN_OTP_REQUIRED</tt> next step code.
                    <p>Returns whether a new OTP can be resent by SMS.</p>
                    <div class="iam-resource-return">Whether an OTP resend is possible or not.</div>""",
            tags = "SMS/mTAN",
            summary = "Verify OTP resend possible")
    @POST
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Path("/otp/resend-info/retrieve")
    public Response retrieveResendInfo() {
        // Deprecated endpoint that asks the flow whether a resend is allowed. Unlike the select
        // and resend endpoints, it has no failed-result branch, so every outcome goes straight to
        // the mapper.
        FlowResult resendPossibleResult = mtanAuthentication.get().resendOtpPossible();
        // toResponseWithData receives ResendMtanOtpPossibleData as the target class, so the body
        // is a single resource of that type and not the generic flow-result document.
        return mapper.toResponseWithData(resendPossibleResult, ResendMtanOtpPossibleData.class);
    }

    /**
     * Shared by selectMtanToken and resendMtanOtp, and only called after each has checked that
     * isFailed() is false. It copies the resendPossible flag into a separate resource so that
     * clients reading the deprecated "included" section and clients reading the additional
     * attributes see the same value.
     */
    private Response responseWithIncludedResendMtanOptPossibleResource(FlowResult flowResult) {
        // The value under the "resendPossible" key must be a Boolean, or the cast throws
        // ClassCastException. The Boolean wrapper type is kept here as it stands. In the
        // documented example the attribute is false, so the included resource is built with false
        // and appears as otpResendPossible false.
        var dataToInclude = new ResendMtanOtpPossibleData((Boolean) flowResult.additionalAttributes().get("resendPossible"));
        // The mapper renders flowResult as the primary data and adds dataToInclude as an included
        // resource. The class argument tells it which type the included resource is serialized as.
        return mapper.toResponseWithIncludedResource(
                flowResult, dataToInclude, ResendMtanOtpPossibleData.class);
    }
}
