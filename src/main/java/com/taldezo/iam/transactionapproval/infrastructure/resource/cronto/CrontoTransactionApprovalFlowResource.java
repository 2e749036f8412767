/*
 * Serves the Cronto step of a transaction-approval flow as JAX-RS POST endpoints under
 * /transaction-approval/cronto. Each endpoint resolves a CrontoAuthentication from the injected
 * provider, calls exactly one operation on it and turns the returned FlowResult into an HTTP
 * response, mostly through FlowResultMapper. The two deprecated retrieval endpoints also convert
 * domain data into transfer objects with the Orika MapperFacade and wrap them as JSON:API
 * documents. The class holds no flow state of its own: whatever ties the calls together, such as
 * which device or challenge is current, lives behind CrontoAuthentication. The endpoint
 * descriptions expect clients to choose a push device or offline mode, then either check an OTP or
 * poll.
 */
package com.taldezo.iam.transactionapproval.infrastructure.resource.cronto;

import ch.ergon.restal.jsonapi.document.data.ResourceDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;

import com.taldezo.iam.common.application.jsonapi.ResourceIdentifierUtils;
import com.taldezo.iam.core.domain.model.cronto.CrontoOtp;
import com.taldezo.iam.core.misc.impl.authen.cronto.CrontoPushDeviceChoice;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.infrastructure.mapper.FlowResultToCollectionDocumentMapper;
import com.taldezo.iam.flow.shared.application.service.cronto.CrontoAuthentication;
import com.taldezo.iam.flow.shared.domain.model.cronto.CrontoAuthChallenge;
import com.taldezo.iam.flow.shared.domain.model.cronto.CrontoPushDeviceChoices;
import com.taldezo.iam.flow.shared.infrastructure.transfer.request.GenericOtpCheckRequest;
import com.taldezo.iam.transactionapproval.api.infrastructure.generated.transfer.response.TransactionApprovalFlowResultDataResourceDocument;
import com.taldezo.iam.transactionapproval.infrastructure.generated.transfer.response.TransactionApprovalCrontoChallengeDataResourceDocument;
import com.taldezo.iam.transactionapproval.infrastructure.generated.transfer.response.TransactionApprovalCrontoPushDeviceDataCollectionDocument;
import com.taldezo.iam.transactionapproval.infrastructure.transfer.response.TransactionApprovalCrontoChallengeData;
import com.taldezo.iam.transactionapproval.infrastructure.transfer.response.TransactionApprovalCrontoPushDeviceData;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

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
 * Resource for Cronto transaction approval features.
 */
@Path("/transaction-approval/cronto")
public class CrontoTransactionApprovalFlowResource {

	/**
	 * Turns a FlowResult into the HTTP response, including error statuses for failed results;
	 * every endpoint except the success path of retrieveChallenge ends here.
	 */
	private final FlowResultMapper mapper;
	/**
	 * Orika facade that copies domain objects into transfer types. It is used for the challenge
	 * and, indirectly, for the push-device collection.
	 */
	private final MapperFacade mapperFacade;
	/**
	 * A Provider rather than a direct instance, so the authentication service is looked up on each
	 * request through get() and a binding with a narrower scope than this resource can still be
	 * used.
	 */
	private final Provider<CrontoAuthentication> crontoAuthentication;

	/**
	 * Constructor injection of all three collaborators. Nothing is computed here, so the resource
	 * stays stateless apart from these final references.
	 */
	@Inject
	public CrontoTransactionApprovalFlowResource(final FlowResultMapper mapper,
			final MapperFacade mapperFacade,
			final Provider<CrontoAuthentication> crontoAuthentication) {
		// The stored references are final and never reassigned, which makes sharing one resource
		// instance across requests harmless as far as this class is concerned.
		this.mapper = mapper;
		this.mapperFacade = mapperFacade;
		this.crontoAuthentication = crontoAuthentication;
	}

