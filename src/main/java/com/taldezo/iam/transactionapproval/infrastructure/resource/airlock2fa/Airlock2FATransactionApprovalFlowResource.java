/*
 * Exposes the Airlock 2FA steps of a transaction approval flow as JAX-RS POST endpoints. Clients
 * can poll online validation, switch to offline mode, check an OTP or passcode, list and select
 * devices, and fetch two deprecated challenges. Each endpoint wraps its path or body input in a
 * domain value and passes it to the Airlock2FAApproval obtained from the injected provider. The
 * FlowResult that comes back is turned into the HTTP response by FlowResultMapper. The resource
 * holds no flow state and checks no call order itself, such as switching to offline before an OTP
 * check. The OpenAPI annotations only document outcomes; the actual status code and body are
 * whatever the mapper builds.
 */
package com.taldezo.iam.transactionapproval.infrastructure.resource.airlock2fa;

import static com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId.airlock2FADeviceId;
import static com.taldezo.iam.factor.domain.model.airlock2fa.otp.Airlock2FAOtp.airlock2FAOtp;
import static com.taldezo.iam.factor.domain.model.airlock2fa.otp.Airlock2FAPasscode.airlock2FAPasscode;
import static com.taldezo.iam.flow.infrastructure.mapper.FlowResultToCollectionDocumentMapper.flowResultDataToCollectionDocumentMapper;

import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.shared.application.service.airlock2fa.Airlock2FAApproval;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FADeviceListData;
import com.taldezo.iam.flow.shared.infrastructure.transfer.request.Airlock2FAPasscodeCheckRequest;
import com.taldezo.iam.flow.shared.infrastructure.transfer.request.GenericOtpCheckRequest;
import com.taldezo.iam.transactionapproval.api.infrastructure.generated.transfer.response.TransactionApprovalFlowResultDataResourceDocument;
import com.taldezo.iam.transactionapproval.infrastructure.generated.transfer.response.TransactionApprovalAirlock2FADeviceDataCollectionDocument;
import com.taldezo.iam.transactionapproval.infrastructure.generated.transfer.response.TransactionApprovalAirlock2FAMobileOnlyChallengeDataResourceDocument;
import com.taldezo.iam.transactionapproval.infrastructure.generated.transfer.response.TransactionApprovalAirlock2FAOfflineChallengeDataResourceDocument;
import com.taldezo.iam.transactionapproval.infrastructure.transfer.response.TransactionApprovalAirlock2FADeviceData;
import com.taldezo.iam.transactionapproval.infrastructure.transfer.response.TransactionApprovalAirlock2FAMobileOnlyChallengeData;
import com.taldezo.iam.transactionapproval.infrastructure.transfer.response.TransactionApprovalAirlock2FAOfflineChallengeData;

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
import jakarta.validation.constraints.Size;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import ma.glasnost.orika.MapperFacade;

/**
 * Every endpoint sits under this base path and is a POST, including the ones that only read. Each
 * method does one call on Airlock2FAApproval and one mapping step, so changing a method's
 * behaviour means changing the service or the mapper, not this class.
 */
@Path("/transaction-approval/airlock-2fa")
public class Airlock2FATransactionApprovalFlowResource {

	/**
	 * The flow service is held behind a Provider, and get() is called on every request instead of
	 * once in the constructor. Whichever instance the container binds for the current scope at
	 * call time is used, not one captured when the resource was created.
	 */
	private final Provider<Airlock2FAApproval> messageApproval;
	/**
	 * Builds every Response in this class. It is used directly by all endpoints and is also passed
	 * into the collection mapper for the device list.
	 */
	private final FlowResultMapper mapper;
	/**
	 * Orika facade used only by devicesDataFrom to convert the flow's device list data into
	 * transfer objects; no other endpoint touches it.
	 */
	private final MapperFacade mapperFacade;

