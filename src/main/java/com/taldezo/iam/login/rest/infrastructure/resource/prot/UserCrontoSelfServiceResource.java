/*
 * REST endpoints under /my/tokens/cronto/devices that let the authenticated principal list and
 * read their Cronto devices, add a device in two steps, change its label, enable or disable it,
 * delete it, and allow or disallow push notifications for it. Each handler turns the principal's
 * name into a UserId, passes the request to CrontoSelfManagementService, maps the domain result to
 * a JSON:API resource object with the Orika mapper, and turns failure results or caught exceptions
 * into ErrorResponse status codes. Adding a device has a required order. The start call writes the
 * new CrontoActivationSession into a JWT context and returns it with the challenge. The complete
 * call must send that JWT back, and it is read into a session again by an externalizer built the
 * same way. The resource keeps no mutable state: every field is final, and per-request objects are
 * fetched from providers when needed.
 */
package com.taldezo.iam.login.rest.infrastructure.resource.prot;

import ch.ergon.restal.jsonapi.document.data.CollectionDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;
import ch.ergon.restal.jsonapi.document.request.RequestDocument;

import com.taldezo.iam.base.api.domain.model.exception.EntityNotFoundException;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.common.api.infrastructure.annotation.RequiresWritableSession;
import com.taldezo.iam.common.application.exception.RequestDocumentAttributesMissingException;
import com.taldezo.iam.common.application.jsonapi.ResourceIdentifierUtils;
import com.taldezo.iam.common.domain.model.auth.ExternalizationContext;
import com.taldezo.iam.common.domain.model.cronto.ExternalCrontoDeviceId;
import com.taldezo.iam.common.domain.service.externalization.ExternalizationService;
import com.taldezo.iam.core.domain.model.cronto.CrontoOtp;
import com.taldezo.iam.core.domain.model.cronto.challenge.CrontoDeactivationChallenge;
import com.taldezo.iam.core.misc.impl.cronto.CrontoActivationSession;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;
import com.taldezo.iam.flow.shared.domain.model.cronto.CompleteDeviceActivationResult;
import com.taldezo.iam.flow.shared.domain.model.cronto.CrontoDeviceActivationChallenge;
import com.taldezo.iam.flow.shared.domain.model.cronto.StartDeviceActivationResult;
import com.taldezo.iam.flow.shared.domain.service.cronto.CrontoSelfManagementService;
import com.taldezo.iam.login.rest.application.configuration.CrontoSelfServiceRestConfig;
import com.taldezo.iam.login.rest.infrastructure.generated.transfer.shared.response.my.MyCrontoDeviceActivationChallengeDataResourceDocument;
import com.taldezo.iam.login.rest.infrastructure.generated.transfer.shared.response.my.MyCrontoDeviceActivationCompletedDataResourceDocument;
import com.taldezo.iam.login.rest.infrastructure.generated.transfer.shared.response.my.MyCrontoDeviceDataCollectionDocument;
import com.taldezo.iam.login.rest.infrastructure.generated.transfer.shared.response.my.MyCrontoDeviceDataResourceDocument;
import com.taldezo.iam.login.rest.infrastructure.generated.transfer.shared.response.my.MyCrontoDeviceDeletionChallengeDataResourceDocument;
import com.taldezo.iam.login.rest.infrastructure.logger.ProtectedHelpdeskLogger;
import com.taldezo.iam.login.rest.infrastructure.transfer.shared.request.cronto.CrontoCompleteDeviceActivationRequest;
import com.taldezo.iam.login.rest.infrastructure.transfer.shared.request.cronto.CrontoDeviceDataUpdateRequest;
import com.taldezo.iam.login.rest.infrastructure.transfer.shared.request.cronto.CrontoStartDeviceActivationRequest;
import com.taldezo.iam.login.rest.infrastructure.transfer.shared.response.my.MyCrontoDeviceActivationChallengeData;
import com.taldezo.iam.login.rest.infrastructure.transfer.shared.response.my.MyCrontoDeviceActivationCompletedData;
import com.taldezo.iam.login.rest.infrastructure.transfer.shared.response.my.MyCrontoDeviceData;
import com.taldezo.iam.login.rest.infrastructure.transfer.shared.response.my.MyCrontoDeviceDeletionChallengeData;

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
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.security.Principal;
import java.util.Optional;

import ma.glasnost.orika.MapperFacade;

/**
 * Allows for self-service Cronto functions for all protected users.
 * <p>
 * These resources are replaced by the protected self-service flow functionality.
 */
@Path("/my/tokens/cronto/devices")
public class UserCrontoSelfServiceResource {

	/**
	 * Writes the helpdesk log entries. The state-changing handlers write them; the list and
	 * retrieve handlers write none.
	 */
	private final ProtectedHelpdeskLogger helpdeskLogger;
	/**
	 * Called through getAuthUser each time the user is needed, so the principal is read when the
	 * request is handled, not when the resource is built.
	 */
	private final Provider<Principal> principalProvider;
	/**
	 * Only read through service(), which calls get() on every use. One handler may therefore call
	 * get() more than once, for example once for the action and once for the device id used in the
	 * log.
	 */
	private final Provider<CrontoSelfManagementService> service;
	/**
	 * Orika facade that turns domain objects (device tokens, deactivation challenges) into the
	 * response DTO classes named at each call site.
	 */
	private final MapperFacade mapper;
	/**
	 * Fetched on each createSessionExternalizer call and handed to the externalizer that writes
	 * and reads the activation session JWT.
	 */
	private final Provider<CrontoSelfServiceRestConfig> selfServiceConfig;
	/**
	 * Also fetched anew per externalizer, together with selfServiceConfig, so the write in the
	 * start step and the read in the complete step are built from the same two inputs.
	 */
	private final Provider<ExternalizationService> externalizationService;

