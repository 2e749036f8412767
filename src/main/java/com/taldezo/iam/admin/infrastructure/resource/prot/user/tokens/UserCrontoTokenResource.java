/*
 * Exposes JAX-RS endpoints under /users/{userId}/tokens/cronto. Through them an administrator
 * creates and deletes a user's Cronto account; lists, fetches, deletes, enables, disables and
 * toggles push for the user's devices; and lists, creates, fetches, deletes and patches activation
 * codes. Most handlers follow one path: UserIdResolver turns the raw path id into a UserId, the
 * handler stops with 404 when CrontoAdminService reports no account, the service performs the
 * work, HelpdeskLogger records changing calls, and the result is wrapped as a JSON:API document.
 * Two private mappers turn devices and activation codes into resource objects, using Orika for the
 * attributes and the token's serial id for the resource id and self link. The service, URI info
 * and resolver are held as Providers and fetched with get() on each use, so the instance keeps no
 * per-request state of its own.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.user.tokens;

import ch.ergon.restal.jsonapi.document.data.CollectionDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;
import ch.ergon.restal.jsonapi.document.request.RequestDocument;

import com.taldezo.iam.admin.application.service.token.cronto.CrontoActivationCodeUpdateData;
import com.taldezo.iam.admin.application.service.token.cronto.CrontoAdminService;
import com.taldezo.iam.admin.domain.model.token.cronto.CrontoAuthenticationMethod;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.UserTokenCrontoAccountDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.CrontoActivationCodeDataCollectionDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.CrontoActivationCodeDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.CrontoDeviceDataCollectionDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.CrontoDeviceDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.service.user.UserIdResolver;
import com.taldezo.iam.admin.infrastructure.transfer.request.user.tokens.CrontoActivationCodePatchData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.CrontoActivationCodeData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.CrontoDeviceData;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.application.exception.RequestDocumentAttributesMissingException;
import com.taldezo.iam.common.domain.model.cronto.ExternalCrontoDeviceId;
import com.taldezo.iam.common.infrastructure.resource.Resources;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoLetterToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoLetterTokenData;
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
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.util.List;

import ma.glasnost.orika.MapperFacade;

import org.apache.commons.lang3.Strings;

/**
 * Every handler path below is relative to this template, so each handler receives the raw {userId}
 * segment as userIdParam and resolves it before anything else.
 */
@Path("/users/{userId}/tokens/cronto")
public class UserCrontoTokenResource {

	/**
	 * Dereferenced only through crontoService(), never in the constructor, so a service instance
	 * is obtained only while a request is being handled.
	 */
	private final Provider<CrontoAdminService> crontoService;
	/**
	 * Receives one audit line at the end of each successful change; the four read-only handlers
	 * and the failure branches never call it.
	 */
	private final HelpdeskLogger helpdeskLogger;
	/**
	 * Read through get() whenever a Location header or a self link is built, via Resources.uri or
	 * Resources.link.
	 */
	private final Provider<ExternalUriInfo> uriInfo;
	/**
	 * Orika mapper that copies device tokens and activation letter data into the CrontoDeviceData
	 * and CrontoActivationCodeData transfer objects.
	 */
	private final MapperFacade mapper;
	/**
	 * Used only by updateCode, through its JSON:API attributes mapper, to turn service validation
	 * errors into an error response.
	 */
	private final ValidationToErrorMapper errorMapper;
	/**
	 * Turns the raw userId path segment into a UserId; every handler calls it first, so whatever
	 * it does with an unknown id happens before any Cronto service call.
	 */
	private final Provider<UserIdResolver> userIdResolver;

	/**
	 * Container injection; the Providers are stored as they are and not resolved here.
	 */
	@Inject
	public UserCrontoTokenResource(
		Provider<CrontoAdminService> crontoService,
		HelpdeskLogger helpdeskLogger,
		MapperFacade mapper,
		Provider<ExternalUriInfo> uriInfo,
		ValidationToErrorMapper errorMapper,
		Provider<UserIdResolver> userIdResolver
	) {
		this.crontoService = crontoService;
		this.helpdeskLogger = helpdeskLogger;
		this.mapper = mapper;
		this.uriInfo = uriInfo;
		this.errorMapper = errorMapper;
		this.userIdResolver = userIdResolver;
	}