	/**
	 * All three collaborators come from constructor injection, so the fields are final and set
	 * once; the approval service itself is still resolved per call through the provider.
	 */
	@Inject
	public Airlock2FATransactionApprovalFlowResource(Provider<Airlock2FAApproval> messageApproval,
			FlowResultMapper mapper,
			MapperFacade mapperFacade) {
		this.messageApproval = messageApproval;
		this.mapper = mapper;
		this.mapperFacade = mapperFacade;
	}

	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "Transaction approval successful (if attribute <tt>nextStep</tt> is missing),\n"
					+ "transaction not yet validated (if <tt>nextStep</tt> has value <tt>AIRLOCK_2FA_POLLING_REQUIRED</tt> or <tt>"
					+ "AIRLOCK_2FA_POLLING_OR_OTP_REQUIRED</tt>),\n" + "further steps required in all other cases.\n", content = {
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = TransactionApprovalFlowResultDataResourceDocument.class)),
							@Content(mediaType = "application/json", schema = @Schema(implementation = TransactionApprovalFlowResultDataResourceDocument.class))
					}),
			@ApiResponse(responseCode = "403", description = "<div class=\"iam-error-code\"><table>\n"
					+ "<tr>\n<td>TRANSACTION_DENIED</td>\n" + "<td>The transaction was denied. This "
					+ "could be due to the user actively cancelling the transaction or a timeout.</td>\n</tr>\n"
					+ "</table>\n</div>\n<br>The current transaction approval flow has been aborted.\n"
					+ "<br>Possible next step: none.\n", content = {
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					})
	})
	@POST
	@Path("/status/poll")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Operation(description =
			"""
					<p>Polls Airlock 2FA transaction approval status.</p>
					<p>Allows polling whether the transaction was approved by the app ("online validation"). If there
					has not been any response from the app, keep polling in regular intervals or switch to
					offline mode (<tt>POST /airlock-2fa/offline</tt>), if allowed by the configuration, and check the OTP manually
					(<tt>POST /airlock-2fa/otp/check</tt>).</p>
					<p>This endpoint is used for authentication using the Airlock 2FA factors One-Touch and Online QR Code, or for mobile-only authentication.</p>
					<div class="iam-resource-return">The status of the online validation.
					 If the attribute <tt>nextStep</tt> is present in the response, further steps are required
					 to successfully approve the transaction. If the attribute is missing, the transaction approval
					 of the user was successful.</div>""", tags = "Airlock 2FA", summary = "Poll status")
	public Response pollOnlineValidation(@Parameter(description = "Whether the final result should be returned (optional, default <tt>false</tt>). "
			+ "See <a href=\"#pollingEndpoints\">polling endpoints</a> for details.") @QueryParam("queryOnly") boolean queryOnly) {
		// A missing queryOnly parameter binds to false, because JAX-RS gives an absent primitive
		// boolean query parameter its default value. The flag is passed through unchanged; how it
		// changes the poll is decided by the service, and the result goes through the generic
		// mapper like the other flow steps.
		FlowResult result = messageApproval.get().pollOnlineValidation(queryOnly);
		return mapper.toResponse(result);
	}

	@ApiResponse(responseCode = "200", description = "A challenge has been returned.", content = {
			@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = TransactionApprovalAirlock2FAOfflineChallengeDataResourceDocument.class)),
			@Content(mediaType = "application/json", schema = @Schema(implementation = TransactionApprovalAirlock2FAOfflineChallengeDataResourceDocument.class))
	})
	@Deprecated
	@POST
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Path("/challenge/retrieve")
	@Operation(description = """
			> [!caution]
			> This endpoint is deprecated. The challenge is returned as <a href="#additionalTransactionApprovalAttributes">additional attribute</a> with the <tt>AIRLOCK_2FA_OTP_REQUIRED</tt>
			next step code.
			<p>Returns the Offline QR Code challenge for Airlock 2FA.</p>
			<p>The challenge is delivered as a base64-encoded image.
			The OTP returned by the user after scanning the image needs to be checked manually (<tt>POST /airlock-2fa/otp/check</tt>).</p>
			<div class="iam-resource-return">A challenge for Airlock 2FA.</div>""", tags = "Airlock 2FA", summary = "Get QR challenge")
	public Response retrieveOfflineQrCodeChallenge() {
		// Unlike the generic endpoints, this call passes the transfer class the result data should
		// be rendered as. The body then takes the offline challenge shape documented in the 200
		// response, not the plain flow-result document.
		FlowResult result = messageApproval.get().retrieveOfflineQrCode();
		return mapper.toResponseWithData(result, TransactionApprovalAirlock2FAOfflineChallengeData.class);
	}

	@ApiResponse(responseCode = "200", description = "A challenge has been returned.", content = {
			@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = TransactionApprovalAirlock2FAMobileOnlyChallengeDataResourceDocument.class)),
			@Content(mediaType = "application/json", schema = @Schema(implementation = TransactionApprovalAirlock2FAMobileOnlyChallengeDataResourceDocument.class))
	})
	@Deprecated
	@POST
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Path("/mobile-only/challenge/retrieve/")
	@Operation(description = """
			> [!caution]
			> This endpoint is deprecated. The mobile authentication URI is returned as <a href="#additionalTransactionApprovalAttributes">additional attribute</a> with the
			<tt><s>AIRLOCK_2FA_MOBILE_ONLY_CHALLENGE_RETRIEVAL_REQUIRED</s></tt> or <tt>AIRLOCK_2FA_POLLING_REQUIRED</tt> next step codes.
			<p>Retrieves the challenge for transaction approval in case of mobile-only.</p>
			<div class="iam-resource-return">a challenge in the form of a URI.</div>""", tags = "Airlock 2FA", summary = "Get mobile-only challenge")
	public Response retrieveMobileOnlyChallenge() {
		// Same pattern as the offline challenge: the mobile-only challenge data in the FlowResult
		// is rendered as TransactionApprovalAirlock2FAMobileOnlyChallengeData. Both endpoints are
		// deprecated, so removing them touches only these two methods and their transfer classes.
		FlowResult result = messageApproval.get().retrieveMobileOnlyChallenge();
		return mapper.toResponseWithData(result, TransactionApprovalAirlock2FAMobileOnlyChallengeData.class);
	}

	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "Transaction approval successful or further steps required.", content = {
					@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = TransactionApprovalFlowResultDataResourceDocument.class)),
					@Content(mediaType = "application/json", schema = @Schema(implementation = TransactionApprovalFlowResultDataResourceDocument.class))
			}),
			@ApiResponse(responseCode = "400", description = "<div class=\"iam-error-code\"><table>\n" + "<tr>\n<td>AIRLOCK_2FA_OTP_WRONG" +
					"</td>\n" + "<td>OTP could not be validated successfully. Retry with correct OTP.</td>\n</tr>\n" + "</table>\n</div>\n" +
					"<br>Possible next step: <tt>AIRLOCK_2FA_OTP_REQUIRED</tt> (as documented <a href=\"#nextApprovalStepCodes\">here</a>).\n",
					content = {
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					}),
			@ApiResponse(responseCode = "403", description = "<div class=\"iam-error-code\"><table>\n" + "<tr>\n<td>AIRLOCK_2FA_OTP_WRONG" +
					"</td>\n" + "<td>The OTP could not be validated successfully and no retries are allowed."
					+ "</td>\n</tr>\n</table>\n</div>\n<br>The " +
					"current transaction approval flow has been aborted.\n<br>Possible next step: none.\n", content = {
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					})
	})
	@POST
	@Path("/otp/check")
	@Consumes("application/json")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Operation(description = """
			Verifies the provided OTP to validate an Airlock 2FA Offline QR Code challenge.
			The OTP is provided by the user (after scanning the Offline QR Code challenge).
			<p>Use this call for manual OTP validation for a <tt>AIRLOCK_2FA_OTP_REQUIRED</tt> next approval step.
			</p>
			<div class="iam-resource-return">Whether the check was successful. If the attribute <tt>nextStep</tt> is present in the response,
			 further steps are required to successfully approve the transaction. If the attribute is missing, the transaction approval
			 of the user was successful.</div>""", tags = "Airlock 2FA", summary = "Verify OTP")
	public Response validateOfflineQrCode(@Parameter(description = "Contains the Airlock 2FA OTP.") @NotNull @Valid GenericOtpCheckRequest request) {
		// The request body must be present (@NotNull), and its fields are validated through @Valid
		// before this line runs. The raw OTP string is wrapped by the airlock2FAOtp factory, so
		// the service only receives a typed OTP value. A wrong OTP comes back as a FlowResult, and
		// the mapper turns it into the documented 400 (retry) or 403 (aborted) answer.
		FlowResult result = messageApproval.get().checkOtp(airlock2FAOtp(request.getOtp()));
		return mapper.toResponse(result);
	}

	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "Successfully switched to offline transaction approval.", content = {
					@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = TransactionApprovalFlowResultDataResourceDocument.class)),
					@Content(mediaType = "application/json", schema = @Schema(implementation = TransactionApprovalFlowResultDataResourceDocument.class))
			}),
			@ApiResponse(responseCode = "403", description = "Offline selection failed. The current transaction approval flow has been aborted.", content = {
					@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
					@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
			})
	})
	@POST
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Path("/offline/")
	@Operation(description = """
			Switch to Airlock 2FA offline transaction approval.
			This will terminate any occurring online validation. As a consequence, any push notification sent can no longer be used to approve the transaction
			and subsequent online validation of the transaction is no longer possible.
			If no validation was currently taking place when the call was made (because a device selection was required),
			a new transaction approval process with Offline QR Code (only) will be transparently started.
			<p>This call is <em>required</em> to verify an OTP to validate an Offline QR Code challenge (<tt>POST /airlock-2fa/otp/check</tt>).
			</p>
			<div class="iam-resource-return">Whether the switch to offline transaction approval was successful. Gives information about the next transaction approval step required.</div>""", tags = "Airlock 2FA", summary = "Switch to offline")
	public Response switchToOffline() {
		// Takes no input. The service decides whether to stop a running online validation or start
		// a new offline-only one, and the resulting next step is returned through the generic
		// mapper.
		FlowResult result = messageApproval.get().switchToOffline();
		return mapper.toResponse(result);
	}

	@ApiResponse(responseCode = "200", description = "Available devices retrieved.", content = {
			@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = TransactionApprovalAirlock2FADeviceDataCollectionDocument.class)),
			@Content(mediaType = "application/json", schema = @Schema(implementation = TransactionApprovalAirlock2FADeviceDataCollectionDocument.class))
	})
	@Deprecated
	@POST
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Path("/devices/retrieve")
	@Operation(description = """
			> [!caution]
			> This endpoint is deprecated. The device choices are returned as <a href="#additionalTransactionApprovalAttributes">additional attribute</a> with the
			<tt>AIRLOCK_2FA_DEVICE_CHOICE_REQUIRED</tt> next step code.
			<p>Retrieves all applicable Airlock 2FA devices.</p>
			<div class="iam-resource-return">The collection of applicable Airlock 2FA devices</div>""", tags = "Airlock 2FA", summary = "List devices")
	public Response retrieveDeviceChoices() {
		// The device list is fetched through the same service as the other steps, so a call that
		// is not valid at this point in the flow arrives as a failed FlowResult, not as an
		// exception.
		FlowResult result = messageApproval.get().listDevices();

		// A failed result is handed to the generic mapper and reported like any other flow error.
		// It is not read as Airlock2FADeviceListData, which it would not carry in that case.
		if (result.isFailed()) {
			return mapper.toResponse(result);
		}

		// Only successful results reach the collection mapping, so devicesDataFrom can assume the
		// result data holds the device list.
		return devicesDataFrom(result);
	}

	/**
	 * Builds a new collection mapper from the shared FlowResultMapper and Orika facade on each
	 * call. The result data is expected to be Airlock2FADeviceListData, and each device becomes
	 * one TransactionApprovalAirlock2FADeviceData entry. For example, a list of two devices yields
	 * a collection document with two resources, each identified by its device id.
	 */
	private Response devicesDataFrom(final FlowResult result) {
		// Each entry's resource id is the device id string. The mapping assumes every listed device
		// is an Airlock2FAAuthDevice; any other type fails with a ClassCastException while the
		// response is built.
		return flowResultDataToCollectionDocumentMapper(mapper, mapperFacade).map(result, Airlock2FADeviceListData.class,
				TransactionApprovalAirlock2FADeviceData.class, device -> device.getId().getId());
	}

	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "Airlock 2FA device successfully selected, notification sent.", content = {
					@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = TransactionApprovalFlowResultDataResourceDocument.class)),
					@Content(mediaType = "application/json", schema = @Schema(implementation = TransactionApprovalFlowResultDataResourceDocument.class))
			}),
			@ApiResponse(responseCode = "400", description = "<div class=\"iam-error-code\"><table>\n" + "<tr>\n<td>AIRLOCK_2FA_DEVICE_CHOICE_FAILED" +
					"</td>\n" + "<td>Invalid ID selected. Retry with valid ID.</td>\n</tr>\n" + "</table>\n</div>\n" +
					"<br>Possible next step: <tt>AIRLOCK_2FA_DEVICE_CHOICE_REQUIRED</tt> (as documented <a href=\"#nextApprovalStepCodes\">here</a>).\n",
					content = {
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					}) })
	@POST
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Path("/devices/{id}/select")
	@Operation(description = """
			Selects one of the available Airlock 2FA devices to use for transaction approval.
			<div class="iam-resource-return">Whether the device selection was successful. Gives information about the next transaction approval step required.</div>""", tags = "Airlock 2FA", summary = "Select device")
	public Response selectDevice(@Parameter(description = "The ID of the selected Airlock 2FA device.") @PathParam("id") @Size(min = 1, max = 50) String id) {
		// The path id is limited to 1 to 50 characters by @Size; a 51-character id violates the
		// constraint. The string is wrapped in a device id value object without further checks
		// here. Whether the id matches an offered device is decided by the service, and a wrong id
		// surfaces as the documented 400 with a device-choice next step.
		FlowResult result = messageApproval.get().selectDevice(airlock2FADeviceId(id));
		return mapper.toResponse(result);
	}

	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "Approval successful or further steps required.", content = {
					@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = TransactionApprovalFlowResultDataResourceDocument.class)),
					@Content(mediaType = "application/json", schema = @Schema(implementation = TransactionApprovalFlowResultDataResourceDocument.class))
			}),
			@ApiResponse(responseCode = "400", description = "<div class=\"iam-error-code\"><table>\n" + "<tr>\n<td>AIRLOCK_2FA_PASSCODE_WRONG" +
					"</td>\n" + "<td>Passcode could not be validated successfully. Retry with correct passcode.</td>\n</tr>\n" + "</table>\n</div>\n" +
					"<br>Possible next step: <tt>AIRLOCK_2FA_PASSCODE_REQUIRED</tt> (as documented <a href=\"#nextAuthStepCodes\">here</a>).\n",
					content = {
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					}),
			@ApiResponse(responseCode = "403", description = "<div class=\"iam-error-code\"><table>\n" + "<tr>\n<td>AIRLOCK_2FA_PASSCODE_WRONG</td>\n" +
					"<td>The passcode could not be validated successfully and no retries are allowed.</td>\n</tr>" + "\n<tr>\n<td>AUTH_METHOD_INACTIVE</td>\n" +
					"<td>The Airlock 2FA account is locked. No retries are allowed.</td>\n</tr>" + "\n</table>\n</div>\n<br>The " +
					"current transaction approval flow has been aborted.\n" + "<br>Possible next step: none.\n",
					content = {
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					})
	})
	@Operation(description = """
			Verifies the submitted Airlock 2FA passcode. The previously selected device has no impact on the passcode verification.
			Note that passcode checks are only possible if the step is in offline mode (using <tt>POST /transaction-approval/airlock-2fa/offline/</tt>).
			<div class="iam-resource-return">Whether the check was successful. If the attribute <tt>nextAuthStep</tt> is present in the response,
			 further steps are required to successfully approve. If the attribute is missing, the message is
			 successfully approved.</div>""", tags = "Airlock 2FA", summary = "Verify passcode")
	@POST
	@Path("/passcode/check")
	@Consumes("application/json")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response checkPasscode(@Parameter(description = "Contains the passcode.") @NotNull @Valid Airlock2FAPasscodeCheckRequest request) {
		// As with the OTP check, the body is required and validated before use. Only the passcode
		// string is read from it and wrapped by airlock2FAPasscode. The service alone decides
		// between success, a retry (400) and an aborted flow or locked account (403), and the
		// mapper turns that result into the response.
		FlowResult result = messageApproval.get().checkPasscode(airlock2FAPasscode(request.getPasscode()));
		return mapper.toResponse(result);
	}
}
