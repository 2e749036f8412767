/*
 * Reads, sets and clears the lock of one administrator over REST. GET answers 404 both when the
 * administrator is unlocked and when the service cannot find it. POST turns the requested reason
 * into a LockReason and validates it before locking. The lock state the service returns decides
 * the status: 201 when the lock was newly applied, 200 when it was already locked for the
 * requested reason, 409 when it was locked for another reason. Each of these statuses carries the
 * administrator's lock data, re-read after the lock call. DELETE answers 204 with no body, or 404
 * if nothing changed. Every lock and unlock attempt writes a helpdesk entry, including those that
 * changed nothing.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.administrator;

import ch.ergon.restal.jsonapi.document.data.ResourceDocument;

import com.taldezo.iam.admin.application.service.administrator.AdministratorManagementService;
import com.taldezo.iam.admin.domain.model.administrator.Administrator;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.administrator.AdministratorLockDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.transfer.request.administrator.AdminLockRequest;
import com.taldezo.iam.admin.infrastructure.transfer.response.administrator.AdministratorLockData;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;
import com.taldezo.iam.base.infrastructure.mapper.entity.RestMapper;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.locking.LockReason;
import com.taldezo.iam.common.domain.model.identity.DefaultStringIdentity;
import com.taldezo.iam.common.domain.model.locking.LockReasons;
import com.taldezo.iam.common.domain.model.user.UserLockState;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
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
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

/**
 * Provides resource methods for handling locking of an administrator.
 */
@Path("/administrators/{adminId}/lock")
public class AdministratorLockResource {

	/**
	 * A Provider defers obtaining the service until a request needs it; lock() goes through
	 * service() three times, and each time Provider.get() is called again.
	 */
	private final Provider<AdministratorManagementService> administratorService;
	private final RestMapper mapper;
	private final HelpdeskLogger helpdeskLogger;
	/**
	 * Used only on the lock path, to turn a failed lock-reason validation into an error response.
	 */
	private final ValidationToErrorMapper errorMapper;

	/**
	 * Constructor.
	 *
	 * @param administratorService - the administrator service
	 * @param mapper               - the entity mapper
	 * @param helpdeskLogger       - the helpdesk logger
	 * @param errorMapper          - the
	 *                             {@link com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper}
	 */
	@Inject
	public AdministratorLockResource( //
			Provider<AdministratorManagementService> administratorService, //
			RestMapper mapper, //
			HelpdeskLogger helpdeskLogger, //
			ValidationToErrorMapper errorMapper) {

		this.administratorService = administratorService;
		this.mapper = mapper;
		this.helpdeskLogger = helpdeskLogger;
		this.errorMapper = errorMapper;
	}

	/**
	 * GET reports the lock state; the 404 for an unlocked administrator is deliberate, so a 200
	 * always means the administrator is locked.
	 */
	@GET
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" })

