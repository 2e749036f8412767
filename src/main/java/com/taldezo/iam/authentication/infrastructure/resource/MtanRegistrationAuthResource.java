/*
 * Exposes the mTAN token registration steps of an authentication flow as JSON endpoints under one
 * base path. The start endpoint builds a field map from the request and hands it to the user-data
 * edit service, and the info endpoint reads the current edit state back. The OTP, IAK, resend-info
 * and resend endpoints delegate to the mTAN verification service. Every handler returns a Response
 * built by a mapper from the service's FlowResult, so status codes and the body shape come from
 * the mapper rather than from this class.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import com.taldezo.iam.authentication.infrastructure.generated.transfer.response.AuthenticationMtanRegistrationTokenInformationDataResourceDocument;
import com.taldezo.iam.authentication.infrastructure.generated.transfer.response.ResendMtanOtpPossibleDataResourceDocument;
import com.taldezo.iam.authentication.infrastructure.transfer.request.AuthenticationCheckIakRequest;
import com.taldezo.iam.authentication.infrastructure.transfer.request.MtanTokenRegistrationAuthRequest;
import com.taldezo.iam.authentication.infrastructure.transfer.response.AuthenticationMtanRegistrationTokenInformationData;
import com.taldezo.iam.authentication.infrastructure.transfer.response.ResendMtanOtpPossibleData;
import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.auth.api.infrastructure.generated.transfer.response.AuthenticationFlowResultDataResourceDocument;
import com.taldezo.iam.flow.infrastructure.mapper.ValidationResultMapper;
import com.taldezo.iam.flow.shared.application.service.MtanVerification;
import com.taldezo.iam.flow.shared.application.service.data.UserDataEdit;
import com.taldezo.iam.flow.shared.domain.model.mtan.Iak;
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
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;

/**
 * Every method path below is relative to this base, and JAX-RS ignores a leading slash in a
 * method-level path, so "start" and "/otp/check" resolve the same way, to /mtan/registration/start
 * and /mtan/registration/otp/check.
 */
@Path("/mtan/registration")
public class MtanRegistrationAuthResource {

	/**
	 * OpenAPI example shown only for the 200 responses of the resend endpoint. It mirrors what
	 * resendMtanOtp builds: the session result as data, plus a resend-information resource under
	 * included whose otpResendPossible attribute comes from the same flag as the session's
	 * resendPossible.
	 */
	private static final String FLOW_RESULT_EXAMPLE_RESPONSE = """
		{
			"meta": {
			  "type": "jsonapi.metadata.document",
			  "timestamp": "2025-07-03T11:14:11.518+02:00"
			},
			"included": [
			  {
				"type": "authentication.mtan.otp.resend.information",
				"id": "1434690641",
				"attributes": {
				  "otpResendPossible": false
				}
			  }
			],
			"data": {
			  "type": "authentication.session",
			  "id": "263074448545407763",
			  "attributes": {
				"nextStep": "MTAN_REGISTRATION_OTP_REQUIRED",
				"phoneNumber": "+41790000000",
				"resendPossible": false
			  }
			}
		}
		""";

	/**
	 * Mapper injected as a plain instance and shared by the OTP check, IAK check, resend-info and
	 * resend endpoints, unlike the provider-backed mapper used by retrieveInfo.
	 */
	private final FlowResultMapper mapper;
	/**
	 * Provider-backed FlowResultMapper used only by retrieveInfo, and resolved through get() when
	 * that handler runs.
	 */
	private final Provider<FlowResultMapper> flowResultMapper;
	/**
	 * Each handler calls get() on these providers at request time, so the instance is obtained per
	 * call instead of once at construction, and its lifetime follows the binding scope.
	 */
	private final Provider<MtanVerification> verfication;
	private final Provider<UserDataEdit> edit;
	private final Provider<ValidationResultMapper> stepErrorResultMapper;

