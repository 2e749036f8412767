/*
 * Exposes the Cronto approval step of public self-service as POST endpoints. They read the current
 * challenge, check a manually entered OTP, poll for an answer from the app, list push devices, and
 * choose offline mode or one push device. Every handler resolves a CrontoAuthentication through
 * the injected Provider, calls one of its methods and turns the returned FlowResult into an HTTP
 * response with FlowResultMapper. Status codes and error documents therefore come from that shared
 * mapping. Only the two deprecated read endpoints build response bodies themselves, copying domain
 * objects into transfer types with the Orika MapperFacade. The resource holds no flow state
 * between requests; each request is a single delegate call.
 */
package com.taldezo.iam.publicselfservice.infrastructure.resource;

import ch.ergon.restal.jsonapi.document.data.ResourceDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;

import com.taldezo.iam.common.application.jsonapi.ResourceIdentifierUtils;
import com.taldezo.iam.core.domain.model.cronto.CrontoOtp;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.infrastructure.mapper.FlowResultToCollectionDocumentMapper;
import com.taldezo.iam.flow.shared.application.service.cronto.CrontoAuthentication;
import com.taldezo.iam.flow.shared.domain.model.cronto.CrontoAuthChallenge;
import com.taldezo.iam.flow.shared.domain.model.cronto.CrontoPushDeviceChoices;
import com.taldezo.iam.flow.shared.infrastructure.transfer.request.GenericOtpCheckRequest;
import com.taldezo.iam.publicselfservice.api.infrastructure.generated.transfer.response.PublicSelfServiceFlowResultDataResourceDocument;
import com.taldezo.iam.publicselfservice.infrastructure.generated.transfer.PublicSelfServiceCrontoChallengeDataResourceDocument;
import com.taldezo.iam.publicselfservice.infrastructure.generated.transfer.PublicSelfServiceCrontoPushDeviceDataCollectionDocument;
import com.taldezo.iam.publicselfservice.infrastructure.transfer.PublicSelfServiceCrontoChallengeData;
import com.taldezo.iam.publicselfservice.infrastructure.transfer.PublicSelfServiceCrontoPushDeviceData;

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
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import ma.glasnost.orika.MapperFacade;

/**
 * All paths below are relative to /approval/cronto, and every endpoint is POST, even those named
 * retrieve or poll.
 */
@Path("/approval/cronto")
public class PublicSelfServiceCrontoApprovalResource {

	/**
	 * Translates a FlowResult into the HTTP response for most handlers; it is also passed into the
	 * collection-document mapper used by the device list endpoint.
	 */
	private final FlowResultMapper mapper;
	/**
	 * Orika facade that copies domain objects into public transfer types, e.g. CrontoAuthChallenge
	 * into PublicSelfServiceCrontoChallengeData; only the two deprecated retrieval endpoints use
	 * it.
	 */
	private final MapperFacade mapperFacade;

	/**
	 * Held as a Provider and dereferenced with get() inside each handler instead of once in the
	 * constructor, so each request works with the instance the injector supplies at that moment
	 * rather than one captured when the resource was built.
	 */
	private final Provider<CrontoAuthentication> crontoAuthentication;


	/**
	 * Constructor injection; all three collaborators are final and assigned once, and the resource
	 * carries nothing else between requests.
	 */
	@Inject
	public PublicSelfServiceCrontoApprovalResource(FlowResultMapper mapper, MapperFacade mapperFacade,
			Provider<CrontoAuthentication> crontoAuthentication) {
		this.mapper = mapper;
		this.mapperFacade = mapperFacade;
		this.crontoAuthentication = crontoAuthentication;
	}