	@Operation( //
			tags = { "Administrators", "User Locking" }, //
			summary = "Get lock state", //
			description = "Retrieves information about the lock state of the administrator.\n"
					+ "<div class=\"iam-resource-return\">The available information about "
					+ "the administrator's lock state.</div>", //
			extensions = @Extension(properties = @ExtensionProperty(name = "x-internal", value = "true")))
	@ApiResponses({ //
			@ApiResponse( //
					responseCode = "200", //
					description = "Administrator is locked.", //
					content = { //
							@Content( //
									mediaType = "application/vnd.api+json", //
									schema = @Schema( //
											implementation = AdministratorLockDataResourceDocument.class)), //
							@Content( //
									mediaType = "application/json", //
									schema = @Schema( //
											implementation = AdministratorLockDataResourceDocument.class)) }), //
			@ApiResponse( //
					responseCode = "404", //
					description = "Administrator is not locked or does not exist.", //
					content = { //
							@Content( //
									mediaType = "application/vnd.api+json", //
									schema = @Schema( //
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")), //
							@Content( //
									mediaType = "application/json", //
									schema = @Schema( //
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }) //
	})
	public Response retrieveLockState( //
			@Parameter(description = "The identification of the administrator.") //
			@PathParam("adminId") String adminId) {

		// The administrator is loaded before the lock check; its lock state comes from the
		// asLockable() view.
		Administrator administrator = service().getAdministrator(adminId);
		UserLockState lockState = administrator.asLockable().lockState();
		// An unlocked administrator gets the same 404 response as a missing one, and no document
		// is built.
		if (!lockState.isLocked()) {
			return ErrorResponse.notFound().build().toResponse();
		}

		// The body is the administrator mapped to its lock-data view, so it describes the current
		// lock.
		ResourceDocument<AdministratorLockData> document = mapper
				.forEntity(administrator, AdministratorLockData.class)
				.toResourceDocument();
		return Response.ok(document).build();
	}

	/**
	 * Unlike the other endpoints, this one accepts only application/json, and its body is a plain
	 * AdminLockRequest rather than a JSON:API request document.
	 */
	@POST
	@Consumes({ "application/json" })
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" })

	@Operation( //
			tags = { "Administrators", "User Locking" }, //
			summary = "Lock administrator", //
			description = "Locks the administrator.\n"
					+ "<div class=\"iam-resource-return\">The lock state which was set."
					+ "</div>", //
			extensions = @Extension(properties = @ExtensionProperty(name = "x-internal", value = "true")))
	@ApiResponses({ //
			// The 200, 201 and 409 entries all declare lock data because the method returns the
			// mapped administrator whatever the outcome; the 400 case is the validation failure
			// handled before locking.
			@ApiResponse( //
					responseCode = "200", //
					description = "Administrator was already locked for the same reason.", //
					content = { //
							@Content( //
									mediaType = "application/vnd.api+json", //
									schema = @Schema( //
											implementation = AdministratorLockDataResourceDocument.class)), //
							@Content( //
									mediaType = "application/json", //
									schema = @Schema( //
											implementation = AdministratorLockDataResourceDocument.class)) }), //
			@ApiResponse( //
					responseCode = "201", //
					description = "Administrator got locked.", //
					content = { //
							@Content( //
									mediaType = "application/vnd.api+json", //
									schema = @Schema( //
											implementation = AdministratorLockDataResourceDocument.class)), //
							@Content( //
									mediaType = "application/json", //
									schema = @Schema( //
											implementation = AdministratorLockDataResourceDocument.class)) }), //
			@ApiResponse( //
					responseCode = "400", //
					description = "The request was invalid, e.g. using a lock reason that was not configured.", //
					content = { //
							@Content( //
									mediaType = "application/vnd.api+json", //
									schema = @Schema( //
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")), //
							@Content( //
									mediaType = "application/json", //
									schema = @Schema( //
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }), //
			@ApiResponse( //
					responseCode = "403", //
					description = "The administrator cannot be locked. This is possible when\n" + //
							"attempting to lock the last administrator that has superadmin rights.\n", //
					content = { //
							@Content( //
									mediaType = "application/vnd.api+json", //
									schema = @Schema( //
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")), //
							@Content( //
									mediaType = "application/json", //
									schema = @Schema( //
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }), //
			@ApiResponse( //
					responseCode = "404", //
					description = "The administrator does not exist.", //
					content = { //
							@Content( //
									mediaType = "application/vnd.api+json", //
									schema = @Schema( //
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")), //
							@Content( //
									mediaType = "application/json", //
									schema = @Schema( //
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }), //
			@ApiResponse( //
					responseCode = "409", //
					description = "Administrator was already locked, but for a different reason.", //
					content = { //
							@Content( //
									mediaType = "application/vnd.api+json", //
									schema = @Schema( //
											implementation = AdministratorLockDataResourceDocument.class)), //
							@Content( //
									mediaType = "application/json", //
									schema = @Schema( //
											implementation = AdministratorLockDataResourceDocument.class)) }), //
	})
	public Response lock( //
			@Parameter(description = "The identification of the administrator.") //
			@PathParam("adminId") String adminId, //
			@Parameter(description = "The attributes required to lock an administrator.") //
			@NotNull @Valid AdminLockRequest lockRequest) {

		// The raw reason string from the request is converted first, so that the service can
		// validate the converted value.
		LockReason lockReason = LockReasons.toLockReason(lockRequest.getReason());
		// Validation happens before any state change; an invalid reason returns early, without
		// locking and without a helpdesk entry.
		ValidationResult validation = service().validate(lockReason);
		if (!validation.isValid()) {
			// This uses the plain mapper rather than the attributes-aware variant used for context
			// data.
			return errorMapper.mapToResponse(validation.getErrors());
		}

		// lock() takes a typed identity built from the path id, whereas getAdministrator and
		// unlock take the raw string.
		UserLockState state = service().lock(DefaultStringIdentity.identity(adminId, Administrator.class), lockReason);
		// The administrator is re-read after locking, so the response reflects the lock state as
		// the service left it, not the state before the call.
		Administrator administrator = service().getAdministrator(adminId);

		// Only the status varies between the outcomes below; the body is the same lock-data
		// document in every case.
		Response.Status httpStatus;
		// isStateUpdated marks a lock that was newly applied by this call; that case gets 201 and
		// a log entry naming the reason.
		if (state.isStateUpdated()) {
			httpStatus = Response.Status.CREATED;
			helpdeskLogger.log(adminId, "Administrator ${authentee} locked administrator ${affectedUser} " + //
					"with reason %s.", LogUtil.quote(lockReason));
		} else {
			// This compares the stored reason with the raw request string, not the converted
			// LockReason. For example, if the administrator is already locked for reason A, a
			// request for A yields 200 and a request for B yields 409; either way the helpdesk
			// entry records both reasons.
			httpStatus = state.equalReason(lockRequest.getReason()) ? Response.Status.OK : Response.Status.CONFLICT;
			helpdeskLogger.log(
					adminId,
					"Administrator ${authentee} tried to lock administrator with reason %s ${affectedUser} " +
							"who was already locked with reason %s.",
					LogUtil.quote(lockReason), LogUtil.quote(state.getReason()));
		}

		// Mapped after the status is chosen, so a 409 still tells the client which lock is in
		// place.
		ResourceDocument<AdministratorLockData> document = mapper
				.forEntity(administrator, AdministratorLockData.class)
				.toResourceDocument();
		return Response
				.status(httpStatus)
				.entity(document)
				.build();
	}

	/**
	 * DELETE takes no body; the only input is the id in the path.
	 */
	@DELETE
	@Consumes({ "application/json" })
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" })

	@Operation( //
			tags = { "Administrators", "User Locking" }, //
			summary = "Unlock administrator", //
			description = "Unlocks the administrator.\n"
					+ "<div class=\"iam-resource-return\">"
					+ "Information about the administrator's lock state." + "</div>", //
			extensions = @Extension(properties = @ExtensionProperty(name = "x-internal", value = "true")))
	@ApiResponses({ //
			@ApiResponse(responseCode = "204", //
					description = "Administrator was unlocked."), //
			@ApiResponse( //
					responseCode = "404", //
					description = "Administrator was not locked before (and is not now) " + "or does not exist.", //
					content = { //
							@Content( //
									mediaType = "application/vnd.api+json", //
									schema = @Schema( //
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")), //
							@Content( //
									mediaType = "application/json", //
									schema = @Schema( //
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }) //
	})
	public Response unlock( //
			@Parameter(description = "The identification of the administrator.") //
			@PathParam("adminId") String adminId) {

		// The service reports through isStateUpdated whether the unlock changed anything; unlike
		// lock, no reason is involved.
		UserLockState state = service().unlock(adminId);
		// When nothing changed, the attempt is still logged and the client gets the same 404 as
		// for a missing administrator.
		if (!state.isStateUpdated()) {
			helpdeskLogger.log(
					adminId,
					"Administrator ${authentee} tried to unlock administrator ${affectedUser} " + //
							"who was already unlocked.");
			return ErrorResponse.notFound().build().toResponse();
		}

		// Only a real unlock reaches here; the reply is 204 with no body, so clients must GET the
		// lock resource to see the state again.
		helpdeskLogger.log(adminId, "Administrator ${authentee} unlocked administrator ${affectedUser}.");
		return Response
				.status(Response.Status.NO_CONTENT)
				.build();
	}

	/**
	 * Each call asks the provider again; each method here calls it at most three times.
	 */
	private AdministratorManagementService service() {
		return administratorService.get();
	}
}
