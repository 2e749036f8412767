/*
 * Exposes the mTAN (SMS one-time password) step of a public self-service approval flow as JSON:API
 * POST endpoints. Each handler fetches an MtanOtpCheck from the injected provider, calls one
 * operation on it (check OTP, list number choices, select a token, resend, or ask whether resend
 * is possible), and hands the resulting FlowResult to FlowResultMapper, which builds the HTTP
 * response. Failed results always go straight to the mapper. Successful token selection and resend
 * results also get an included resource that repeats the resendPossible flag. The two deprecated
 * endpoints return bare data documents instead of a flow result.
 */
package com.taldezo.iam.publicselfservice.infrastructure.resource;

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
import com.taldezo.iam.publicselfservice.api.infrastructure.generated.transfer.response.PublicSelfServiceFlowResultDataResourceDocument;
import com.taldezo.iam.publicselfservice.infrastructure.generated.transfer.PublicSelfServiceMtanTokenDataCollectionDocument;
import com.taldezo.iam.publicselfservice.infrastructure.generated.transfer.PublicSelfServiceResendMtanOtpPossibleDataResourceDocument;
import com.taldezo.iam.publicselfservice.infrastructure.transfer.PublicSelfServiceMtanTokenData;
import com.taldezo.iam.publicselfservice.infrastructure.transfer.PublicSelfServiceResendMtanOtpPossibleData;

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
 * Handlers keep no per-request state of their own. Any state that links the calls, such as which
 * token was chosen before an OTP is resent, lives behind MtanOtpCheck.
 */
@Path("/approval/mtan")
public class PublicSelfServiceMtanApprovalResource {

	/**
	 * Shared OpenAPI example for the select and resend success responses. It shows the flow
	 * session as primary data and the resend flag both as an attribute and as an included resource
	 * of the deprecated resend-information type.
	 */
	private static final String FLOW_RESULT_EXAMPLE_RESPONSE = """
			{
				"meta": {
				  "type": "jsonapi.metadata.document",
				  "timestamp": "2025-07-03T11:11:42.240+02:00"
				},
				"included": [
				  {
					"type": "public-self-service.approval.mtan.otp.resend.information",
					"id": "797271294",
					"attributes": {
					  "otpResendPossible": false
					}
				  }
				],
				"data": {
				  "type": "public-self-service.session",
				  "id": "516534791446228062",
				  "attributes": {
					"nextAuthStep": "MTAN_OTP_REQUIRED",
					"phoneNumber": "+41799876543",
					"resendPossible": false
				  }
				}
			}
			""";
	/**
	 * Turns FlowResult instances into responses, both with and without an included resource. It
	 * also serves as the base mapper for the collection-document helper in retrieveMtanTokens.
	 */
	private final FlowResultMapper mapper;
	/**
	 * Orika facade used to convert raw flow data, such as number choices or the resend flag, into
	 * transfer types.
	 */
	private final MapperFacade mapperFacade;
	/**
	 * Held as a Provider so each handler resolves an MtanOtpCheck through get() when it runs, not
	 * once at construction.
	 */
	private final Provider<MtanOtpCheck> mtanAuthentication;

	@Inject
	public PublicSelfServiceMtanApprovalResource(FlowResultMapper mapper, MapperFacade mapperFacade,
			Provider<MtanOtpCheck> mtanAuthentication) {
		this.mapper = mapper;
		this.mapperFacade = mapperFacade;
		this.mtanAuthentication = mtanAuthentication;
	}