	/**
	 * Deprecated endpoint that returns the current challenge as a JSON:API resource document. A
	 * failed FlowResult is passed to the mapper unchanged. Otherwise the result data is read as a
	 * CrontoAuthChallenge, copied into the transfer type and wrapped with an id derived from those
	 * attributes. Unlike the other handlers, the success body is assembled here, so it contains
	 * only the challenge attributes and not a mapped flow result.
	 */
	@ApiResponse(
			responseCode = "200", description = "A challenge has been returned.",
			content = {
					@Content(
							mediaType = "application/vnd.api+json",
							schema = @Schema(implementation = PublicSelfServiceCrontoChallengeDataResourceDocument.class)
					),
					@Content(
							mediaType = MediaType.APPLICATION_JSON,
							schema = @Schema(implementation = PublicSelfServiceCrontoChallengeDataResourceDocument.class)
					)}
	)
	@Deprecated
	@Operation(
			tags = "Cronto",
			summary = "Get challenge",
			description = """
			> [!caution]
			> This endpoint is deprecated. The challenge information is returned as <a href="#additionalPublicSelfServiceAttributes">additional attribute</a>
			with the <tt>CRONTO_OTP_REQUIRED</tt> next step code.
			<p>Returns a challenge for Cronto public self-service.</p>
			<p>The challenge is delivered as a base64-encoded image ('cryptogram') and as a string representation for
			app-to-app authentication.</p>
			<p>
			The two attributes "onlineValidation" and "pushed" have only informative character and indicate
			the recommended behavior for clients:
			<ul>
			<li>If the "onlineValidation" attribute is true, the client application should not ask the user for the
			response OTP, as the app will send the response directly to the server (Scan&amp;Login or Push use-cases).
			Instead, the client application should regularly poll (<tt>POST /cronto/otp/poll</tt>) to check if a response
			has been received. There should be an option for the user to fall back to entering the OTP manually. Sending the
			manually entered OTP to (<tt>POST /cronto/otp/check</tt>) cancels the online validation</li>
			<li>If also the "pushed" attribute is true, the challenge has been pushed to a Cronto app. In this case also
			the cryptogram should not be displayed. Instead, the user should be informed about this and asked to confirm
			the transaction on their Cronto app. Again, a fallback for offline situations should be available.
			If "pushed" is true, "onlineValidation" is always also true.</li>
			</ul>
			</p>
			<div class="iam-resource-return">A Cronto challenge.</div>"""
	)
	@POST @Path("/challenge/retrieve")
	@Produces({ "application/vnd.api+json",  "application/json;qs=0.9" })
	public Response retrieveChallenge() {
		FlowResult result = crontoAuthentication.get().getCurrentChallenge();
		// Failures short-circuit to the shared mapper so their status and error document match the
		// other Cronto endpoints; the cast below is reached only for non-failed results.
		if (result.isFailed()) {
			return mapper.toResponse(result);
		}
		// A non-failed result must carry a CrontoAuthChallenge. Empty data makes orElseThrow raise
		// NoSuchElementException, and any other data type raises ClassCastException; either
		// propagates out of this method instead of becoming a mapped flow response.
		CrontoAuthChallenge currentChallenge = (CrontoAuthChallenge) result.data().orElseThrow();
		// Orika copies the matching properties into the public transfer type, which is what
		// clients see as the challenge attributes.
		PublicSelfServiceCrontoChallengeData attributes = mapperFacade.map(currentChallenge, PublicSelfServiceCrontoChallengeData.class);
		// The resource id is computed from the mapped attributes, not from the domain challenge,
		// so it follows whatever those attributes hold after mapping.
		ResourceDocument<PublicSelfServiceCrontoChallengeData> document = ResourceObject
				.builder(ResourceIdentifierUtils.getIdFor(attributes), attributes)
				.document();
		// Always 200 once past the failure check; no next-step information from the flow result is
		// added to this body.
		return Response.ok(document).build();
	}

