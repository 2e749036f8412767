/*
 * Serves the lock endpoint of a single user for administrators: reading the lock state, locking
 * with a reason, and unlocking. Each handler turns the path parameter into a UserId through
 * UserIdResolver and then calls AdminUserLockService. The returned UserLockState picks the HTTP
 * status. Lock and unlock outcomes, including attempts that change nothing, go to the
 * HelpdeskLogger. Successful reads and locks share buildDocumentResponse, which wraps the state in
 * a JSON:API resource document with a self link.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.user;

import static com.taldezo.iam.base.misc.log.LogUtil.quote;

import ch.ergon.restal.jsonapi.document.data.ResourceDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;

import com.taldezo.iam.admin.application.service.user.AdminUserLockService;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.UserLockDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.service.user.UserIdResolver;
import com.taldezo.iam.admin.infrastructure.transfer.request.user.UserLockRequest;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.UserLockData;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.common.domain.model.user.UserLockState;
import com.taldezo.iam.common.infrastructure.resource.Resources;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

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
import jakarta.ws.rs.core.Response.Status;

import ma.glasnost.orika.MapperFacade;

/**
 * All three handlers share this path. Plain JSON is offered at quality 0.9, so content negotiation
 * prefers the JSON:API media type when a client accepts both.
 */
@Path("/users/{userId}/lock")
@Consumes("application/json")
@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
@SuppressWarnings("squid:S3752")
public class UserLockResource {

	// Like the other Provider fields, this is dereferenced with get() on each use rather than at
	// construction, so the instance is obtained during the request.
	private final Provider<AdminUserLockService> lockServiceProvider;
	private final MapperFacade mapper;
	private final Provider<ExternalUriInfo> uriInfo;
	private final HelpdeskLogger helpdeskLogger;
	private final Provider<UserIdResolver> userIdResolver;


	@Inject
	public UserLockResource(Provider<AdminUserLockService> lockServiceProvider, MapperFacade mapper, Provider<ExternalUriInfo> uriInfo, HelpdeskLogger logger,
			Provider<UserIdResolver> userIdResolver) {
		this.lockServiceProvider = lockServiceProvider;
		this.mapper = mapper;
		this.uriInfo = uriInfo;
		this.helpdeskLogger = logger;
		this.userIdResolver = userIdResolver;
	}

	@GET
	@Operation(summary = "Get lock state", tags = "User Locking",
			description = "Retrieves information about the lock state of the user." +
					"\n<div class=\"iam-resource-return\">The available information about the user's lock state.</div>")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@ApiResponse(responseCode = "200", description = "User is locked.", content = {
			@Content(mediaType = "application/vnd.api+json",
					schema = @Schema(implementation = UserLockDataResourceDocument.class)),
			@Content(mediaType = "application/json", schema = @Schema(implementation = UserLockDataResourceDocument.class))
	})
	@ApiResponse(responseCode = "404", description = "User is not locked or does not exist.", content = {
			@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
			@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
	})
	public Response retrieveLockState(
			@PathParam("userId") @Parameter(schema = @Schema(type = "string")) final String userIdParam
	) {
		final UserId userId = userIdResolver.get().resolve(userIdParam);
		// Only locked users count as having a lock resource. An unlocked user gets an error
		// document with 404 rather than a body with a false flag, matching the documented
		// response.
		final UserLockState lockState = lockService().getUserLockState(userId);
		if (!lockState.isLocked()) {
			return ErrorResponse.notFound().build().toResponse();
		}
		return buildDocumentResponse(lockState, Status.OK);
	}