	@POST
	@Path("/otp/check")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({"application/vnd.api+json", MediaType.APPLICATION_JSON + ";qs=0.9"})
	@Operation(summary = "Check mTAN OTP",
			description = """
					Checks the submitted mTAN OTP. Note that unlike identity verification, approval REST calls require an existing user
					and cannot prevent username enumeration.
					<div class="iam-resource-return">Whether the check was successful. Gives information about the next step required.</div>""",
			tags = {"SMS/mTAN"})
	@ApiResponses({@ApiResponse(responseCode = "200", description = "OTP successfully verified.", content = {
			@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class)),
			@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class))}),
					   @ApiResponse(responseCode = "400", description = """
							   <div class="iam-error-code"><table>
							   <tr>
							   <td>MTAN_OTP_WRONG</td>
							   <td>OTP could not be validated successfully. Retry with correct OTP.</td>
							   </tr>
							   </table>
							   </div>
							   <br>Possible next step: <tt>MTAN_OTP_REQUIRED</tt> (as documented <a href="#nextPublicSelfServiceStepCodes">here</a>).
							   """, content = {
							   @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							   @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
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
							   <br>The current public self-service flow has been aborted.
							   <br>Possible next step: none.
							   """,
							   content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
										  @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})})
	public Response checkMtanOtp(
			@Parameter(description = "Request containing the mTAN OTP.") @NotNull @Valid GenericOtpCheckRequest request) {
		// The submitted code is wrapped as an UnverifiedOtp before checking. The mapper handles
		// success and failure alike, so wrong or expired codes reach the client as the 400 or 403
		// error documents declared above.
		var result = mtanAuthentication.get().checkOtp(UnverifiedOtp.unverifiedOtp(request.getOtp()));
		return mapper.toResponse(result);

	}

	/**
	 * The number choices are still reachable here, but the same data now travels as additional
	 * attributes of the MTAN_TOKEN_CHOICE_REQUIRED step.
	 */
	@Deprecated
	@POST
	@Produces({"application/vnd.api+json", MediaType.APPLICATION_JSON + ";qs=0.9"})
	@Path("/tokens/retrieve")
	@Operation(summary = "List tokens",
			description = """
					> [!caution]
					> This endpoint is deprecated. The number choices are returned as
					<a href="#additionalPublicSelfServiceAttributes">additional attributes</a> with the <tt>MTAN_TOKEN_CHOICE_REQUIRED</tt> next step code.
					<p>Retrieves the set of active mTAN tokens.</p>
					<div class="iam-resource-return">The collection of active mTAN tokens.</div>""",
			tags = {"SMS/mTAN"})
	@ApiResponse(responseCode = "200", description = "Available mTAN tokens retrieved.", content = {
			@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = PublicSelfServiceMtanTokenDataCollectionDocument.class)),
			@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = PublicSelfServiceMtanTokenDataCollectionDocument.class))})
	public Response retrieveMtanTokens() {
		// Asks the flow for the phone numbers the user may pick from. The result is expected to
		// carry MtanNumberChoices data for the mapping below.
		var result = mtanAuthentication.get().getNumberChoice();
		// Builds a collection document from the MtanNumberChoices data, with one
		// PublicSelfServiceMtanTokenData per choice. Each element is cast to
		// AuthenticationFailed.BaseChoiceToken and its getId() becomes the resource id, so the
		// choices must be of that type. That id is the one a client passes to selectMtanToken.
		return FlowResultToCollectionDocumentMapper.flowResultDataToCollectionDocumentMapper(mapper, mapperFacade)
				.map(result, MtanOtpCheckingStep.MtanNumberChoices.class, PublicSelfServiceMtanTokenData.class,
						mtanToken -> ((AuthenticationFailed.BaseChoiceToken) mtanToken).getId());
	}

	/**
	 * The id path segment must be 1 to 50 characters long. It should be one of the ids returned as
	 * number choices.
	 */
	@POST
	@Produces({"application/vnd.api+json", MediaType.APPLICATION_JSON + ";qs=0.9"})
	@Path("/tokens/{id}/select")
	@Operation(summary = "Select token",
			description = """
					Selects one of the active mTAN tokens (phone numbers) for sending the OTP to.
					<div class="iam-resource-return">Whether the token selection and sending of the OTP was successful. Gives information about the next step required.
					 Additionally, the response includes information about the possibility of an OTP resend.
					 <p><b>Deprecated:</b> The 'included' section containing resend information is deprecated and will be removed in a future version.
					 The resend information is returned as <a href="#additionalPublicSelfServiceAttributes">additional attribute</a>
					 with the <tt>MTAN_OTP_REQUIRED</tt> next step code.</p></div>""",
			tags = {"SMS/mTAN"})
	@ApiResponses({@ApiResponse(responseCode = "200", description = "mTAN token successfully selected, OTP sent.", content = {
			@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class), examples = @ExampleObject(name = "Flow result", value = FLOW_RESULT_EXAMPLE_RESPONSE)),
			@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class), examples = @ExampleObject(name = "Flow result", value = FLOW_RESULT_EXAMPLE_RESPONSE))}),
					   @ApiResponse(responseCode = "400", description = """
							   <div class="iam-error-code"><table>
							   <tr>
							   <td>MTAN_TOKEN_CHOICE_FAILED</td>
							   <td>Invalid mTAN token ID. Retry with valid ID.</td>
							   </tr>
							   </table>
							   </div>
							   <br>Possible next step: <tt>MTAN_TOKEN_CHOICE_REQUIRED</tt> (as documented <a href="#nextStepCodes">here</a>).
							   """, content = {
							   @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							   @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
					   @ApiResponse(responseCode = "403", description = "Selection failed. The current public self-service flow has been aborted.",
							   content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
										  @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})})
	public Response selectMtanToken(
			@Parameter(description = "the ID of the selected mTAN token.") @PathParam("id") @Size(min = 1, max = 50) String id) {
		// Selecting a token also triggers sending the OTP to that number, according to the 200
		// response description.
		var selectResult = mtanAuthentication.get().selectMtanToken(id);
		// Failed selections skip the included resend resource. An invalid id yields the error
		// mapping, with MTAN_TOKEN_CHOICE_REQUIRED as the possible next step, and no included
		// resend resource.
		if (selectResult.isFailed()) {
			return mapper.toResponse(selectResult);
		}
		// On success the resendPossible additional attribute is copied into an included resource.
		// Clients that still read the deprecated 'included' section therefore see the same flag as
		// the new attribute.
		return responseWithIncludedResendMtanOptPossibleResource(selectResult);
	}

	@POST
	@Produces({"application/vnd.api+json", MediaType.APPLICATION_JSON + ";qs=0.9"})
	@Path("/otp/resend")
	@Operation(summary = "Resend OTP",
			description = """
					Resends the mTAN OTP by SMS.
					<div class="iam-resource-return">Whether the resend was successful and informs about the <tt>nextStep</tt>.
					 Additionally, the response includes information about the possibility of an OTP resend.
					 <p><b>Deprecated:</b> The 'included' section containing resend information is deprecated and will be removed in a future version.
					 The resend information is returned as <a href="#additionalPublicSelfServiceAttributes">additional attribute</a>
					 with the <tt>MTAN_OTP_REQUIRED</tt> next step code.</p></div>""",
			tags = {"SMS/mTAN"})
	@ApiResponses({@ApiResponse(responseCode = "200", description = "The OTP has been resent.", content = {
			@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class), examples = @ExampleObject(name = "Flow result", value = FLOW_RESULT_EXAMPLE_RESPONSE)),
			@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class), examples = @ExampleObject(name = "Flow result", value = FLOW_RESULT_EXAMPLE_RESPONSE))}),
					   @ApiResponse(responseCode = "400", description = """
							   <div class="iam-error-code"><table>
							   <tr>
							   <td>MTAN_OTP_RESEND_REFUSED</td>
							   <td>The OTP could not be resent.</td>
							   </tr>
							   </table>
							   </div>
							   <br>Possible next step: <tt>MTAN_OTP_REQUIRED</tt> (as documented <a href="#nextPublicSelfServiceStepCodes">here</a>).
							   """,
							   content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
										  @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
					   @ApiResponse(responseCode = "403", description = "Resend failed. The current public self-service flow has been aborted.",
							   content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
										  @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})})
	public Response resendMtanOtp() {
		// Resends the OTP to the number chosen earlier in the flow. The selection is not passed in
		// here, so it must already be held by MtanOtpCheck.
		var resendResult = mtanAuthentication.get().resendOtp();
		// A refused resend maps to MTAN_OTP_RESEND_REFUSED (400), or to an aborted flow (403),
		// without an included resource.
		if (resendResult.isFailed()) {
			return mapper.toResponse(resendResult);
		}
		// Same success shape as selectMtanToken, so both endpoints match
		// FLOW_RESULT_EXAMPLE_RESPONSE.
		return responseWithIncludedResendMtanOptPossibleResource(resendResult);
	}

	/**
	 * Replaced by the resendPossible additional attribute on the MTAN_OTP_REQUIRED step.
	 */
	@Deprecated
	@POST
	@Produces({"application/vnd.api+json", MediaType.APPLICATION_JSON + ";qs=0.9"})
	@Path("/otp/resend-info/retrieve")
	@Operation(summary = "Verify OTP resend possible",
			description = """
					> [!caution]
					> This endpoint is deprecated. The resend information is returned as
					<a href="#additionalPublicSelfServiceAttributes">additional attribute</a> with the <tt>MTAN_OTP_REQUIRED</tt> next step code.
					<p>Returns whether a new OTP can be resent by SMS.</p>
					<div class="iam-resource-return">Whether an OTP resend is possible or not.</div>""",
			tags = {"SMS/mTAN"})
	@ApiResponse(responseCode = "200", description = "Returns information about a possible OTP resend.", content = {
			@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = PublicSelfServiceResendMtanOtpPossibleDataResourceDocument.class)),
			@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = PublicSelfServiceResendMtanOtpPossibleDataResourceDocument.class))})
	public Response retrieveResendInfo() {
		// Only the resend capability is queried here; no SMS is sent by this call.
		var resendPossibleResult = mtanAuthentication.get().resendOtpPossible();
		// The isFailed check must come before extractResourceObject. That method calls orElseThrow
		// on the result data, which a failed result is not guaranteed to carry.
		if (resendPossibleResult.isFailed()) {
			return mapper.toResponse(resendPossibleResult);
		}
		// Unlike the other endpoints, success returns only a resource document for the resend
		// flag, not the flow result with its next step.
		return Response.ok(extractResourceObject(resendPossibleResult).document()).build();
	}

	/**
	 * Reads the resend possible additional attribute and adds it as included {@link PublicSelfServiceResendMtanOtpPossibleData} resource
	 * to the response of the flow result.
	 *
	 * @param flowResult the flow result
	 * @return the adjusted response
	 */
	private Response responseWithIncludedResendMtanOptPossibleResource(FlowResult flowResult) {
		// The value is read from the additional attributes under the key "resendPossible" and cast
		// to Boolean, so any other stored type makes the cast throw. The boxed value goes into the
		// transfer object as it is, without conversion to a primitive.
		var resendPossible = (Boolean) flowResult.additionalAttributes().get("resendPossible");
		// The transfer object wraps just the flag. In the example response it appears as the
		// otpResendPossible attribute of the included resource.
		var dataToInclude = new PublicSelfServiceResendMtanOtpPossibleData(resendPossible);
		// The mapper builds the normal flow-result response and adds dataToInclude as an included
		// resource typed by the given class.
		return mapper.toResponseWithIncludedResource(flowResult, dataToInclude, PublicSelfServiceResendMtanOtpPossibleData.class);
	}

	private ResourceObject.Builder<PublicSelfServiceResendMtanOtpPossibleData> extractResourceObject(FlowResult resendPossibleResult) {
		// orElseThrow fails when the result carries no data, so callers must only pass successful
		// results. Orika converts the raw flow data into the transfer type.
		var data = mapperFacade.map(resendPossibleResult.data().orElseThrow(), PublicSelfServiceResendMtanOtpPossibleData.class);
		// The resource id comes from the flow result through ResourceIdentifierUtils, not from the
		// mapped data. The builder is returned unfinished, and retrieveResendInfo calls document()
		// on it.
		return ResourceObject.builder(ResourceIdentifierUtils.getIdFor(resendPossibleResult), data);
	}
}