	// -------------------------------------------------------------------------
	// account
	// -------------------------------------------------------------------------

	@ApiResponses({
			// These response annotations only feed the OpenAPI description. The status codes
			// actually returned come from the method body, and the qs=0.9 in @Produces makes plain
			// JSON lose to the JSON:API media type when a client accepts both equally.
			@ApiResponse(responseCode = "201",
					description = "The account has been created for this user.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											implementation = UserTokenCrontoAccountDataResourceDocument.class
									)
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(
											implementation = UserTokenCrontoAccountDataResourceDocument.class
									)
							)
					}),
			@ApiResponse(responseCode = "400",
					description = "<div class=\"iam-error-code\"><table>\n"
							+ "<tr>\n"
							+ "<td>NO_VASCO_LICENSE_AVAILABLE</td>\n"
							+ "<td>No unused Vasco license is available. Import more licenses.</td>\n"
							+ "</tr>\n"
							+ "</table>\n"
							+ "</div>\n",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"
									)
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"
									)
							)
					}),
			@ApiResponse(responseCode = "404",
					description = "The user does not exist.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"
									)
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"
									)
							)
					}),
			@ApiResponse(responseCode = "409",
					description = "The user already has a Cronto account.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"
									)
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"
									)
							)
					})
	})
	@POST
	@Operation(
			tags = "Cronto",
			description = "Creates a Cronto account for this user.\n<div class=\"iam-resource-return\">A response identifying the created account.</div>",
			summary = "Create Cronto account"
	)
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response createAccount(
			@PathParam("userId")
			@Parameter(schema = @Schema(type = "string")) String userIdParam
	) {
		// No hasCrontoAccount check comes before the add; the only failure this handler turns into
		// a response is a false result from addCrontoAccount.
		final UserId userId = userIdResolver.get().resolve(userIdParam);
		final boolean success = crontoService().addCrontoAccount(userId);
		if (!success) {
			// Builds a 400 whose error code is the enum constant's name, supplied through a method
			// reference, and logs the reason. Nothing is written to the helpdesk log on this path.
			return ErrorResponse.badRequest()
					.errorCode(CrontoAuthenticationMethod.AddCrontoErrorCode.NO_VASCO_LICENSE_AVAILABLE::name)
					.log("Could not create Cronto account because no unused license available.")
					.build()
					.toResponse();
		}
		// ${authentee} and ${affectedUser} are plain text to Java; they reach the helpdesk logger
		// unexpanded, together with the UserId.
		helpdeskLogger.log(userId, "Administrator ${authentee} created a Cronto account for user ${affectedUser}.");

		// Fills the class-level {userId} template, so for user u this is that user's Cronto root,
		// used both as the Location header and as the self link.
		final URI resourceUri = Resources.uri(uriInfo.get(), UserCrontoTokenResource.class)
				.build(userId);
		// The account carries no attributes (Void) and is identified by the user id value under
		// the type user.token.cronto.account.
		final ResourceObject.Builder<Void> resourceBuilder = ResourceObject.builder(
						"user.token.cronto.account",
						userId.getValue()
				)
				.linkSelf(resourceUri);

		// Answers 201 with Location equal to the self link inside the returned document.
		return Response.created(resourceUri)
				.entity(resourceBuilder.document())
				.build();
	}

	@ApiResponses({
			@ApiResponse(responseCode = "204",
					description = "The account has been deleted."),
			@ApiResponse(responseCode = "404",
					description = "The user does not exist or does not have a Cronto account.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"
									)
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"
									)
							)
					})
	})
	@DELETE
	@Operation(
			tags = "Cronto",
			description = "Deletes a user's Cronto account.\n<div class=\"iam-resource-return\">An empty response.</div>",
			summary = "Delete Cronto account"
	)
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response deleteAccount(
			@PathParam("userId")
			@Parameter(schema = @Schema(type = "string")) String userIdParam
	) {
		final UserId userId = userIdResolver.get().resolve(userIdParam);
		// Returns a bare 404 before any delete is attempted when the user has no account.
		if (!crontoService().hasCrontoAccount(userId)) {
			return ErrorResponse.notFound().build().toResponse();
		}
		// Deletion runs before logging, so a delete that throws leaves no helpdesk entry.
		crontoService().deleteCrontoAccount(userId);
		helpdeskLogger.log(userId, "Administrator ${authentee} deleted Cronto account from user ${affectedUser}.");
		return Response.noContent().build();
	}

	// -------------------------------------------------------------------------
	// devices
	// -------------------------------------------------------------------------

	@ApiResponses({
			@ApiResponse(responseCode = "200",
					description = "Retrieved Cronto devices.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											implementation = CrontoDeviceDataCollectionDocument.class
									)
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(
											implementation = CrontoDeviceDataCollectionDocument.class
									)
							)
					}),
			@ApiResponse(responseCode = "404",
					description = "The user does not exist or does not have a Cronto account.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"
									)
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"
									)
							)
					})
	})
	@GET
	@Operation(
			tags = "Cronto",
			description = "Retrieves all Cronto devices of the user.\n<div class=\"iam-resource-return\">A collection document with all Cronto devices of the user.</div>",
			summary = "List Cronto devices"
	)
	@Path("devices")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response retrieveDevices(
			@PathParam("userId")
			@Parameter(schema = @Schema(type = "string")) String userIdParam
	) {
		final UserId userId = userIdResolver.get().resolve(userIdParam);
		if (!crontoService().hasCrontoAccount(userId)) {
			return ErrorResponse.notFound().build().toResponse();
		}

		// An empty device list still yields 200 with an empty collection, not a 404.
		final List<CrontoDeviceToken> devices = crontoService().getDevicesForUser(userId);
		final CollectionDocument<CrontoDeviceData> collection = new CollectionDocument<>();
		// Each device becomes a fully built resource object, added in the order the service
		// returned them.
		for (final CrontoDeviceToken device : devices) {
			collection.add(mapCrontoDeviceData(device, userId).build());
		}
		return Response.ok(collection).build();
	}

	/**
	 * Returns a builder rather than a finished object so callers choose the shape: retrieveDevices
	 * calls build() to fill a collection, and retrieveDevice calls document() for a
	 * single-resource document.
	 */
	private ResourceObject.Builder<CrontoDeviceData> mapCrontoDeviceData(CrontoDeviceToken device, UserId userId) {
		// Attributes come from mapping the whole token with Orika, while the resource id is taken
		// separately from the serial id.
		final CrontoDeviceData data = mapper.map(device, CrontoDeviceData.class);
		final String deviceId = device.getSerialId();
		// Self link example: serial ABC for user u gives u's Cronto root followed by devices/ABC,
		// which is the path retrieveDevice answers.
		return ResourceObject.builder(
				deviceId,
				data
		).linkSelf(getCrontoTokenUri(userId, "devices/" + deviceId));
	}

	@ApiResponses({
			@ApiResponse(responseCode = "200",
					description = "Retrieved Cronto device.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											implementation = CrontoDeviceDataResourceDocument.class
									)
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(
											implementation = CrontoDeviceDataResourceDocument.class
									)
							)
					}),
			@ApiResponse(responseCode = "404",
					description = "The user does not exist or there is no device with this ID.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"
									)
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"
									)
							)
					})
	})
	@GET
	@Operation(
			tags = "Cronto",
			description = "Retrieves a specific Cronto device of the user by ID.\n<div class=\"iam-resource-return\">The requested Cronto device</div>",
			summary = "Get specific device"
	)
	@Path("devices/{id}")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response retrieveDevice(
			@PathParam("userId")
			@Parameter(schema = @Schema(type = "string")) String userIdParam,
			@Parameter(description = "The ID of the requested device.")
			@PathParam("id") String id
	) {
		final UserId userId = userIdResolver.get().resolve(userIdParam);
		if (!crontoService().hasCrontoAccount(userId)) {
			return ErrorResponse.notFound().build().toResponse();
		}
		// The raw id is wrapped as an ExternalCrontoDeviceId, and the handler maps whatever
		// getDeviceById returns; the answer for an unknown id comes from inside that call.
		final CrontoDeviceToken device = crontoService().getDeviceById(userId, ExternalCrontoDeviceId.externalDeviceId(id));
		final ResourceDocument<CrontoDeviceData> document = mapCrontoDeviceData(device, userId).document();
		return Response.ok(document).build();
	}

	@ApiResponses({
			@ApiResponse(responseCode = "204",
					description = "The device has been deleted."),
			@ApiResponse(responseCode = "404",
					description = "The user does not exist or there is no device with this ID.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"
									)
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"
									)
							)
					})
	})
	@DELETE
	@Operation(
			tags = "Cronto",
			description = "Deletes a user's Cronto device.\n<div class=\"iam-resource-return\">An empty response</div>",
			summary = "Delete Cronto device"
	)
	@Path("devices/{id}")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response deleteDevice(
			@PathParam("userId")
			@Parameter(schema = @Schema(type = "string")) String userIdParam,
			@Parameter(description = "The ID of the device to be deleted.")
			@PathParam("id") String id
	) {
		final UserId userId = userIdResolver.get().resolve(userIdParam);
		final ExternalCrontoDeviceId externalId = ExternalCrontoDeviceId.externalDeviceId(id);
		// The quoted display id is fetched before deleteDevice, while the device is still present.
		// The enable, disable and push handlers fetch it only after their change.
		final String displayId = externalIdToQuotedDeviceId(userId, externalId);
		// Unlike the other device handlers, no hasCrontoAccount check runs first, so this service
		// call is reached directly even for a user without an account.
		crontoService().deleteDevice(userId, externalId);
		helpdeskLogger.log(userId, "Administrator ${authentee} deleted Cronto device " + displayId + " from user ${affectedUser}.");
		return Response.noContent().build();
	}

	@ApiResponses({
			@ApiResponse(responseCode = "204",
					description = "The device has been enabled."),
			@ApiResponse(responseCode = "400",
					description = "The request was invalid.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"
									)
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"
									)
							)
					}),
			@ApiResponse(responseCode = "404",
					description = "The user does not exist or there is no device with this ID.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"
									)
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"
									)
							)
					})
	})
	@POST
	@Operation(
			tags = "Cronto",
			description = "Enables a Cronto device.\n<div class=\"iam-resource-return\">An empty response.</div>",
			summary = "Enable Cronto device"
	)
	@Path("devices/{id}/enable")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response enableDevice(
			@PathParam("userId")
			@Parameter(schema = @Schema(type = "string")) String userIdParam,
			@Parameter(description = "The ID of the requested device.")
			@PathParam("id") String id
	) {
		final UserId userId = userIdResolver.get().resolve(userIdParam);
		if (!crontoService().hasCrontoAccount(userId)) {
			return ErrorResponse.notFound().build().toResponse();
		}

		final ExternalCrontoDeviceId externalId = ExternalCrontoDeviceId.externalDeviceId(id);
		// POST on devices/{id}/enable passes true and disableDevice uses DELETE on the same path
		// with false, so the HTTP method alone selects the new state; no request body is read.
		crontoService().setDeviceEnabled(userId, externalId, true);
		// Looked up only after setDeviceEnabled has returned, so a failed change writes no log
		// entry.
		final String displayId = externalIdToQuotedDeviceId(userId, externalId);
		helpdeskLogger.log(userId, "Administrator ${authentee} enabled Cronto device " + displayId + " of user ${affectedUser}.");
		return Response.noContent().build();
	}

	@ApiResponses({
			@ApiResponse(responseCode = "204",
					description = "The device has been disabled."),
			@ApiResponse(responseCode = "404",
					description = "The user does not exist or there is no device with this ID.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"
									)
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"
									)
							)
					})
	})
	@DELETE
	@Operation(
			tags = "Cronto",
			description = "Disables a Cronto device.\n<div class=\"iam-resource-return\">An empty response.</div>",
			summary = "Disable Cronto device"
	)
	@Path("devices/{id}/enable")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response disableDevice(
			@PathParam("userId")
			@Parameter(schema = @Schema(type = "string")) String userIdParam,
			@Parameter(description = "The ID of the requested device.")
			@PathParam("id") String id
	) {
		final UserId userId = userIdResolver.get().resolve(userIdParam);
		if (!crontoService().hasCrontoAccount(userId)) {
			return ErrorResponse.notFound().build().toResponse();
		}

		final ExternalCrontoDeviceId externalId = ExternalCrontoDeviceId.externalDeviceId(id);
		// Same path and steps as enableDevice; only the DELETE method and the false flag differ.
		crontoService().setDeviceEnabled(userId, externalId, false);
		final String displayId = externalIdToQuotedDeviceId(userId, externalId);
		helpdeskLogger.log(userId, "Administrator ${authentee} disabled Cronto device " + displayId + " of user ${affectedUser}.");
		return Response.noContent().build();
	}

	/**
	 * The x-internal extension on this operation only marks it in the generated OpenAPI document;
	 * request handling is unaffected.
	 */
	@ApiResponses({
			@ApiResponse(responseCode = "204",
					description = "Push notifications for the device have been allowed."),
			@ApiResponse(responseCode = "404",
					description = "The user does not exist or there is no device with this ID.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"
									)
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"
									)
							)
					})
	})
	@Operation(
			tags = "Cronto",
			description = "Allows Push notifications for a Cronto device.\n<div class=\"iam-resource-return\">An empty response.</div>",
			summary = "Allow Push notifications",
			extensions = @Extension(properties = @ExtensionProperty(name = "x-internal", value = "true"))
	)
	@POST
	@Path("devices/{id}/push")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response allowPushNotificationsForDevice(
			@PathParam("userId")
			@Parameter(schema = @Schema(type = "string")) String userIdParam,
			@Parameter(description = "The ID of the requested device.")
			@PathParam("id") String id
	) {
		final UserId userId = userIdResolver.get().resolve(userIdParam);
		if (!crontoService().hasCrontoAccount(userId)) {
			return ErrorResponse.notFound().build().toResponse();
		}
		final ExternalCrontoDeviceId externalId = ExternalCrontoDeviceId.externalDeviceId(id);
		// Allowing and disallowing push share the path devices/{id}/push and differ only in POST
		// versus DELETE and in the service method called.
		crontoService().allowPushNotifications(userId, externalId);

		final String displayId = externalIdToQuotedDeviceId(userId, externalId);
		helpdeskLogger.log(userId, "Administrator ${authentee} allowed push notifications for Cronto device " + displayId + " of user ${affectedUser}.");

		return Response.noContent().build();
	}

	@ApiResponses({
			@ApiResponse(responseCode = "204",
					description = "Push notifications for the device have been disallowed."),
			@ApiResponse(responseCode = "404",
					description = "The user does not exist or there is no device with this ID.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"
									)
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"
									)
							)
					})
	})
	@Operation(
			tags = "Cronto",
			description = "Disallows Push notifications for a Cronto device.\n<div class=\"iam-resource-return\">An empty response.</div>",
			summary = "Disallow Push notifications",
			extensions = @Extension(properties = @ExtensionProperty(name = "x-internal", value = "true"))
	)
	@DELETE
	@Path("devices/{id}/push")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response disallowPushNotificationsForDevice(
			@PathParam("userId")
			@Parameter(schema = @Schema(type = "string")) String userIdParam,
			@Parameter(description = "The ID of the requested device.")
			@PathParam("id") String id
	) {
		final UserId userId = userIdResolver.get().resolve(userIdParam);
		if (!crontoService().hasCrontoAccount(userId)) {
			return ErrorResponse.notFound().build().toResponse();
		}
		final ExternalCrontoDeviceId externalId = ExternalCrontoDeviceId.externalDeviceId(id);
		// Counterpart of allowPushNotifications. The account check, id wrapping and logging order
		// match the allow handler.
		crontoService().disallowPushNotifications(userId, externalId);

		final String displayId = externalIdToQuotedDeviceId(userId, externalId);
		helpdeskLogger.log(userId, "Administrator ${authentee} disallowed push notifications for Cronto device " + displayId + " of user ${affectedUser}.");

		return Response.noContent().build();
	}

	// -------------------------------------------------------------------------
	// activation codes
	// -------------------------------------------------------------------------

	@ApiResponses({
			@ApiResponse(responseCode = "200",
					description = "Retrieved Cronto activation codes.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											implementation = CrontoActivationCodeDataCollectionDocument.class
									)
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(
											implementation = CrontoActivationCodeDataCollectionDocument.class
									)
							)
					}),
			@ApiResponse(responseCode = "404",
					description = "The user does not exist or does not have a Cronto account.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"
									)
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"
									)
							)
					})
	})
	@GET
	@Operation(
			tags = "Cronto",
			description = "Retrieves all Cronto activation codes of the user.\n<div class=\"iam-resource-return\">A collection document with all Cronto activation codes of the user.</div>",
			summary = "List activation codes"
	)
	@Path("activation-codes")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response retrieveCodes(
			@PathParam("userId")
			@Parameter(schema = @Schema(type = "string")) String userIdParam
	) {
		final UserId userId = userIdResolver.get().resolve(userIdParam);
		if (!crontoService().hasCrontoAccount(userId)) {
			return ErrorResponse.notFound().build().toResponse();
		}
		final CollectionDocument<CrontoActivationCodeData> document = new CollectionDocument<>();
		// Maps and builds each activation letter in stream order and adds it to the document; a
		// user with no codes gets an empty 200 collection.
		crontoService().getActivationCodesForUser(userId)
				.stream()
				.map(code -> mapCrontoActivationCodeData(code, userId).build())
				.forEach(document::add);
		return Response.ok(document).build();
	}

	@ApiResponses({
			@ApiResponse(responseCode = "201",
					description = "The activation code has been created for this user.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											implementation = CrontoActivationCodeDataResourceDocument.class
									)
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(
											implementation = CrontoActivationCodeDataResourceDocument.class
									)
							)
					}),
			@ApiResponse(responseCode = "400",
					description = "The activation code limit for this user has been reached (currently 1).",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"
									)
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"
									)
							)
					}),
			@ApiResponse(responseCode = "404",
					description = "The user does not exist or does not have a Cronto account.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"
									)
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"
									)
							)
					})
	})
	@POST
	@Operation(
			tags = "Cronto",
			description = "Creates a new Cronto activation code for this user.\n<div class=\"iam-resource-return\">A Response containing the new activation code.</div>",
			summary = "Create activation code"
	)
	@Path("activation-codes")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response createCode(
			@PathParam("userId")
			@Parameter(schema = @Schema(type = "string")) String userIdParam
	) {
		final UserId userId = userIdResolver.get().resolve(userIdParam);
		if (!crontoService().hasCrontoAccount(userId)) {
			return ErrorResponse.notFound().build().toResponse();
		}

		// Creates the code with the service's default printing options. No request body is read,
		// so other settings need a later PATCH on activation-codes/{codeId}.
		final CrontoLetterToken code = crontoService().createActivationCodeWithDefaultPrinting(userId);
		helpdeskLogger.log(userId, "Administrator ${authentee} created a new Cronto activation code for user ${affectedUser}.");

		// As in createAccount, Location is the user's Cronto root, not the new code's own path;
		// the code's path appears as the self link in the returned document.
		final URI resourceUri = Resources.uri(uriInfo.get(), UserCrontoTokenResource.class)
				.build(userId);
		return Response.created(resourceUri)
				.entity(mapCrontoActivationCodeData(code, userId).document())
				.build();
	}

	@ApiResponses({
			@ApiResponse(responseCode = "200",
					description = "Retrieved Cronto activation code.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											implementation = CrontoActivationCodeDataResourceDocument.class
									)
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(
											implementation = CrontoActivationCodeDataResourceDocument.class
									)
							)
					}),
			@ApiResponse(responseCode = "404",
					description = "The user does not exist, does not have a Cronto account or there is no code with this ID.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"
									)
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"
									)
							)
					})
	})
	@GET
	@Operation(
			tags = "Cronto",
			description = "Retrieves a specific Cronto activation code of the user by ID.\n<div class=\"iam-resource-return\">The requested Cronto activation code</div>",
			summary = "Get specific code"
	)
	@Path("activation-codes/{codeId}")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response retrieveCode(
			@PathParam("userId")
			@Parameter(schema = @Schema(type = "string")) String userIdParam,
			@Parameter(description = "The ID of the requested code.")
			@PathParam("codeId") String codeId
	) {
		final UserId userId = userIdResolver.get().resolve(userIdParam);
		if (!crontoService().hasCrontoAccount(userId)) {
			return ErrorResponse.notFound().build().toResponse();
		}
		// Code ids are passed on as raw strings, whereas device ids are wrapped in
		// ExternalCrontoDeviceId first.
		final CrontoLetterToken code = crontoService().getCodeById(userId, codeId);
		final ResourceDocument<CrontoActivationCodeData> document = mapCrontoActivationCodeData(code, userId).document();
		return Response.ok(document).build();
	}

	@ApiResponses({
			@ApiResponse(responseCode = "204",
					description = "The code has been deleted."),
			@ApiResponse(responseCode = "404",
					description = "The user does not exist, does not have a Cronto account or there is no code with this ID.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"
									)
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"
									)
							)
					})
	})
	@DELETE
	@Operation(
			tags = "Cronto",
			description = "Deletes a user's Cronto activation code.\n<div class=\"iam-resource-return\">An empty response</div>",
			summary = "Delete activation code"
	)
	@Path("activation-codes/{codeId}")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response deleteCode(
			@PathParam("userId")
			@Parameter(schema = @Schema(type = "string")) String userIdParam,
			@Parameter(description = "The ID of the code to be deleted.")
			@PathParam("codeId") String codeId
	) {
		final UserId userId = userIdResolver.get().resolve(userIdParam);
		if (!crontoService().hasCrontoAccount(userId)) {
			return ErrorResponse.notFound().build().toResponse();
		}
		crontoService().deleteCode(userId, codeId);
		// The code id comes straight from the URL and is quoted by LogUtil before being joined
		// into the message.
		helpdeskLogger.log(userId, "Administrator ${authentee} deleted Cronto activation code " + LogUtil.quote(codeId) + " from user ${affectedUser}.");
		return Response.noContent().build();
	}

	@ApiResponses({
			@ApiResponse(responseCode = "200",
					description = "The activation code was updated successfully. The complete updated code is returned.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											implementation = CrontoActivationCodeDataResourceDocument.class
									)
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(
											implementation = CrontoActivationCodeDataResourceDocument.class
									)
							)
					}),
			@ApiResponse(responseCode = "404",
					description = "The user does not exist or there is no code with this ID.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"
									)
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"
									)
							)
					})
	})
	@PATCH
	@Operation(
			tags = "Cronto",
			description = "Updates properties on a Cronto activation code.\nTo delete a property, explicitly set it to <tt>null</tt>.\n<div class=\"iam-resource-return\">The updated activation code or an error document.</div>",
			summary = "Update code properties"
	)
	@Path("activation-codes/{codeId}")
	@Consumes({"application/vnd.api+json", "application/json"})
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response updateCode(
			@PathParam("userId")
			@Parameter(schema = @Schema(type = "string")) String userIdParam,
			@Parameter(description = "The ID of the code to update.")
			@PathParam("codeId") String codeId,
			@Parameter(description = "The document containing the attributes that should be updated. Omitted attributes are left unchanged.")
			@NotNull @Valid RequestDocument<CrontoActivationCodePatchData> request
	) {
		// @NotNull and @Valid on the body let Jakarta Validation reject a missing or invalid
		// document before this method body runs.
		final UserId userId = userIdResolver.get().resolve(userIdParam);
		// Strings.CS compares case-sensitively and is null-safe: path id ABC against body id abc
		// gives 400, and so does a body without an id. This check comes before the account check,
		// so an id mismatch yields 400 even for a user with no Cronto account.
		if (!Strings.CS.equals(request.getData().getId(), codeId)) {
			return ErrorResponse.badRequest()
					.log("Inconsistent IDs in URL and body.")
					.build()
					.toResponse();
		}

		if (!crontoService().hasCrontoAccount(userId)) {
			return ErrorResponse.notFound().build().toResponse();
		}

		// Reached only after both guards pass, so a mismatched or account-less request never gets
		// its attributes inspected.
		final CrontoActivationCodePatchData attributes = RequestDocumentAttributesMissingException.checkAttributesPresent(request);

		// Copies all five patch attributes, together with the path code id, into one update
		// object; the same object is passed to validation and then to the update.
		final CrontoActivationCodeUpdateData data = CrontoActivationCodeUpdateData.builder()
				.codeId(codeId)
				.validFrom(attributes.getValidFrom())
				.validTo(attributes.getValidTo())
				.allowedNumberOfActivations(attributes.getAllowedNumberOfActivations())
				.allowedPlatforms(attributes.getAllowedPlatforms())
				.printingOptions(attributes.getPrintingOptions())
				.build();

		// Validation runs before updateActivationCode, so an invalid patch changes nothing and the
		// response carries the mapped errors instead of 200.
		final ValidationResult validationResult = crontoService().validateActivationCodeUpdate(userId, data);
		if (!validationResult.isValid()) {
			return errorMapper.withJsonApiAttributesMapper().mapToResponse(validationResult.getErrors());
		}

		// The token returned by the update is mapped again, so the 200 body reflects what the
		// service handed back rather than the request attributes.
		final CrontoLetterToken newLetter = crontoService().updateActivationCode(userId, data);
		// Unlike the other log calls, the quoted code id is passed as a separate argument for the
		// %s placeholder instead of being concatenated.
		helpdeskLogger.log(userId, "Administrator ${authentee} updated Cronto activation code with ID %s for user ${affectedUser}.", LogUtil.quote(codeId));
		return Response.ok()
				.entity(mapCrontoActivationCodeData(newLetter, userId).document())
				.build();
	}

	// -------------------------------------------------------------------------
	// helpers
	// -------------------------------------------------------------------------

	private String externalIdToQuotedDeviceId(UserId userId, ExternalCrontoDeviceId id) {
		// Asks the service for the id form used in logs and quotes it; deleteDevice and the
		// enable, disable and both push handlers call this.
		return LogUtil.quote(crontoService().getDeviceIdForLogging(userId, id));
	}

	private ResourceObject.Builder<CrontoActivationCodeData> mapCrontoActivationCodeData(CrontoLetterToken letter, UserId userId) {
		// Letter tokens are not mapped directly: the service first turns the token into
		// CrontoLetterTokenData, and Orika maps that to the transfer object.
		final CrontoLetterTokenData activationLetterData = crontoService().getActivationLetterData(letter);
		final CrontoActivationCodeData data = mapper.map(activationLetterData, CrontoActivationCodeData.class);

		// Resource id and self link both use serialId, so for serial S the link ends in
		// activation-codes/S, the path that retrieveCode, deleteCode and updateCode serve.
		final String codeId = activationLetterData.serialId();
		return ResourceObject.builder(
				codeId,
				data
		).linkSelf(getCrontoTokenUri(userId, "activation-codes/" + codeId));
	}

	private URI getCrontoTokenUri(UserId userId, String subPath) {
		// Resources.link appends subPath to this class's path; the {userId} template is filled
		// with the raw id value and the finished link is returned as a URI.
		return Resources.link(uriInfo.get(), UserCrontoTokenResource.class, subPath)
				.build(userId.getValue())
				.getUri();
	}

	private CrontoAdminService crontoService() {
		// Calls get() anew each time, so a single request may fetch the service several times, for
		// example once for hasCrontoAccount and again for the action.
		return crontoService.get();
	}
}