	@POST
	@Operation(summary = "Lock the user", tags = "User Locking",
			description = "Locks the user." +
					"\n<div class=\"iam-resource-return\">The lock state which was set.</div>")
	@Consumes("application/json")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@ApiResponse(responseCode = "200", description = "User was already locked for the same reason.", content = {
			@Content(mediaType = "application/vnd.api+json",
					schema = @Schema(implementation = UserLockDataResourceDocument.class)),
			@Content(mediaType = "application/json", schema = @Schema(implementation = UserLockDataResourceDocument.class))
	})
	@ApiResponse(responseCode = "201", description = "User got locked.", content = {
			@Content(mediaType = "application/vnd.api+json",
					schema = @Schema(implementation = UserLockDataResourceDocument.class)),
			@Content(mediaType = "application/json", schema = @Schema(implementation = UserLockDataResourceDocument.class))
	})
	@ApiResponse(responseCode = "400", description = "The request was invalid.", content = {
			@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
			@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
	})
	@ApiResponse(responseCode = "404", description = "The user does not exist.", content = {
			@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
			@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
	})
	@ApiResponse(responseCode = "409", description = "User was already locked, but for a different reason.", content = {
			@Content(mediaType = "application/vnd.api+json",
					schema = @Schema(implementation = UserLockDataResourceDocument.class)),
			@Content(mediaType = "application/json", schema = @Schema(implementation = UserLockDataResourceDocument.class))
	})
	public Response setLockState(
			@PathParam("userId") @Parameter(schema = @Schema(type = "string")) final String userIdParam,
			@Parameter(description = "The attributes required to lock a user.") @NotNull @Valid final UserLockRequest lockRequest
	) {
		final UserId userId = userIdResolver.get().resolve(userIdParam);
		// The service reports through isStateUpdated whether this call actually changed the user
		// from unlocked to locked. When it did not, the returned state carries the lock that was
		// already in place.
		final UserLockState state = lockService().lockUser(userId, lockRequest.getReason());
		if (state.isStateUpdated()) {
			// The %s argument receives the quoted requested reason. The ${authentee} and
			// ${affectedUser} placeholders are handed to the helpdesk logger as written.
			helpdeskLogger.log(userId, "Administrator ${authentee} locked user ${affectedUser}, with reason %s.",
					quote(lockRequest.getReason()));
			// A fresh lock answers 201 with the new state as body.
			return buildDocumentResponse(state, Status.CREATED);
		}
		helpdeskLogger.log(userId, "Administrator ${authentee} tried to lock user ${affectedUser} with reason %s but user was already locked, with reason %s.",
				quote(lockRequest.getReason()), quote(state.getReason()));
		// The user was already locked. If the existing reason equals the requested one the call is
		// treated as idempotent and answers 200; otherwise it answers 409. For example, a user
		// locked with reason A and a request with reason B gets 409. Both cases return the current
		// state, so the 409 body shows reason A, not B.
		final Status httpStatus = state.equalReason(lockRequest.getReason()) ? Status.OK : Status.CONFLICT;
		return buildDocumentResponse(state, httpStatus);
	}

	@DELETE
	@Operation(summary = "Unlock the user", tags = "User Locking",
			description = "Unlocks the user." +
					"\n<div class=\"iam-resource-return\">Information about the user's lock state.</div>")
	@Consumes("application/json")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@ApiResponse(responseCode = "204", description = "User was unlocked.")
	@ApiResponse(responseCode = "404", description = "User was not locked before (and is not now) or does not exist.", content = {
			@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
			@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
	})
	public Response unlockUser(
			@PathParam("userId") @Parameter(schema = @Schema(type = "string")) final String userIdParam
	) {
		final UserId userId = userIdResolver.get().resolve(userIdParam);
		final UserLockState state = lockService().unlockUser(userId);
		// Not updated means the user was not locked, so the unlock did nothing. This is logged as
		// an attempt and answered with 404 instead of 204.
		if (!state.isStateUpdated()) {
			helpdeskLogger.log(userId, "Administrator ${authentee} tried to unlock user ${affectedUser} but user was already unlocked.");
			return ErrorResponse.notFound().build().toResponse();
		}
		helpdeskLogger.log(userId, "Administrator ${authentee} unlocked user ${affectedUser}.");
		// A successful unlock returns no body; clients can issue a GET to confirm, which would
		// then answer 404.
		return Response.status(Status.NO_CONTENT).build();
	}

	// The resource object's id is the raw value of the user id, and its attributes are the lock
	// state mapped by Orika into UserLockData. The self link comes from this class's path template
	// with {userId} filled from the state, so it points back to the same lock endpoint under the
	// external base URI. The status is supplied by the caller: 200 for reads and repeated locks,
	// 201 for new locks, 409 for conflicting reasons.
	private Response buildDocumentResponse(final UserLockState state, final Status httpStatus) {
		final ResourceDocument<UserLockData> document = ResourceObject.builder(state.getUserId().getValue(), mapper.map(state, UserLockData.class))
				.linkSelf(Resources.uri(uriInfo.get(), UserLockResource.class).build(state.getUserId())).document();
		return Response.status(httpStatus).entity(document).build();
	}

	// Fetches the service from its provider on every call, so each handler step gets the instance
	// current for the request.
	private AdminUserLockService lockService() {
		return lockServiceProvider.get();
	}
}
