/*
 * JAX-RS resource that sets or clears the end date of a user's validity period through POST and
 * DELETE on /users/{userId}/validity/until. Both handlers follow the same order: they resolve the
 * path id into a UserId, check that the user may be edited, call the validity service, write a
 * helpdesk log entry and return 204 with no body. If resolution or the editability check throws,
 * the service call and the log entry are skipped, so nothing changes and nothing is logged.
 * Dependencies are held as Providers and fetched with get() on each request rather than once at
 * construction.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.user;

import com.taldezo.iam.admin.application.service.user.UserValidityService;
import com.taldezo.iam.admin.domain.model.user.UserSpecificSettings;
import com.taldezo.iam.admin.infrastructure.service.user.UserIdResolver;
import com.taldezo.iam.admin.infrastructure.transfer.request.user.UserValidityUntilRequest;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;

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
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/**
 * The userId path segment is read as a raw string by both handlers and is turned into a UserId
 * only through the resolver.
 */
@Path("/users/{userId}/validity/until")
public class UserValidityUntilResource {

	/**
	 * Fetched per call, so each request gets whatever instance the injection scope supplies at
	 * that moment.
	 */
	private final Provider<UserValidityService> validityService;

	/**
	 * Only used for the editability check that guards both write operations.
	 */
	private final Provider<UserSpecificSettings> settings;

	/**
	 * Held directly rather than through a Provider, so the single instance injected at
	 * construction serves every request.
	 */
	private final HelpdeskLogger helpdeskLogger;

	private final Provider<UserIdResolver> userIdResolver;


	/**
	 * Constructor injection keeps all four fields final, so they cannot be reassigned after
	 * construction.
	 */
	@Inject
	public UserValidityUntilResource(Provider<UserValidityService> userValidityService, Provider<UserSpecificSettings> settings,
			HelpdeskLogger helpdeskLogger, Provider<UserIdResolver> userIdResolver) {
		this.validityService = userValidityService;
		this.settings = settings;
		this.helpdeskLogger = helpdeskLogger;
		this.userIdResolver = userIdResolver;
	}


	/**
	 * Creates a date until when a user will be valid.
	 *
	 * @param userId the id denoting a user
	 * @param validUntilRequest contains the date until the user will be valid
	 * @return response a bean containing the status of this operation
	 */
	@Operation(summary = "Set until date",
			description = """
					Sets the 'until' date of a user validity period.
					<div class="iam-resource-return">a bean delivering the outcome of the operation to the client.</div>""",
			tags = "User Validity")
	@POST
	@Consumes("application/json")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@ApiResponses(value = { @ApiResponse(responseCode = "204",
									description = "The user's validity period 'until' date has been created."),
							@ApiResponse(responseCode = "400",
									description = "The request was invalid.",
									content = { @Content(mediaType = "application/vnd.api+json",
																 schema = @Schema(
																		 ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
												@Content(mediaType = MediaType.APPLICATION_JSON,
																 schema = @Schema(
																		 ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }),
							@ApiResponse(responseCode = "403",
									description = "The user is not editable.",
									content = { @Content(mediaType = "application/vnd.api+json",
																 schema = @Schema(
																		 ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
												@Content(mediaType = MediaType.APPLICATION_JSON,
																 schema = @Schema(
																		 ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }),
							@ApiResponse(responseCode = "404",
									description = "The user does not exist.",
									content = { @Content(mediaType = "application/vnd.api+json",
																 schema = @Schema(
																		 ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
												@Content(mediaType = MediaType.APPLICATION_JSON,
																 schema = @Schema(
																		 ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")), }) })
	public Response setValidUntil(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userId,
								  @Parameter(description = "Contains the date until the user will be valid.")
								  @NotNull @Valid UserValidityUntilRequest validUntilRequest) {
		// Bean Validation has already rejected a null or invalid body before this line runs, so
		// validUntilRequest is non-null here.
		final UserId user = userIdResolver.get().resolve(userId);
		// Runs after the user is resolved and before any write, so a user who is not editable is
		// rejected without touching the stored validity.
		settings.get().failIfUserNotEditable();

		// The service receives the unwrapped id value together with the requested date, not the
		// UserId object.
		validityService.get().setValidUntil(user.getValue(), validUntilRequest.getUntil());

		// The UserId goes to the logger for the affected user. The %tF conversion follows
		// java.util.Formatter syntax and needs a date or time argument, rendered as
		// year-month-day.
		helpdeskLogger.log(user, "Administrator ${authentee} set that user ${affectedUser} is valid until %tF.", validUntilRequest.getUntil());
		// Success returns 204 with an empty body, matching the documented response.
		return Response.noContent().build();
	}


	/**
	 * Resets the date until when a user will be valid.
	 *
	 * @param userId the id denoting a user
	 * @return response a bean containing the status of this operation
	 */
	@Operation(summary = "Delete until date",
			description = """
					Deletes the 'until' date of a user validity period.
					<div class="iam-resource-return">a bean delivering the outcome of the operation to the client.</div>""",
			tags = "User Validity")
	@DELETE
	@Consumes("application/json")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@ApiResponses(value = { @ApiResponse(responseCode = "204",
									description = "The user's validity period 'until' date has been deleted."),
							@ApiResponse(responseCode = "403",
									description = "The user is not editable.",
									content = { @Content(mediaType = "application/vnd.api+json",
																 schema = @Schema(
																		 ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
												@Content(mediaType = MediaType.APPLICATION_JSON,
																 schema = @Schema(
																		 ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }),
							@ApiResponse(responseCode = "404",
									description = "The user does not exist.",
									content = { @Content(mediaType = "application/vnd.api+json",
																 schema = @Schema(
																		 ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
												@Content(mediaType = MediaType.APPLICATION_JSON,
																 schema = @Schema(
																		 ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")), }) })
	public Response resetValidUntil(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userId) {
		// No request body is read here even though the method declares that it consumes JSON; only
		// the path id matters.
		final UserId user = userIdResolver.get().resolve(userId);
		// Uses the same guard as setValidUntil, so clearing the date is refused for a user who is
		// not editable, just as setting it is.
		settings.get().failIfUserNotEditable();

		// Clears the end date through the service using the unwrapped id. No date argument is
		// needed.
		validityService.get().resetValidUntil(user.getValue());

		// The message has no format arguments, so only the two placeholders vary between entries.
		helpdeskLogger.log(user, "Administrator ${authentee} reset the date until user ${affectedUser} is valid.");
		// Returns the same 204 as setValidUntil, so a client gets the same response whether it set
		// or cleared the date.
		return Response.noContent().build();
	}

}