	/**
	 * The Java deprecation marker does not stop JAX-RS from routing this path, so the endpoint
	 * keeps answering. The operation description points clients to the CRONTO_OTP_REQUIRED
	 * additional attributes instead.
	 */
	@Deprecated
	@POST
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
	@Path("/challenge/retrieve")
	@Operation(
		summary = "Get challenge",
		description = "> [!caution]\n" +
				"> This endpoint is deprecated. The challenge information is returned as\n" +
				"<a href=\"#additionalTransactionApprovalAttributes\">additional attribute</a> with the "
				+ "<tt>CRONTO_OTP_REQUIRED</tt> next step code.\n" +
				"<p>Returns a challenge for Cronto.</p>\n" +
				"<p>The challenge is delivered as a base64-encoded image ('cryptogram') and as a string representation for\n" +
				"app-to-app authentication.</p>\n" +
				"<p>\n" +
				"The two attributes \"onlineValidation\" and \"pushed\" have only informative character and indicate\n" +
				"the recommended behavior for clients:\n" +
				"<ul>\n" +
				"<li>If the \"onlineValidation\" attribute is true, the client application should not ask the user for the\n" +
				"response OTP, as the app will send the response directly to the server (Scan&amp;Login or Push use-cases).\n" +
				"Instead, the client application should regularly poll (<tt>POST /cronto/otp/poll</tt>) to check "
				+ "if a response\nhas been received. There should be an option for the user to fall back to entering the OTP manually. "
				+ "Sending the\nmanually entered OTP to (<tt>POST /cronto/otp/check</tt>) cancels the online validation</li>\n" +
				"<li>If also the \"pushed\" attribute is true, the challenge has been pushed to a Cronto app. In this case also\n" +
				"the cryptogram should not be displayed. Instead, the user should be informed about this and asked to confirm\n" +
				"the transaction on their Cronto app. Again, a fallback for offline situations should be available.\n" +
				"If \"pushed\" is true, \"onlineValidation\" is always also true.</li>\n" +
				"</ul>\n" +
				"</p>\n" +
				"<div class=\"iam-resource-return\">A Cronto challenge.</div>", tags = "Cronto"
	)
	@ApiResponse(
		responseCode = "200", description = "A challenge has been returned.",
		content = {
			@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = TransactionApprovalCrontoChallengeDataResourceDocument.class)),
			@Content(mediaType = "application/json", schema = @Schema(implementation = TransactionApprovalCrontoChallengeDataResourceDocument.class))
		}
	)
	public Response retrieveChallenge() {
		// Fetches the challenge that is current for this flow instead of creating one. Any
		// failure, for example when no Cronto step is active, comes back as a failed FlowResult
		// rather than an exception here.
		final FlowResult result = crontoAuthentication.get().getCurrentChallenge();
		// Failed results must be handed to the mapper before touching data(); only a non-failed
		// result is expected to carry the challenge payload.
		if (result.isFailed()) {
			return mapper.toResponse(result); // else challenge isn't null
		}

		// Relies on the successful result's data being a CrontoAuthChallenge. If the service ever
		// returned another payload type, this cast would throw ClassCastException, and an empty
		// data holder would fail on get().
		final CrontoAuthChallenge challenge = (CrontoAuthChallenge) result.data().get();

		// Copies the challenge into the response type. The field correspondence, such as the
		// cryptogram and the onlineValidation and pushed flags, is defined by the Orika mapping
		// configuration, not here.
		final TransactionApprovalCrontoChallengeData data = mapperFacade.map(challenge, TransactionApprovalCrontoChallengeData.class);
		// Builds a single-resource JSON:API document. Its id is derived from the mapped data by
		// ResourceIdentifierUtils, so the id follows whatever that utility computes for
		// TransactionApprovalCrontoChallengeData.
		final ResourceDocument<TransactionApprovalCrontoChallengeData> document = ResourceObject.builder(ResourceIdentifierUtils.getIdFor(data), data).document();

		// The success path bypasses FlowResultMapper and always answers 200 with the document. No
		// next-step information is added, unlike responses built by the mapper.
		return Response.ok(document).build();
	}

	/**
	 * The manual OTP path. According to its description, calling it also ends any online
	 * validation that is in progress, so clients polling /otp/poll should stop once they use this.
	 */
	@POST
	@Path("/otp/check")
	@Consumes("application/json")
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
	@Operation(
		summary = "Verify Cronto OTP",
		description = "Verifies the submitted Cronto OTP.\n" +
				"The OTP was entered by the user (after scanning the cryptogram image) or returned by the Cronto app\n" +
				"(when using the secure channel challenge in app-to-app communication).\n" +
				"<p>Use this call for manual OTP validation for a <tt>CRONTO_OTP_REQUIRED</tt> "
				+ "next approval step\n" +
				"(when \"onlineValidation\" was false, or offline fallback was selected by the user). "
				+ "Note that in any case\n" +
				"manually OTP checking <em>cancels online validation</em>. It is recommended to obtain the current\n" +
				"challenge again after each failed OTP check, as the \"onlineValidation\" flag could have changed.</p>\n"
				+ "<div class=\"iam-resource-return\">Whether the check was successful. If the attribute <tt>nextStep</tt> is present in the response,\n" +
				" further steps are required to successfully approve the transaction. If the attribute is missing, the transaction approval\n" +
				" of the user was successful.</div>", tags = "Cronto"
	)
	@ApiResponse(
		responseCode = "200", description = "Transaction approval successful or further steps required.",
		content = {
			@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = TransactionApprovalFlowResultDataResourceDocument.class)),
			@Content(mediaType = "application/json", schema = @Schema(implementation = TransactionApprovalFlowResultDataResourceDocument.class))
		}
	)
	@ApiResponse(
		responseCode = "400", description = "<div class=\"iam-error-code\"><table>\n<tr>\n<td>CRONTO_OTP_WRONG</td>\n"
			+ "<td>OTP could not be validated successfully. Retry with correct OTP.</td>\n</tr>\n</table>\n</div>\n"
			+ "<br>Possible next step: <tt>CRONTO_OTP_REQUIRED</tt> (as documented <a href=\"#nextApprovalStepCodes\">here</a>).\n",
		content = {
			@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
			@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
		}
	)
	@ApiResponse(
		responseCode = "403", description = "<div class=\"iam-error-code\"><table>\n<tr>\n<td>CRONTO_OTP_WRONG</td>\n"
			+ "<td>The OTP could not be validated successfully and no retries are allowed.</td>\n</tr>\n</table>\n</div>\n"
			+ "<br>The current transaction approval flow has been aborted.\n<br>Possible next step: none.\n",
		content = {
			@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
			@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
		}
	)
	public Response checkCrontoOtp(
		@Parameter(description = "Contains the Cronto OTP.")
		@NotNull @Valid final GenericOtpCheckRequest request) {
		// The request body is declared @NotNull and @Valid, so an absent or invalid body is meant
		// to be rejected before this line. The raw OTP string is wrapped in CrontoOtp before being
		// checked against the current challenge.
		final FlowResult result = crontoAuthentication.get().checkOtp(new CrontoOtp(request.getOtp()));
		// Whether a wrong OTP yields 400 with a retry step or 403 with the flow aborted is decided
		// inside the FlowResult and its mapping; this method does not distinguish the cases
		// itself.
		return mapper.toResponse(result);
	}

	/**
	 * Polling endpoint for online validation. Clients call it repeatedly until the result carries
	 * a final outcome or they fall back to /otp/check.
	 */
	@POST
	@Path("/otp/poll")
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
	@Operation(
		summary = "Poll challenge",
		description = "Cronto Challenge Polling.\n" +
				"Allows polling whether the Cronto challenge has been answered by the app (\"online validation\")" + ". If there\n" +
				"has not been any response from the app, keep polling in regular intervals or check the OTP manually\n" +
				"(<tt>POST /cronto/otp/check</tt>)" +
				".\n" +
				"<div class=\"iam-resource-return\">The status of the online validation (still waiting/success/cancelled/failed).\n If the attribute <tt>nextStep</tt> is present in the response, further steps are required\n" +
				" to successfully approve the transaction. If the attribute is missing, the transaction approval\n" +
				" of the user was successful.</div>", tags = "Cronto"
	)
	@ApiResponse(
		responseCode = "200", description = "Challenge not yet validated (retry later or check OTP manually), "
			+ "transaction approval successful or further steps required.",
		content = {
			@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = TransactionApprovalFlowResultDataResourceDocument.class)),
			@Content(mediaType = "application/json", schema = @Schema(implementation = TransactionApprovalFlowResultDataResourceDocument.class))
		}
	)
	@ApiResponse(
		responseCode = "403", description = "<div class=\"iam-error-code\"><table>\n<tr>\n<td>CRONTO_OTP_WRONG</td>\n"
			+ "<td>The OTP could not be validated successfully.</td>\n</tr>\n<tr>\n<td>CANCELLED_BY_USER</td>\n"
			+ "<td>The process has been cancelled by the user in the app.</td>\n</tr>\n</table>\n</div>\n"
			+ "<br>The current transaction approval flow has been aborted.\n<br>Possible next step: none.\n",
		content = {
			@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
			@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
		}
	)
	public Response pollOnlineValidation(
		@Parameter(description = "Whether the final result should be returned (optional, default <tt>false</tt>). "
				+ "See <a href=\"#pollingEndpoints\">polling endpoints</a> for details.")
		@QueryParam("queryOnly") final boolean queryOnly) {

		// queryOnly is a primitive boolean, so a missing query parameter arrives as false. The
		// flag is passed through unchanged, and its effect on the final result is defined by
		// pollOnlineValidation.
		final FlowResult result = crontoAuthentication.get().pollOnlineValidation(queryOnly);

		// A still-pending validation, a success, a further step or a user cancellation all leave
		// here as whatever response the mapper builds for the FlowResult. The documented statuses
		// are 200 and 403.
		return mapper.toResponse(result);
	}

	/**
	 * Deprecated like /challenge/retrieve; device choices are now expected as additional
	 * attributes of the CRONTO_DEVICE_CHOICE_REQUIRED step, but this path is still routed.
	 */
	@Deprecated
	@POST
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
	@Path("/push-devices/retrieve")
	@Operation(
		summary = "List devices",
		description = "> [!caution]\n" +
				"> This endpoint is deprecated. The device choices are returned as\n" +
				"<a href=\"#additionalTransactionApprovalAttributes\">additional attributes</a> with the "
				+ "<tt>CRONTO_DEVICE_CHOICE_REQUIRED</tt> next step code.\n" +
				"<p>Retrieves the set of active Cronto push devices.</p>\n" +
				"<div class=\"iam-resource-return\">The collection of active Cronto push devices</div>", tags = "Cronto"
	)
	@ApiResponse(
		responseCode = "200", description = "Available push devices retrieved.",
		content = {
			@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = TransactionApprovalCrontoPushDeviceDataCollectionDocument.class)),
			@Content(mediaType = "application/json", schema = @Schema(implementation = TransactionApprovalCrontoPushDeviceDataCollectionDocument.class))
		}
	)
	public Response retrievePushDeviceChoices() {
		// Asks the service for the currently active push devices of this flow; no selection is
		// made by this call.
		final FlowResult result = crontoAuthentication.get().getPushDeviceChoices();
		// Delegates the whole response to a collection mapper built from both mappers. The
		// result's data is read as CrontoPushDeviceChoices, each entry is mapped to
		// TransactionApprovalCrontoPushDeviceData, and each entry's getId value becomes its
		// resource id. With two devices, for example, the document would hold two resources whose
		// ids equal the two choices' ids.
		return FlowResultToCollectionDocumentMapper.flowResultDataToCollectionDocumentMapper(mapper, mapperFacade)
				.map(result, CrontoPushDeviceChoices.class, TransactionApprovalCrontoPushDeviceData.class, CrontoPushDeviceChoice::getId);
	}

	/**
	 * Chooses offline approval instead of a push device. Its description says no push is sent and
	 * online validation will not be possible afterwards, so polling is not expected to succeed
	 * after this choice.
	 */
	@POST
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
	@Path("/offline/")
	@Operation(
		summary = "Select offline",
		description = "Selects offline transaction approval. No push notification is sent to a device and no subsequent online "
				+ "validation\nof the response will be possible.\n"
				+ "<div class=\"iam-resource-return\">Whether the selection of offline transaction approval was successful. "
				+ "Gives information about the next transaction approval step required.</div>", tags = "Cronto"
	)
	@ApiResponse(
		responseCode = "200", description = "Successfully selected an offline device.",
		content = {
			@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = TransactionApprovalFlowResultDataResourceDocument.class)),
			@Content(mediaType = "application/json", schema = @Schema(implementation = TransactionApprovalFlowResultDataResourceDocument.class))
		}
	)
	@ApiResponse(
		responseCode = "403", description = "Offline selection failed. The current transaction approval flow has been aborted.",
		content = {
			@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
			@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
		}
	)
	public Response selectOfflineAuthentication() {
		// No input is taken; the service decides from the current flow state whether offline
		// selection is allowed and returns the next step or a failure.
		final FlowResult result = crontoAuthentication.get().selectOfflineAuthentication();
		// A failed selection is documented as 403 with the flow aborted; that status comes from
		// the mapper's handling of the result, not from this method.
		return mapper.toResponse(result);
	}

	/**
	 * Device ids used here are expected to be the resource ids returned for the push-device
	 * choices.
	 */
	@POST
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
	@Path("/push-devices/{id}/select")
	@Operation(
		summary = "Select push device",
		description = "Selects one of the active push devices to which the push notification will be sent.\n"
				+ "<div class=\"iam-resource-return\">Whether the device selection was successful. "
				+ "Gives information about the next transaction approval step required.</div>", tags = "Cronto"
	)
	@ApiResponse(
		responseCode = "200", description = "Push device successfully selected, notification sent.",
		content = {
			@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = TransactionApprovalFlowResultDataResourceDocument.class)),
			@Content(mediaType = "application/json", schema = @Schema(implementation = TransactionApprovalFlowResultDataResourceDocument.class))
		}
	)
	@ApiResponse(
		responseCode = "400", description = "<div class=\"iam-error-code\"><table>\n<tr>\n<td>CRONTO_DEVICE_CHOICE_FAILED</td>\n"
			+ "<td>Invalid ID selected. Retry with valid ID.</td>\n</tr>\n</table>\n</div>\n"
			+ "<br>Possible next step: <tt>CRONTO_DEVICE_CHOICE_REQUIRED</tt> (as documented <a href=\"#nextApprovalStepCodes\">here</a>).\n",
		content = {
			@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
			@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
		}
	)
	@ApiResponse(
		responseCode = "403", description = "<div class=\"iam-error-code\"><table>\n<tr>\n<td>CRONTO_DEVICE_CHOICE_FAILED</td>\n"
			+ "<td>Invalid ID selected.</td>\n</tr>\n</table>\n</div>\n"
			+ "<br>The current transaction approval flow has been aborted.\n<br>Possible next step: none.\n",
		content = {
			@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
			@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
		}
	)
	public Response selectPushDevice(
		@Parameter(description = "The ID of the selected push device.")
		@PathParam("id") @Size(min = 1, max = 50) final String id) {

		// The path id is declared with @Size between 1 and 50 characters. Whether it names an
		// active device is checked by selectPushDevice, which reports an unknown id as a failed
		// result rather than throwing here.
		final FlowResult result = crontoAuthentication.get().selectPushDevice(id);

		// An invalid id maps either to 400, where the device choice can be retried, or to 403,
		// where the flow is aborted, depending on the FlowResult. A valid id is documented as
		// sending the push notification and returning the next step.
		return mapper.toResponse(result);
	}

}