	/**
	 * Constructor injection. It only stores the references and calls get() on no provider, so
	 * nothing request-scoped is looked up at construction time.
	 */
	@Inject
	public UserCrontoSelfServiceResource(ProtectedHelpdeskLogger logger, Provider<Principal> principalProvider,
			Provider<CrontoSelfManagementService> service, MapperFacade mapper,
			Provider<CrontoSelfServiceRestConfig> selfServiceConfig,
			Provider<ExternalizationService> externalizationService) {
		this.helpdeskLogger = logger;
		this.principalProvider = principalProvider;
		this.service = service;
		this.mapper = mapper;
		this.selfServiceConfig = selfServiceConfig;
		this.externalizationService = externalizationService;
	}

	/**
	 * Lists every device of the current user as a JSON:API collection. This is the only handler
	 * here marked RequiresWritableSession.
	 */
	@Operation(
			summary = "List devices",
			description = "> [!caution]\n"
					+ "> This endpoint is deprecated and replaced by the protected self-service flow functionality. See\n"
					+ "<tt>/protected/self-service/cronto/devices</tt>.\n"
					+ "<p>Fetching all Cronto devices that the user has.</p>\n"
					+ "<div class=\"iam-resource-return\">All Cronto devices belonging to the user.</div>",
			tags = { "Cronto" }
	)
	@ApiResponses({
			// Each response is documented for both JSON:API and plain JSON. The qs=0.9 on
			// application/json in @Produces makes the JSON:API type win when a client accepts both
			// equally.
			@ApiResponse(
					responseCode = "200", description = "Retrieved available Cronto devices.",
					content = { @Content(
							mediaType = "application/vnd.api+json", // NOSONAR: JSONAPI specific MediaType
							schema = @Schema(implementation = MyCrontoDeviceDataCollectionDocument.class)),
							@Content(
									mediaType = "application/json",
									schema = @Schema(implementation = MyCrontoDeviceDataCollectionDocument.class))
					}),
			@ApiResponse(
					responseCode = "401", description = "Invalid or missing authentication.",
					content = { @Content(
							mediaType = "application/vnd.api+json", // NOSONAR: JSONAPI specific MediaType
							schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					}),
			@ApiResponse(
					responseCode = "403", description = "Access to the requested service is forbidden. Authentication will not help.",
					content = { @Content(
							mediaType = "application/vnd.api+json", // NOSONAR: JSONAPI specific MediaType
							schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					}),
			@ApiResponse(
					responseCode = "404", description = "The user has no Cronto account.",
					content = { @Content(
							mediaType = "application/vnd.api+json", // NOSONAR: JSONAPI specific MediaType
							schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					})
	})
	@GET
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" }) // NOSONAR
	@Deprecated
	@RequiresWritableSession
	public Response listCrontoDevices() {
		// Starts as an empty collection and is filled in place below. A user whose device list is
		// empty still gets this empty document back.
		CollectionDocument<MyCrontoDeviceData> document = new CollectionDocument<>();

		// Each CrontoDeviceToken becomes one resource object. Its id is the device serial id and
		// its attributes are mapped to MyCrontoDeviceData. The list keeps the order the service
		// returns.
		service().getDevicesByUsername(getAuthUser())
				.forEach(device -> document.add(toResourceObject(device, MyCrontoDeviceData.class).build()));

		// Always 200 when the service call returns normally. The documented 404 for a user without
		// a Cronto account can only come from an exception thrown inside the service call.
		return Response.ok().entity(document).build();
	}

	/**
	 * Returns one device of the current user, looked up by the external id in the path.
	 */
	@Operation(
			summary = "Get device",
			description = "> [!caution]\n"
					+ "> This endpoint is deprecated and replaced by the protected self-service flow functionality. See\n"
					+ "<tt>/protected/self-service/cronto/device/info/retrieve</tt>.\n"
					+ "<p>Retrieves a Cronto device.</p>\n"
					+ "<div class=\"iam-resource-return\">The attributes of the retrieved Cronto device.</div>",
			tags = { "Cronto" }
	)
	@ApiResponses({
			// The 404 case is not caught in this handler. Any exception from the lookup propagates
			// out of the method unchanged.
			@ApiResponse(
					responseCode = "200", description = "Retrieved Cronto device.",
					content = { @Content(
							mediaType = "application/vnd.api+json", // NOSONAR: JSONAPI specific MediaType
							schema = @Schema(implementation = MyCrontoDeviceDataResourceDocument.class)),
							@Content(
									mediaType = "application/json",
									schema = @Schema(implementation = MyCrontoDeviceDataResourceDocument.class))
					}),
			@ApiResponse(
					responseCode = "401", description = "Invalid or missing authentication.",
					content = { @Content(
							mediaType = "application/vnd.api+json", // NOSONAR: JSONAPI specific MediaType
							schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					}),
			@ApiResponse(
					responseCode = "404", description = "The user does not exist or there is no device with this ID.",
					content = { @Content(
							mediaType = "application/vnd.api+json", // NOSONAR: JSONAPI specific MediaType
							schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					})
	})
	@GET
	@Path("/{id}")
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" }) // NOSONAR
	@Deprecated
	public Response retrieveDevice(
			@Parameter(description = "The ID of the Cronto device.") @PathParam("id") String id) {
		// The path string is wrapped as an ExternalCrontoDeviceId. The lookup is done together
		// with the current UserId, so only the caller's own devices are searched.
		CrontoDeviceToken device = service().getDevice(getAuthUser(), ExternalCrontoDeviceId.externalDeviceId(id));
		// The same serial-id-based builder the list uses, wrapped as a single-resource document
		// instead of being added to a collection.
		return Response.ok(toResourceObject(device, MyCrontoDeviceData.class).document()).build();
	}

	/**
	 * First step of adding a device. It checks the OTP from the activation letter and returns a
	 * challenge, plus a JWT that the complete step must send back.
	 */
	@Operation(
			summary = "Start adding device",
			description = "> [!caution]\n"
					+ "> This endpoint is deprecated and replaced by the protected self-service flow functionality. See\n"
					+ "<tt>/protected/self-service/cronto/activation/start</tt>.\n"
					+ "<p>Starts adding a new Cronto device.</p>\n"
					+ "<p>Starts adding a new Cronto device by sending the OTP from the Cronto activation letter.\n"
					+ "Returns a session object and a new challenge cryptogram to be responded by a POST to "
					+ "<tt>cronto/devices/activation/complete</tt>.</p>\n"
					+ "<div class=\"iam-resource-return\">A session object and a new challenge cryptogram.</div>",
			tags = { "Cronto" }
	)
	@ApiResponses({
			// The listed 400 codes are not built here. They are the names of the failure reasons
			// that the service reports in its result.
			@ApiResponse(
					responseCode = "200", description = "OTP verified and new challenge created.",
					content = { @Content(
							mediaType = "application/vnd.api+json", // NOSONAR: JSONAPI specific MediaType
							schema = @Schema(implementation = MyCrontoDeviceActivationChallengeDataResourceDocument.class)),
							@Content(
									mediaType = "application/json",
									schema = @Schema(implementation = MyCrontoDeviceActivationChallengeDataResourceDocument.class))
					}),
			@ApiResponse(
					responseCode = "400",
					description = "<div class=\"iam-error-code\"><table>\n"
							+ "<tr>\n" + "<td>VALIDATION_FAILED</td>\n"
							+ "<td>The supplied attributes could not be validated successfully."
							+ " See <a href=\"#validationFailures\">validation failures</a>"
							+ " for detail codes.</td>\n" + "</tr>\n"
							+ "<tr>\n" + "<td>CRONTO_OTP_WRONG</td>\n" + "<td>The provided OTP was wrong.</td>\n" + "</tr>\n"
							+ "<tr>\n" + "<td>CRONTO_LETTER_INVALID</td>\n" + "<td>The activation letter is not valid.</td>\n" + "</tr>\n"
							+ "<tr>\n" + "<td>ILLEGAL_CRONTO_PLATFORM</td>\n" + "<td>The platform of the activation letter is not allowed.</td>\n"
							+ "</tr>\n" + "<tr>\n" + "<td>CRONTO_DEVICE_LIMIT_REACHED</td>\n"
							+ "<td>The maximum number of devices has been reached.</td>\n" + "</tr>\n"
							+ "<tr>\n" + "<td>CRONTO_LETTER_USAGE_LIMIT_REACHED</td>\n"
							+ "<td>The maximum number of activation letter uses has been reached.</td>\n" + "</tr>\n"
							+ "</table>\n</div>\n",
					content = { @Content(
							mediaType = "application/vnd.api+json", // NOSONAR: JSONAPI specific MediaType
							schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					}),
			@ApiResponse(
					responseCode = "401", description = "Invalid or missing authentication.",
					content = { @Content(
							mediaType = "application/vnd.api+json", // NOSONAR: JSONAPI specific MediaType
							schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					})
	})
	@POST
	@Path("/activation/start")
	@Consumes("application/json")
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" }) // NOSONAR
	@Deprecated
	public Response startDeviceActivation(
			@Parameter(description = "Contains the OTP from the Cronto activation letter.")
			@NotNull @Valid CrontoStartDeviceActivationRequest request) {
		// The try covers both the service call and the building of the response. A
		// FailureException from either, including the one thrown when the session cannot be
		// externalized, becomes a 500.
		try {
			// Logged before the service call, so the attempt is recorded even if the call fails or
			// throws.
			helpdeskLogger.log("Starting to add Cronto device");

			// The OTP string from the already validated request body is wrapped in a CrontoOtp.
			// The user comes from the principal, not from the request.
			StartDeviceActivationResult result = service()
					.startDeviceActivation(getAuthUser(), new CrontoOtp(request.getOtp()));

			// A failed OTP check or a limit is reported through the result object, not by an
			// exception. Only the successful branch builds a session context.
			if (result.isSuccessful()) {
				// Success: the activation session is written into a JWT and returned together with
				// the challenge image, so the client can send it back to the complete step.
				return Response.status(Response.Status.OK)
						.entity(toResourceObject(result.getActivationSession(), result.getActivationChallenge()).document())
						.build();
			} else {
				// The failure reason is formatted into the helpdesk log before the error response
				// is built.
				helpdeskLogger.log("First challenge OTP for Cronto device activation rejected: %s", result.getFailureReason());
				// The reason's name() becomes the error code of the 400 body. For example, a
				// result whose reason constant is CRONTO_OTP_WRONG produces a 400 with code
				// CRONTO_OTP_WRONG.
				return ErrorResponse.badRequest().errorCode(result.getFailureReason()::name).build().toResponse();
			}
		} catch (FailureException e) {
			// The exception detail is neither logged nor placed in the body. The client gets a
			// bare 500.
			return ErrorResponse.internalServerError().build().toResponse();
		}
	}

	/**
	 * Second step of adding a device. It needs the JWT context from the start step, the OTP read
	 * from the challenge image, and a label for the new device.
	 */
	@Operation(
			summary = "Complete adding device",
			description = "> [!caution]\n"
					+ "> This endpoint is deprecated and replaced by the protected self-service flow functionality. See\n"
					+ "<tt>/protected/self-service/cronto/activation/complete</tt>.\n"
					+ "<p>Completes adding a new Cronto Device.</p>\n"
					+ "<p>Adds a new Cronto device by verifying the OTP the user has extracted from the cryptogram he has received\n"
					+ "from the prior POST to <tt>cronto/devices/activation/start</tt>.</p>\n"
					+ "<div class=\"iam-resource-return\">The attributes of the added Cronto device.</div>",
			tags = { "Cronto" }
	)
	@ApiResponses({
			// CRONTO_DEVICE_ALREADY_EXISTS and CRONTO_OTP_WRONG come, like the other codes, from
			// the name of the result's failure reason.
			@ApiResponse(
					responseCode = "200", description = "OTP verified and new Cronto device stored.",
					content = { @Content(
							mediaType = "application/vnd.api+json", // NOSONAR: JSONAPI specific MediaType
							schema = @Schema(implementation = MyCrontoDeviceActivationCompletedDataResourceDocument.class)),
							@Content(
									mediaType = "application/json",
									schema = @Schema(implementation = MyCrontoDeviceActivationCompletedDataResourceDocument.class))
					}),
			@ApiResponse(
					responseCode = "400",
					description = "Invalid context or specific error." +
							"<div class=\"iam-error-code\"><table>\n"
							+ "<tr>\n"
							+ "<td>VALIDATION_FAILED</td>\n"
							+ "<td>The supplied attributes could not be validated successfully. See <a href=\"#validationFailures\">validation failures</a> for detail codes.</td>\n"
							+ "</tr>\n" + "<tr>\n"
							+ "<td>CRONTO_OTP_WRONG</td>\n" + "<td>The provided OTP was wrong.</td>\n"
							+ "</tr>\n" + "<tr>\n"
							+ "<td>CRONTO_DEVICE_ALREADY_EXISTS</td>\n" + "<td>The same device cannot be added twice.</td>\n"
							+ "</tr>\n" + "</table>\n" + "</div>\n",
					content = { @Content(
							mediaType = "application/vnd.api+json", // NOSONAR: JSONAPI specific MediaType
							schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					}),
			@ApiResponse(
					responseCode = "401", description = "Invalid or missing authentication.",
					content = { @Content(
							mediaType = "application/vnd.api+json", // NOSONAR: JSONAPI specific MediaType
							schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					})
	})
	@POST
	@Path("/activation/complete")
	@Consumes("application/json")
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" }) // NOSONAR
	@Deprecated
	public Response completeDeviceActivation(
			@Parameter(description = "Contains the information needed to successfully complete adding the new device.")
			@NotNull @Valid CrontoCompleteDeviceActivationRequest request) {
		// The request's context string is taken as the JWT that startDeviceActivation returned. It
		// is wrapped without any check of its own here.
		ExternalizationContext externalizationContext = toExternalizationContext(request.getContext());
		// Rebuilds the activation session from that JWT, passing the current user along. No try
		// surrounds this handler, so exceptions from the read or the service call are not mapped
		// here.
		CrontoActivationSession session = createSessionExternalizer().read(getAuthUser(), externalizationContext);

		// The label, the second OTP and the rebuilt session go to the service together. The
		// service decides whether the device is stored.
		CompleteDeviceActivationResult result = service().completeDeviceActivation(
				request.getLabel(), new CrontoOtp(request.getOtp()), session);

		// On success the result carries the stored device token. On failure only a failure reason
		// is used.
		if (result.isSuccessful()) {
			// This token provides the id and label for the log line and the data for the response.
			CrontoDeviceToken deviceToken = result.getDeviceToken();
			// Logs the display form of the device id, not the serial id that is used as the
			// resource id.
			helpdeskLogger.log("Verified OTP and added new Cronto device with ID '%s' and label '%s'",
					deviceToken.getDeviceIdForDisplay(), deviceToken.getCustomName());

			// The same serial-id-based mapping the list uses, but into
			// MyCrontoDeviceActivationCompletedData.
			return Response.status(Response.Status.OK)
					.entity(toResourceObject(deviceToken, MyCrontoDeviceActivationCompletedData.class).document())
					.build();
		} else {
			// Unlike the failure log in the start step, this log line does not record the failure
			// reason.
			helpdeskLogger.log("Verification of second Cronto activation OTP failed");
			// Same rule as in the start step: the reason's constant name becomes the 400 error
			// code.
			return ErrorResponse.badRequest().errorCode(result.getFailureReason()::name).build().toResponse();
		}
	}

	/**
	 * Wraps the JWT string into an ExternalizationContext that has only the jwt field set, as the
	 * externalizer's read method expects.
	 */
	private static ExternalizationContext toExternalizationContext(String jwt) {
		return ExternalizationContext.builder().jwt(jwt).build();
	}

	/**
	 * Deletes one of the user's devices. The service may return a deactivation challenge, and the
	 * response depends on whether it does.
	 */
	@Operation(
			summary = "Delete Cronto device",
			description = "> [!caution]\n"
					+ "> This endpoint is deprecated and replaced by the protected self-service flow functionality. See\n"
					+ "<tt>/protected/self-service/cronto/devices/{id}/remove</tt>.\n"
					+ "<p>Deletes a user's Cronto device.</p>\n"
					+ "<div class=\"iam-resource-return\">an empty response.</div>",
			tags = { "Cronto" }
	)
	@ApiResponses({
			// 200 and 204 both mean the device was deleted. They differ only in whether the
			// service returned a challenge.
			@ApiResponse(
					responseCode = "200", description = "The device has been deleted and a challenge was retuned.",
					content = { @Content(
							mediaType = "application/vnd.api+json", // NOSONAR: JSONAPI specific MediaType
							schema = @Schema(implementation = MyCrontoDeviceDeletionChallengeDataResourceDocument.class)),
							@Content(
									mediaType = "application/json",
									schema = @Schema(implementation = MyCrontoDeviceDeletionChallengeDataResourceDocument.class))
					}),
			@ApiResponse(
					responseCode = "204", description = "The device has been deleted and no challenge was returned."
			),
			@ApiResponse(
					responseCode = "400", description = "The user's only device can't be deleted.",
					content = { @Content(
							mediaType = "application/vnd.api+json", // NOSONAR: JSONAPI specific MediaType
							schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					}),
			@ApiResponse(
					responseCode = "401", description = "Invalid or missing authentication.",
					content = { @Content(
							mediaType = "application/vnd.api+json", // NOSONAR: JSONAPI specific MediaType
							schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					}),
			@ApiResponse(
					responseCode = "403", description = "Access to the requested service is forbidden. Authentication will not help.",
					content = { @Content(
							mediaType = "application/vnd.api+json", // NOSONAR: JSONAPI specific MediaType
							schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					}),
			@ApiResponse(
					responseCode = "404", description = "There is no device with this ID.",
					content = { @Content(
							mediaType = "application/vnd.api+json", // NOSONAR: JSONAPI specific MediaType
							schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					})
	})
	@DELETE
	@Path("/{id}")
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" }) // NOSONAR
	@Deprecated
	public Response deleteDevice(@Parameter(description = "The ID of the Cronto device.") @PathParam("id") String id) {
		// Wraps the path string once, and the same id is used for both the log lookup and the
		// delete.
		ExternalCrontoDeviceId externalId = ExternalCrontoDeviceId.externalDeviceId(id);
		// Resolved ahead of the deletion and outside the try, so an exception from this lookup is
		// not mapped to 404 or 400 by the handlers below.
		final String displayId = deviceIdForLogging(externalId);
		try {
			// The Optional from the service decides between the two success responses. The log
			// line follows only when the delete returned normally.
			Optional<CrontoDeactivationChallenge> challenge = service().deleteDevice(getAuthUser(), externalId);
			helpdeskLogger.log("Deleted Cronto device '%s'", displayId);

			// Present: the challenge goes into the response body. Empty: the device is gone and
			// 204 is returned with no body.
			if (challenge.isPresent()) {
				// The domain challenge is mapped into the response DTO before it is wrapped.
				MyCrontoDeviceDeletionChallengeData dto = mapper.map(challenge.get(), MyCrontoDeviceDeletionChallengeData.class);
				// The resource id is taken from the DTO by ResourceIdentifierUtils rather than
				// from a serial id, because a challenge is not a device token.
				return Response.ok(ResourceObject.builder(ResourceIdentifierUtils.getIdFor(dto), dto).document()).build();
			}
			return Response.noContent().build();
		} catch (EntityNotFoundException e) {
			// A missing device for this user turns into a 404 that has no error code.
			helpdeskLogger.log("Request to delete non-existing Cronto device '%s'", externalId);
			return ErrorResponse.notFound().build().toResponse();
		} catch (ViolationException e) {
			// The service signals a refused delete with ViolationException. The log text calls it
			// the last device, and the client gets a 400 without an error code.
			helpdeskLogger.log("Refused to delete last Cronto device");
			return ErrorResponse.badRequest().build().toResponse();
		}
	}

	/**
	 * Changes the label of one device. The body is a JSON:API request document whose attributes
	 * hold the new label.
	 */
	@Operation(
			summary = "Update device data",
			description = "> [!caution]\n"
					+ "> This endpoint is deprecated and replaced by the protected self-service flow functionality. See\n"
					+ "<tt>/protected/self-service/cronto/device/edit</tt>.\n"
					+ "<p>Updates Cronto device metadata.</p>\n"
					+ "<div class=\"iam-resource-return\">an empty response</div>",
			tags = { "Cronto" }
	)
	@ApiResponses({
			// Only 204 is documented for success. The 400 that a ViolationException produces below
			// has no entry in this list.
			@ApiResponse(
					responseCode = "204", description = "The label has been updated."
			),
			@ApiResponse(
					responseCode = "401", description = "Invalid or missing authentication.",
					content = { @Content(
							mediaType = "application/vnd.api+json", // NOSONAR: JSONAPI specific MediaType
							schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					}),
			@ApiResponse(
					responseCode = "403", description = "Access to the requested service is forbidden. Authentication will not help.",
					content = { @Content(
							mediaType = "application/vnd.api+json", // NOSONAR: JSONAPI specific MediaType
							schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					}),
			@ApiResponse(
					responseCode = "404", description = "There is no device with this ID.",
					content = { @Content(
							mediaType = "application/vnd.api+json", // NOSONAR: JSONAPI specific MediaType
							schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					})
	})
	@PATCH
	@Path("/{id}")
	@Consumes({ "application/vnd.api+json", "application/json" }) // NOSONAR: JSONAPI specific MediaType
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" }) // NOSONAR
	@Deprecated
	public Response updateLabel(
			@Parameter(description = "The ID of the Cronto device.") @PathParam("id") String id,
			@Parameter(description = "The new label of the Cronto device.")
			@NotNull @Valid RequestDocument<CrontoDeviceDataUpdateRequest> requestDocument) {
		// Gets the attributes out of the request document through the exception class's static
		// check. Whatever it throws happens before the try and is not mapped here.
		CrontoDeviceDataUpdateRequest attributes = RequestDocumentAttributesMissingException.checkAttributesPresent(requestDocument);
		// Wrapped outside the try, unlike in the enable and disable handlers.
		ExternalCrontoDeviceId externalId = ExternalCrontoDeviceId.externalDeviceId(id);
		try {
			// The label is passed as received. Checking it, for example for a blank value, is left
			// to the service, which signals a rejection with ViolationException.
			service().updateLabel(getAuthUser(), externalId, attributes.getLabel());
			// The log line makes a second service call to resolve the display id after the update.
			helpdeskLogger.log("Updated label of Cronto device '%s' to '%s'",
					deviceIdForLogging(externalId), attributes.getLabel());
			// 204: the new label is not echoed back.
			return Response.noContent().build();
		} catch (EntityNotFoundException e) {
			// Not-found turns into a 404 without a helpdesk log entry, unlike the same case in
			// deleteDevice.
			return ErrorResponse.notFound().build().toResponse();
		} catch (ViolationException e) {
			// The API said we cannot update with blank label. That's all we can say.
			helpdeskLogger.log("Cannot update label with blank value");
			// A rejected label turns into a 400 without an error code.
			return ErrorResponse.badRequest().build().toResponse();
		}
	}

	/**
	 * Enables one device of the current user. The matching disable handler is a DELETE on the same
	 * path.
	 */
	@Operation(
			summary = "Enable Cronto device",
			description = "> [!caution]\n"
					+ "> This endpoint is deprecated and replaced by the protected self-service flow functionality. See\n"
					+ "<tt>/protected/self-service/cronto/devices/{id}/enable</tt>.\n"
					+ "<p>Enables a Cronto device.</p>\n"
					+ "<div class=\"iam-resource-return\">an empty response</div>",
			tags = { "Cronto" }
	)
	@ApiResponses({
			// The only failure mapped here is not-found. No 400 case is caught or documented.
			@ApiResponse(
					responseCode = "204", description = "The device has been enabled."
			),
			@ApiResponse(
					responseCode = "401", description = "Invalid or missing authentication.",
					content = { @Content(
							mediaType = "application/vnd.api+json", // NOSONAR: JSONAPI specific MediaType
							schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					}),
			@ApiResponse(
					responseCode = "403", description = "Access to the requested service is forbidden. Authentication will not help.",
					content = { @Content(
							mediaType = "application/vnd.api+json", // NOSONAR: JSONAPI specific MediaType
							schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					}),
			@ApiResponse(
					responseCode = "404", description = "There is no device with this ID.",
					content = { @Content(
							mediaType = "application/vnd.api+json", // NOSONAR: JSONAPI specific MediaType
							schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					})
	})
	@POST
	@Path("/{id}/enable")
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" }) // NOSONAR
	@Deprecated
	public Response enableDevice(@Parameter(description = "The ID of the Cronto device.") @PathParam("id") String id) {
		// The id is wrapped inside the try, but only EntityNotFoundException is caught below.
		try {
			var externalId = ExternalCrontoDeviceId.externalDeviceId(id);
			// The service call carries both the user and the device id, so the device is looked up
			// among that user's devices only.
			service().enableDevice(getAuthUser(), externalId);
			// Logged only after the enable returned normally, using the display id resolved
			// through the service.
			helpdeskLogger.log("Enabled Cronto device '%s'", deviceIdForLogging(externalId));
			return Response.noContent().build();
		} catch (EntityNotFoundException e) {
			// A missing device for this user turns into a 404 that has no error code and no log
			// entry.
			return ErrorResponse.notFound().build().toResponse();
		}
	}

	/**
	 * Disables one device. The method is DELETE on /{id}/enable, the reverse of the POST that
	 * enables it.
	 */
	@Operation(
			summary = "Disable Cronto device",
			description = "> [!caution]\n"
					+ "> This endpoint is deprecated and replaced by the protected self-service flow functionality. See\n"
					+ "<tt>/protected/self-service/cronto/devices/{id}/disable</tt>.\n"
					+ "<p>Disables a Cronto device.</p>\n"
					+ "<div class=\"iam-resource-return\">an empty response</div>",
			tags = { "Cronto" }
	)
	@ApiResponses({
			// The 400 case matches the ViolationException that is caught below.
			@ApiResponse(
					responseCode = "204", description = "The device has been disabled."
			),
			@ApiResponse(
					responseCode = "400", description = "The user's last device can't be disabled.",
					content = { @Content(
							mediaType = "application/vnd.api+json", // NOSONAR: JSONAPI specific MediaType
							schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					}),
			@ApiResponse(
					responseCode = "401", description = "Invalid or missing authentication.",
					content = { @Content(
							mediaType = "application/vnd.api+json", // NOSONAR: JSONAPI specific MediaType
							schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					}),
			@ApiResponse(
					responseCode = "403", description = "Access to the requested service is forbidden. Authentication will not help.",
					content = { @Content(
							mediaType = "application/vnd.api+json", // NOSONAR: JSONAPI specific MediaType
							schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					}),
			@ApiResponse(
					responseCode = "404", description = "There is no device with this ID.",
					content = { @Content(
							mediaType = "application/vnd.api+json", // NOSONAR: JSONAPI specific MediaType
							schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					})
	})
	@DELETE
	@Path("/{id}/enable")
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" }) // NOSONAR
	@Deprecated
	public Response disableDevice(@Parameter(description = "The ID of the Cronto device.") @PathParam("id") String id) {
		// As in enableDevice, the id is wrapped inside the try.
		try {
			var externalId = ExternalCrontoDeviceId.externalDeviceId(id);
			// The service refuses to disable the user's last device by throwing
			// ViolationException, not by returning a result.
			service().disableDevice(getAuthUser(), externalId);
			// Logged only after a successful disable.
			helpdeskLogger.log("Disabled Cronto device '%s'", deviceIdForLogging(externalId));
			return Response.noContent().build();
		} catch (EntityNotFoundException e) {
			// 404 with no error code and no log entry, as in the other handlers.
			return ErrorResponse.notFound().build().toResponse();
		} catch (ViolationException e) {
			// The API said we cannot disable the last device of the user. That's all we can say.
			helpdeskLogger.log("Cannot disable last Cronto device of user");
			// 400 with no error code. Only the helpdesk log says that the last device was the
			// reason.
			return ErrorResponse.badRequest().build().toResponse();
		}
	}

	/**
	 * Allows push notifications for one device. The matching disallow handler is a DELETE on the
	 * same /{id}/push/allow path.
	 */
	@Operation(
			summary = "Allow push",
			description = "> [!caution]\n"
					+ "> This endpoint is deprecated and replaced by the protected self-service flow functionality. See\n"
					+ "<tt>/protected/self-service/cronto/devices/{id}/push/enable</tt>.\n"
					+ "<p>Allows use of the push notification feature with a Cronto device. To actually send push notifications to this device,\n"
					+ "it must first register a notification identifier. This typically happens upon the next login.</p>\n"
					+ "<div class=\"iam-resource-return\">an empty response</div>",
			tags = { "Cronto" }
	)
	@ApiResponses({
			// Only not-found is mapped to an error here.
			@ApiResponse(
					responseCode = "204", description = "Push notifications have been allowed."
			),
			@ApiResponse(
					responseCode = "401", description = "Invalid or missing authentication.",
					content = { @Content(
							mediaType = "application/vnd.api+json", // NOSONAR: JSONAPI specific MediaType
							schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					}),
			@ApiResponse(
					responseCode = "403", description = "Access to the requested service is forbidden. Authentication will not help.",
					content = { @Content(
							mediaType = "application/vnd.api+json", // NOSONAR: JSONAPI specific MediaType
							schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					}),
			@ApiResponse(
					responseCode = "404", description = "There is no device with this ID.",
					content = { @Content(
							mediaType = "application/vnd.api+json", // NOSONAR: JSONAPI specific MediaType
							schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					})
	})
	@POST
	@Path("/{id}/push/allow")
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" }) // NOSONAR
	@Deprecated
	public Response allowPushNotifications(@Parameter(description = "The ID of the Cronto device.") @PathParam("id") String id) {
		// Same structure as enableDevice: the id is wrapped inside the try and only
		// EntityNotFoundException is caught.
		try {
			var externalId = ExternalCrontoDeviceId.externalDeviceId(id);
			// Only the permission is changed here. Registering a notification identifier for the
			// device is not part of this call.
			service().allowPushNotifications(getAuthUser(), externalId);
			// Logged after the service call returned normally.
			helpdeskLogger.log("Allowed push notifications for Cronto device '%s'", deviceIdForLogging(externalId));
			return Response.noContent().build();
		} catch (EntityNotFoundException e) {
			// A missing device turns into a 404 with no error code and no log entry.
			return ErrorResponse.notFound().build().toResponse();
		}
	}

	/**
	 * Disallows push notifications for one device, the reverse of allowPushNotifications on the
	 * same path.
	 */
	@Operation(
			summary = "Disallow push",
			description = "> [!caution]\n"
					+ "> This endpoint is deprecated and replaced by the protected self-service flow functionality. See\n"
					+ "<tt>/protected/self-service/cronto/devices/{id}/push/disable</tt>.\n"
					+ "<p>Disallows push notification for a Cronto device.</p>\n"
					+ "<div class=\"iam-resource-return\">an empty response</div>",
			tags = { "Cronto" }
	)
	@ApiResponses({
			// Only not-found is mapped to an error here.
			@ApiResponse(
					responseCode = "204", description = "Push notifications have been disallowed."
			),
			@ApiResponse(
					responseCode = "401", description = "Invalid or missing authentication.",
					content = { @Content(
							mediaType = "application/vnd.api+json", // NOSONAR: JSONAPI specific MediaType
							schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					}),
			@ApiResponse(
					responseCode = "403", description = "Access to the requested service is forbidden. Authentication will not help.",
					content = { @Content(
							mediaType = "application/vnd.api+json", // NOSONAR: JSONAPI specific MediaType
							schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					}),
			@ApiResponse(
					responseCode = "404", description = "There is no device with this ID.",
					content = { @Content(
							mediaType = "application/vnd.api+json", // NOSONAR: JSONAPI specific MediaType
							schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					})
	})
	@DELETE
	@Path("/{id}/push/allow")
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" }) // NOSONAR
	@Deprecated
	public Response disallowPushNotifications(
			@Parameter(description = "The ID of the Cronto device.") @PathParam("id") String id) {
		// Same structure as allowPushNotifications, with the same exception handling.
		try {
			var externalId = ExternalCrontoDeviceId.externalDeviceId(id);
			// Calls the service's disallow method with the same user and device id pair as the
			// allow handler.
			service().disallowPushNotification(getAuthUser(), externalId);
			// Logged after the service call returned normally.
			helpdeskLogger.log("Disallowed push notifications for Cronto device '%s'", deviceIdForLogging(externalId));
			return Response.noContent().build();
		} catch (EntityNotFoundException e) {
			// 404 with no error code and no log entry.
			return ErrorResponse.notFound().build().toResponse();
		}
	}

	/**
	 * Fetches the service from its provider on every call instead of caching it in a field.
	 */
	private CrontoSelfManagementService service() {
		// A handler that calls service() twice, once for the action and once for the log id,
		// fetches the service twice.
		return service.get();
	}

	/**
	 * The principal's name is used directly as the UserId value, so every service call is made for
	 * the caller.
	 */
	private UserId getAuthUser() {
		// The principal is fetched from its provider on each call. deleteDevice, for example,
		// reads it twice: once for the log id and once for the delete.
		return UserId.userId(principalProvider.get().getName());
	}

	/**
	 * Shared by the list, retrieve and activation-complete handlers. The target class decides
	 * which DTO the mapper fills.
	 */
	private <T> ResourceObject.Builder<T> toResourceObject(CrontoDeviceToken device, Class<T> targetClass) {
		// The device serial id becomes the JSON:API resource id, and the mapped DTO becomes the
		// attributes.
		return ResourceObject.builder(device.getSerialId(), mapper.map(device, targetClass));
	}

	/**
	 * Builds the start-step response: the session is written into a JWT and sent along with the
	 * challenge data.
	 */
	private ResourceObject.Builder<MyCrontoDeviceActivationChallengeData> toResourceObject(
			CrontoActivationSession session, CrontoDeviceActivationChallenge challenge) {
		// The externalizer returns an Optional context. An empty one means the session could not
		// be written.
		Optional<ExternalizationContext> context = createSessionExternalizer().write(session);
		// Throwing here stops the response from going out without the context the complete step
		// needs. startDeviceActivation catches the exception and returns a 500.
		if (context.isEmpty()) {
			throw new FailureException("couldn't externalize session context");
		}

		// The challenge image is sent as base64 text, and the context is the JWT string itself.
		MyCrontoDeviceActivationChallengeData.MyCrontoDeviceActivationChallengeDataBuilder builder = MyCrontoDeviceActivationChallengeData.builder()
				.challengeImage(challenge.getChallengeImage().base64image())
				.context(context.get().getJwt());

		// The secure-channel challenge is set only when present. Otherwise the builder's default
		// is left in place.
		challenge.getSecureChannelChallenge().ifPresent(builder::secureChannelChallenge);

		// The finished DTO is built once and used both for the resource id and for the attributes.
		MyCrontoDeviceActivationChallengeData dto = builder.build();
		// The resource id comes from ResourceIdentifierUtils, since there is no device serial id
		// at this stage.
		return ResourceObject.builder(ResourceIdentifierUtils.getIdFor(dto), dto);
	}

	/**
	 * Builds a new externalizer on each call from the current config and externalization service.
	 * The start step's write and the complete step's read both go through here, so a JWT written
	 * by one must be readable by the other.
	 */
	private CrontoActivationSessionExternalizer createSessionExternalizer() {
		// Both dependencies are taken from their providers at this point, not at construction
		// time.
		return CrontoActivationSessionExternalizer.builder()
				.selfServiceConfig(selfServiceConfig.get())
				.externalizationService(externalizationService.get())
				.build();
	}

	/**
	 * Asks the service for the display form of the device id, for the current user, to use in log
	 * lines.
	 */
	private String deviceIdForLogging(ExternalCrontoDeviceId externalId) {
		// Each call costs an extra service lookup and a fresh read of the principal.
		return service().getDeviceIdForLogging(getAuthUser(), externalId);
	}
}