	/**
	 * Constructor injection stores all five dependencies without calling any provider, so
	 * construction never resolves the verification, edit or validation-mapper instances.
	 */
	@Inject
	public MtanRegistrationAuthResource(FlowResultMapper mapper, Provider<FlowResultMapper> flowResultMapper,
			Provider<MtanVerification> verfication, Provider<UserDataEdit> edit,
			Provider<ValidationResultMapper> stepErrorResultMapper) {
		this.mapper = mapper;
		this.flowResultMapper = flowResultMapper;
		this.verfication = verfication;
		this.edit = edit;
		this.stepErrorResultMapper = stepErrorResultMapper;
	}

	/**
	 * Content negotiation prefers the JSON:API media type: plain JSON carries qs=0.9, so a client
	 * that accepts both receives application/vnd.api+json. The same pattern is repeated on every
	 * endpoint in this class.
	 */
	@POST
	@Path("start")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({ "application/vnd.api+json", MediaType.APPLICATION_JSON + ";qs=0.9" })
	@Operation(summary = "Start token registration", description = """
			Starts mTAN token registration. Allows setting the number and/or label of an mTAN token.
			<div class="iam-resource-return">Whether the fields have been accepted and set. This endpoint returns a <tt>nextAuthStep</tt> with
			 value <tt>MTAN_REGISTRATION_START_REQUIRED</tt> if the token data is not yet valid.
			 <p>
			 On error, this endpoint returns a detailed list of validation failures.
			 </p></div>""", tags = { "SMS/mTAN" })
	@ApiResponses(value = { //
			@ApiResponse(responseCode = "200", description = "Token fields successfully set. Authentication successful or further steps required.", content = {
					@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
					@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)) }),
			@ApiResponse(responseCode = "400", description = """
					<div class="iam-error-code"><table>
					<tr>
					<td>VALIDATION_FAILED</td>
					<td>The supplied fields could not be validated successfully. See <a href="#validationFailures">validation failures</a> for detail codes.</td>
					</tr>
					</table>
					</div>
					<br>Possible next steps: <tt>MTAN_REGISTRATION_START_REQUIRED</tt> (as documented <a href="#nextAuthStepCodes">here</a>).
					""", //
					content = { //
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }),
			@ApiResponse(responseCode = "403", description = """
					The current authentication flow has been aborted.""", //
					content = { //
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }) //
	})
	public Response start(
			@Parameter(description = "the mTAN token to register") @NotNull @Valid MtanTokenRegistrationAuthRequest request) {
		// Collects the token fields as a generic map, which is the form editData accepts. The key
		// names "number" and "label" are what the edit service sees.
		var data = new HashMap<String, Object>();
		// The number is always put into the map, while the label is added only when present. A
		// request without a label therefore leaves the "label" key out entirely rather than
		// sending it as null.
		data.put("number", request.getNumber());
		if (request.getLabel() != null) {
			data.put("label", request.getLabel());
		}
		// Two steps run in a fixed order. First the fields are written with editData, and only if
		// that succeeds does validateAndContinue run, so a rejected edit never advances the flow.
		FlowResult editResult = edit.get().editData(data);
		if (editResult.isFailed()) {
			// On a failed edit the handler returns at once, and validateAndContinue is skipped.
			// Both the failure path and the success path go through toValidationResponse, so any
			// validation failures are rendered the same way whichever step produced them.
			return stepErrorResultMapper.get().toValidationResponse(editResult);
		}
		// get() is called on the edit provider a second time here, so validateAndContinue runs on
		// whatever instance the binding scope supplies for this call.
		return stepErrorResultMapper.get().toValidationResponse(edit.get().validateAndContinue());
	}

	/**
	 * Accepts an OTP the user typed and delegates its verification. Whether this yields success, a
	 * retryable error or an aborted flow is decided by the verification service and mapper, not in
	 * this method.
	 */
	@POST
	@Path("/otp/check")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({ "application/vnd.api+json", MediaType.APPLICATION_JSON + ";qs=0.9" })
	@Operation(summary = "Verify mTAN OTP", description = "Verifies the submitted mTAN OTP.\n"
			+ "<div class=\"iam-resource-return\">Whether the check was successful. If the attribute <tt>nextAuthStep</tt> is present in the response,\n"
			+ " further steps are required to successfully authenticate. If the attribute is missing, the user is\n"
			+ " successfully authenticated.</div>", tags = { "SMS/mTAN" })
	@ApiResponses(value = { //
			@ApiResponse(responseCode = "200", description = """
					Authentication successful or further steps required.""", //
					content = { //
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
							@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)) }), //
			@ApiResponse(responseCode = "400", description = """
					<div class="iam-error-code"><table>
					<tr>
					<td>MTAN_OTP_WRONG</td>
					<td>OTP could not be validated successfully. Retry with correct OTP.</td>
					</tr>
					</table>
					</div>
					<br>Possible next step: <tt>MTAN_REGISTRATION_OTP_REQUIRED</tt> (as documented <a href="#nextAuthStepCodes">here</a>).
					""", //
					content = { //
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }), //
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
					<br>The current authentication flow has been aborted.
					<br>Possible next step: none.
					""", //
					content = { //
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }) })
	public Response checkVerificationOtp(
			@Parameter(description = "Request containing the mTAN OTP.") @NotNull @Valid GenericOtpCheckRequest request) {
		// The raw OTP string is wrapped with the UnverifiedOtp factory before verifyOtp receives
		// it. The resulting FlowResult is turned into the HTTP response by the directly injected
		// mapper.
		var result = verfication.get().verifyOtp(UnverifiedOtp.unverifiedOtp(request.getOtp()));
		return mapper.toResponse(result);
	}

	/**
	 * Same shape as the OTP check, but for the IAK code.
	 */
	@POST
	@Path("/iak/check")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({ "application/vnd.api+json", MediaType.APPLICATION_JSON + ";qs=0.9" })
	@Operation(summary = "Verify IAK", description = """
			Verifies the submitted IAK.
			The IAK is typically sent to the user by letter and can only be used once.
			<div class="iam-resource-return">Whether the check was successful. If the attribute <tt>nextAuthStep</tt> is present in the response,
			 further steps are required to successfully authenticate. If the attribute is missing, the user is
			 successfully authenticated.</div>""", //
			tags = { "SMS/mTAN" })
	@ApiResponses(value = {//
			@ApiResponse(responseCode = "200", description = """
					Authentication successful or further steps required.""", //
					content = { //
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
							@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)) }), //
			@ApiResponse(responseCode = "400", description = """
					<div class="iam-error-code"><table>
					<tr>
					<td>IAK_WRONG</td>
					<td>IAK could not be validated successfully. Retry with correct IAK.</td>
					</tr>
					</table>
					</div>
					<br>Possible next step: <tt>MTAN_REGISTRATION_IAK_REQUIRED</tt> (as documented <a href="#nextAuthStepCodes">here</a>).
					""", //
					content = { //
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }), //
			@ApiResponse(responseCode = "403", description = """
					<div class="iam-error-code"><table>
					<tr>
					<td>IAK_WRONG</td>
					<td>IAK could not be validated successfully and no retries are allowed.</td>
					</tr>
					</table>
					</div>
					<br>The current authentication flow has been aborted.
					<br>Possible next step: none.
					""", //
					content = { //
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }) })
	public Response checkIak(
			@Parameter(description = "Request containing the IAK.") @NotNull @Valid AuthenticationCheckIakRequest request) {
		// The submitted string is wrapped in the Iak domain type, and verifyIak returns the
		// FlowResult that the mapper renders. Any retry or abort handling lives outside this
		// method.
		var result = verfication.get().verifyIak(new Iak(request.getIak()));
		return mapper.toResponse(result);
	}

	@POST
	@Path("/otp/resend-info/retrieve")
	@Produces({ "application/vnd.api+json", MediaType.APPLICATION_JSON + ";qs=0.9" })
	@Operation(summary = "Verify OTP resend possible", description = "Returns whether a new OTP can be resent by SMS.\n"
			+ "<div class=\"iam-resource-return\">Whether an OTP resend is possible or not.</div>", tags = {
					"SMS/mTAN" })
	@ApiResponse(responseCode = "200", description = "Returns information about a possible OTP resend.", content = {
			@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = ResendMtanOtpPossibleDataResourceDocument.class)),
			@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = ResendMtanOtpPossibleDataResourceDocument.class)) })
	public Response retrieveResendInfo() {
		// toResponseWithData renders the result using ResendMtanOtpPossibleData as the data type,
		// which matches the schema documented for the 200 response.
		var resendPossibleResult = verfication.get().isResendOtpPossible();
		return mapper.toResponseWithData(resendPossibleResult, ResendMtanOtpPossibleData.class);
	}

	/**
	 * Also takes no body. The response combines the flow result of the resend with a separate
	 * resource saying whether a further resend is possible, as shown in the example constant.
	 */
	@POST
	@Path("/otp/resend")
	@Produces({ "application/vnd.api+json", MediaType.APPLICATION_JSON + ";qs=0.9" })
	@Operation(summary = "Resend registration OTP", description = "Resends the mTAN OTP by SMS.\n<div class=\"iam-resource-return\">Whether the resend was successful and informs about the <tt>nextAuthStep</tt>.\n Additionally, the response includes information about the possibility of an OTP resend.</div>", tags = {
			"SMS/mTAN" })
	@ApiResponses(value = { //
			@ApiResponse(responseCode = "200", description = """
					The OTP has been resent.""", //
					content = { //
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class), examples = @ExampleObject(name = "Flow result", value = FLOW_RESULT_EXAMPLE_RESPONSE)), //
							@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class), examples = @ExampleObject(name = "Flow result", value = FLOW_RESULT_EXAMPLE_RESPONSE)) //
					}), //
			@ApiResponse(responseCode = "400", description = """
					<div class="iam-error-code"><table>
					<tr>
					<td>MTAN_OTP_RESEND_REFUSED</td>
					<td>The OTP could not be resent.</td>
					</tr>
					</table>
					</div>
					<br>Possible next step: <tt>MTAN_REGISTRATION_OTP_REQUIRED</tt> (as documented <a href="#nextAuthStepCodes">here</a>).
					""", //
					content = { //
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }), //
			@ApiResponse(responseCode = "403", description = """
					Resend failed. The current authentication flow has been aborted.""", //
					content = { //
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }) })
	public Response resendMtanOtp() {
		// resendOtp returns a FlowResult whose additionalAttributes are expected to carry a
		// "resendPossible" entry. That entry is copied into an included resource, so the client
		// learns the next-resend state without calling the resend-info endpoint.
		var resendResult = verfication.get().resendOtp();
		// The attribute value is cast to Boolean. A stored value of another type makes the cast
		// throw ClassCastException, while a null value passes the cast and reaches the constructor
		// as null.
		var dataToInclude = new ResendMtanOtpPossibleData(
				(Boolean) resendResult.additionalAttributes().get("resendPossible"));
		// toResponseWithIncludedResource places the flow result in data and dataToInclude under
		// included. The class argument tells the mapper how to type the included resource.
		return mapper.toResponseWithIncludedResource(resendResult, dataToInclude, ResendMtanOtpPossibleData.class);
	}

	/**
	 * Returns the token's current number and label and whether a label is required, as reported by
	 * the edit service, with no request body.
	 */
	@POST
	@Path("info/retrieve")
	@Produces({ "application/vnd.api+json", MediaType.APPLICATION_JSON + ";qs=0.9" })
	@Operation(summary = "Get token info", description = """
			Retrieves information about the mTAN token to be registered.
			The information contains the current values and if the label is required.
			<div class="iam-resource-return">Number and label of the mTAN token to be registered.</div>""", tags = {
					"SMS/mTAN" })
	@ApiResponses(value = {//
			@ApiResponse(responseCode = "200", description = """
					The information has successfully been returned.""", //
					content = { //
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = AuthenticationMtanRegistrationTokenInformationDataResourceDocument.class)),
							@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = AuthenticationMtanRegistrationTokenInformationDataResourceDocument.class)) }), //
			@ApiResponse(responseCode = "401", description = "Invalid or missing authentication.", //
					content = { //
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }) })
	public Response retrieveInfo() {
		// Unlike the other read endpoints, this one renders through the provider-backed
		// flowResultMapper, using the token-information data type for the body.
		var result = edit.get().retrieveEditInfo();
		return flowResultMapper.get().toResponseWithData(result, AuthenticationMtanRegistrationTokenInformationData.class);
	}
}