	@ApiResponse(
			responseCode = "200", description = "OTP successfully verified.",
			content = {
					@Content(
							mediaType = "application/vnd.api+json",
							schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class)
					),
					@Content(
							mediaType = MediaType.APPLICATION_JSON,
							schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class)
					)}
	)
	@ApiResponse(
			responseCode = "400",
			description = 	"<div class=\"iam-error-code\"><table>\n" +
									"<tr>\n" +
									"<td>CRONTO_OTP_WRONG</td>\n"+
									"<td>OTP could not be validated successfully. Retry with correct OTP.</td>\n" +
									"</tr>\n" +
							"</table>\n" +
							"</div>\n" +
							"<br>Possible next step: <tt>CRONTO_OTP_REQUIRED</tt> (as documented <a href=\"#nextPublicSelfServiceStepCodes\">here</a>).\n",
			content = {
					@Content(schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"),  mediaType = "application/vnd.api+json"),
					@Content(schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"), mediaType = MediaType.APPLICATION_JSON)}
	)
	@ApiResponse(responseCode = "403",
				description = "<div class=\"iam-error-code\"><table>\n" +
						"<tr>\n" +
						"<td>CRONTO_OTP_WRONG</td>\n"+
						"<td>The OTP could not be validated successfully and no retries are allowed.</td>\n" +
						"</tr>\n" +
						"</table>\n" +
						"</div>\n" +
						"<br>The current public self-service flow has been aborted.\n" +
						"<br>Possible next step: none.\n",
				content = {
					@Content(schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"),  mediaType = "application/vnd.api+json"),
					@Content(schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"), mediaType = MediaType.APPLICATION_JSON)})
	@Operation(
			tags = "Cronto",
			summary = "Verify Cronto OTP",
			description = """
			Verifies the submitted Cronto OTP.
			The OTP was entered by the user (after scanning the cryptogram image) or returned by the Cronto app
			(when using the secure channel challenge in app-to-app communication).
			<p>Use this call for manual OTP validation for a <tt>CRONTO_OTP_REQUIRED</tt> next step
			(when "onlineValidation" was false, or offline fallback was selected by the user). Note that in any case
			manually OTP checking <em>cancels online validation</em>. It is recommended to obtain the current
			challenge again after each failed OTP check, as the "onlineValidation" flag could have changed.</p>
			Note that unlike identity verification, approval REST calls require an existing user and cannot prevent username enumeration.
			<div class="iam-resource-return">Whether the check was successful.</div>"""
	)
	@POST
	@Path("/otp/check")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({ "application/vnd.api+json",  "application/json;qs=0.9" })
	public Response checkCrontoOtp(@Parameter(description = "Contains the Cronto OTP.") @NotNull @Valid GenericOtpCheckRequest request) {
		// The raw string is wrapped in the CrontoOtp value type before the check; the outcome,
		// successful or not, comes back as one FlowResult.
		FlowResult flowResult = crontoAuthentication.get().checkOtp(new CrontoOtp(request.getOtp()));
		return mapper.toResponse(flowResult);
	}

	/**
	 * Polls whether the app has answered the challenge. queryOnly is a primitive boolean, so a
	 * request without the parameter binds as false; with ?queryOnly=true the flag is passed
	 * unchanged to pollOnlineValidation, which alone decides what it changes.
	 */
	@ApiResponses ({@ApiResponse(
			responseCode = "200", description = "OTP successfully verified.",
			content = {
			    @Content(schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class), mediaType = "application/vnd.api+json"),
					@Content(schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class), mediaType = MediaType.APPLICATION_JSON)}
	),
	@ApiResponse(
			responseCode = "400",
			description = "Challenge not yet validated. Retry later or check OTP manually.",
		content = {
				@Content(schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"), mediaType = "application/vnd.api+json"),
				@Content(schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"), mediaType = MediaType.APPLICATION_JSON)
		}
	), @ApiResponse(responseCode = "403",
			description = "<div class=\"iam-error-code\"><table>\n" +
								"<tr>\n" +
									"<td>CRONTO_OTP_WRONG</td>\n"+
									"<td>The OTP could not be validated successfully.</td>\n" +
								"</tr>\n" +
								"<tr>\n" +
									"<td>CANCELLED_BY_USER</td>\n"+
									"<td>The process has been cancelled by the user in the app.</td>\n" +
								"</tr>\n" +
							"</table>\n" +
							"</div>\n" +
							"<br>The current public self-service flow has been aborted.\n" +
							"<br>Possible next step: none.\n",
			content = {
					@Content(schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"), mediaType = "application/vnd.api+json"),
					@Content(schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"), mediaType = MediaType.APPLICATION_JSON)
			}
	)})
	@Operation (
			tags = "Cronto",
			summary = "Poll status",
			description = """
			Allows polling whether the Cronto challenge has been answered by the app ("online validation"). If there
			has not been any response from the app, keep polling in regular intervals or check the OTP manually
			(<tt>POST /cronto/otp/check</tt>).
			<div class="iam-resource-return">The status of the online validation (still waiting/success/cancelled/failed).
			 If the attribute <tt>nextStep</tt> is present in the response, further steps are required.</div>"""
	)
	@POST @Path("/otp/poll")
	@Produces({ "application/vnd.api+json",  "application/json;qs=0.9" })
	public Response pollOnlineValidation(@Parameter(
	        description = "Whether the final result should be returned (optional, default <tt>false</tt>). See <a href=\"#pollingEndpoints\">polling endpoints</a> for details."
			)
			@QueryParam("queryOnly") boolean queryOnly) {
		// Each poll is a separate delegate call; waiting, success, cancellation and failure all
		// arrive as a FlowResult and are told apart only by the mapper's translation.
		FlowResult result = crontoAuthentication.get().pollOnlineValidation(queryOnly);
		return mapper.toResponse(result);
	}

	/**
	 * Deprecated list of active push devices. No failure check happens in this method. The
	 * FlowResult goes straight to FlowResultToCollectionDocumentMapper, together with this
	 * resource's FlowResultMapper and MapperFacade.
	 */
	@ApiResponse(
			responseCode = "200", description = "Available push devices retrieved.",
			content = {
					@Content(
							mediaType = "application/vnd.api+json",
							schema = @Schema(implementation = PublicSelfServiceCrontoPushDeviceDataCollectionDocument.class)
					),
					@Content(
							mediaType = MediaType.APPLICATION_JSON,
							schema = @Schema(implementation = PublicSelfServiceCrontoPushDeviceDataCollectionDocument.class)
					)}
	)
	@Deprecated
	@Operation(
			tags = "Cronto",
			summary = "List devices",
			description = """
			> [!caution]
			> This endpoint is deprecated. The device choices are returned as <a href="#additionalPublicSelfServiceAttributes">additional attributes</a>
			with the <tt>CRONTO_DEVICE_CHOICE_REQUIRED</tt> next step code.
			<p>Retrieves the set of active Cronto push devices.</p>
			<div class="iam-resource-return">The collection of active Cronto push devices</div>"""
	)
	@POST
	@Produces({ "application/vnd.api+json",  "application/json;qs=0.9" })
	@Path("/push-devices/retrieve")
	public Response retrievePushDeviceChoices() {
		FlowResult flowResult = crontoAuthentication.get().getPushDeviceChoices();

		// Converts the flow data, expected to be CrontoPushDeviceChoices, into a collection
		// document of PublicSelfServiceCrontoPushDeviceData. The lambda supplies each resource id,
		// and assumes every element is a CrontoPushDeviceChoice.
		return FlowResultToCollectionDocumentMapper.flowResultDataToCollectionDocumentMapper(mapper, mapperFacade).map(
				flowResult,
				CrontoPushDeviceChoices.class,
				PublicSelfServiceCrontoPushDeviceData.class,
				pushDeviceChoice -> pushDeviceChoice.getId());
	}

	/**
	 * Chooses offline mode in place of a push device. It takes no body or parameters, so the
	 * choice is a single delegate call whose FlowResult is mapped as-is.
	 */
	@ApiResponses({
			@ApiResponse(
					responseCode = "200", description = "Successfully selected an offline device.",
					content = {
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class)),
							@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class))}
			),
			@ApiResponse(
					responseCode = "403", description = "Offline selection failed. The current public self-service flow has been aborted.",
					content = {
							@Content(schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"), mediaType = "application/vnd.api+json"),
							@Content(schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"), mediaType = MediaType.APPLICATION_JSON)
					}
			)}
	)
	@Operation(
			tags = "Cronto",
			summary = "Select offline mode",
			description = """
			Selects offline mode instead of a push device. No push notification is sent to a device and no subsequent online validation
			of the response will be possible.
			<div class="iam-resource-return">Whether the selection of offline mode was successful. Gives information about the next step required.</div>"""
	)
	@POST
	@Produces({ "application/vnd.api+json",  "application/json;qs=0.9" })
	@Path("/offline/")
	public Response selectOfflineAuthentication() {
		FlowResult flowResult = crontoAuthentication.get().selectOfflineAuthentication();
		return mapper.toResponse(flowResult);
	}


	@ApiResponses({
			@ApiResponse(
					responseCode = "200", description = "Push device successfully selected, notification sent.",
					content = {
			    	@Content(schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class), mediaType = "application/vnd.api+json"),
					@Content(schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class), mediaType = MediaType.APPLICATION_JSON)}
			),
			@ApiResponse(
					responseCode = "400",
					description = "<div class=\"iam-error-code\"><table>\n" +
										"<tr>\n" +
											"<td>CRONTO_DEVICE_CHOICE_FAILED</td>\n"+
											"<td>Invalid ID selected. Retry with valid ID.</td>\n" +
										"</tr>\n" +
									"</table>\n" +
									"</div>\n" +
									"<br>Possible next step: <tt>CRONTO_DEVICE_CHOICE_REQUIRED</tt> (as documented <a href=\"#nextPublicSelfServiceStepCodes\">here</a>).\n",
					content = {
							@Content(schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"), mediaType = "application/vnd.api+json"),
							@Content(schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"), mediaType = MediaType.APPLICATION_JSON)
					}
			),
			@ApiResponse(responseCode = "403",
					description = "<div class=\"iam-error-code\"><table>\n" +
										"<tr>\n" +
											"<td>CRONTO_DEVICE_CHOICE_FAILED</td>\n"+
											"<td>Invalid ID selected.</td>\n" +
										"</tr>\n" +
									"</table>\n" +
									"</div>\n" +
									"<br>The current public self-service flow has been aborted.\n" +
									"<br>Possible next step: none.\n",
					content = {
							@Content(schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"), mediaType = "application/vnd.api+json"),
							@Content(schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"), mediaType = MediaType.APPLICATION_JSON)
					})
	})
	@Operation(
			tags = "Cronto",
			summary = "Select push device",
			description = """
			Selects one of the active push devices to which the push notification will be sent.
			<div class="iam-resource-return">Whether the device selection was successful. Gives information about the next step required.</div>"""
	)
	@POST
	@Produces({ "application/vnd.api+json",  "application/json;qs=0.9" })
	@Path("/push-devices/{id}/select")
	public Response selectPushDevice(@Parameter(description = "The ID of the selected push device.") @PathParam("id") @Size(min = 1, max = 50) String id) {
		// The id is passed exactly as received, so it has to match the ids the device list
		// endpoint publishes, which it takes from each choice's getId().
		FlowResult flowResult = crontoAuthentication.get().selectPushDevice(id);
		return mapper.toResponse(flowResult);
	}
}
