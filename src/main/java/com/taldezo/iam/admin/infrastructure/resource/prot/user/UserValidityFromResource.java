/*
 * Sets or clears the date from which a user counts as valid. POST takes a JSON body carrying the
 * date, DELETE takes none, and both answer 204 with an empty body. Each handler resolves the path
 * segment into a UserId, requires the user to be editable, and changes the date through the
 * validity service using the id value. Only then does it write a helpdesk log entry, so a failing
 * check or service call leaves no log. Unlike the enable resource, this class declares its media
 * types per method rather than at class level.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.user;

import com.taldezo.iam.admin.application.service.user.UserValidityService;
import com.taldezo.iam.admin.domain.model.user.UserSpecificSettings;
import com.taldezo.iam.admin.infrastructure.service.user.UserIdResolver;
import com.taldezo.iam.admin.infrastructure.transfer.request.user.UserValidityFromRequest;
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
 * REST resource for validity 'from' argument of a user.
 */
@Path("/users/{userId}/validity/from")
public class UserValidityFromResource { // NOSONAR

  /**
   * Fetched through the provider on every call; the settings and resolver providers below are used
   * the same way.
   */
  private final Provider<UserValidityService> validityService;
  private final Provider<UserSpecificSettings> settings;
  private final HelpdeskLogger helpdeskLogger;
  private final Provider<UserIdResolver> userIdResolver;

  @Inject
  public UserValidityFromResource(Provider<UserValidityService> userValidityServiceProvider,
      Provider<UserSpecificSettings> settings, HelpdeskLogger logger,
      Provider<UserIdResolver> userIdResolver) {
    this.validityService = userValidityServiceProvider;
    this.settings = settings;
    this.helpdeskLogger = logger;
    this.userIdResolver = userIdResolver;
  }

  @Operation(summary = "Set from date", description =
      "Sets the 'from' date of a user validity period.\n"
          + "<div class=\"iam-resource-return\">Response containing the status code.</div>",
      tags = {"User Validity"})
  @ApiResponses(value = {
      @ApiResponse(responseCode = "204",
          description = "The user's validity period 'from' date has been created."),
      @ApiResponse(responseCode = "400", description = "The request was invalid.",
          content = {@Content(mediaType = "application/vnd.api+json",
              schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
              @Content(mediaType = "application/json",
                  schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
      @ApiResponse(responseCode = "403", description = "The user is not editable.",
          content = {@Content(mediaType = "application/vnd.api+json",
              schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
              @Content(mediaType = "application/json",
                  schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
      @ApiResponse(responseCode = "404", description = "The user does not exist.",
          content = {@Content(mediaType = "application/vnd.api+json",
              schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
              @Content(mediaType = "application/json",
                  schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})})
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
  public Response setValidFrom(
      @PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
      @Parameter(description = "Contains the date from which the user is valid.") @NotNull @Valid
      UserValidityFromRequest validity) {
    // The body parameter carries @NotNull and @Valid, so with Bean Validation active a missing
    // body or a constraint failure in UserValidityFromRequest is rejected before this line runs,
    // which matches the documented 400.
    var userId = userIdResolver.get().resolve(userIdParam);
    // The editability check comes before the write, so a rejected request changes nothing.
    settings.get().failIfUserNotEditable();
    // The date from the request is passed on as-is; this handler performs no range check of its
    // own.
    validityService.get().setValidFrom(userId.getValue(), validity.getFrom());
    // %tF is the java.util.Formatter conversion for a year-month-day date and is paired with the
    // extra getFrom() argument. The ${...} markers are plain text to Java and reach the logger
    // unexpanded.
    helpdeskLogger.log(userId,
        "Administrator ${authentee} set that user ${affectedUser} is valid from %tF.",
        validity.getFrom());
    return Response.noContent().build();
  }

  @Operation(summary = "Delete from date", description =
      "Deletes the 'from' date of a user validity period.\n"
          + "<div class=\"iam-resource-return\">Response containing the status code.</div>",
      tags = {"User Validity"})
  @ApiResponses(value = {
      @ApiResponse(responseCode = "204",
          description = "The user's validity period 'from' date has been deleted."),
      @ApiResponse(responseCode = "403", description = "The user is not editable.",
          content = {@Content(mediaType = "application/vnd.api+json",
              schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
              @Content(mediaType = "application/json",
                  schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
      @ApiResponse(responseCode = "404", description = "The user does not exist.",
          content = {@Content(mediaType = "application/vnd.api+json",
              schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
              @Content(mediaType = "application/json",
                  schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})})
  @DELETE
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
  public Response resetValidFrom(
      @PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam) {
    // Takes no body, so only the path segment is needed to clear the date.
    var userId = userIdResolver.get().resolve(userIdParam);
    settings.get().failIfUserNotEditable();
    // Clears the stored 'from' date through resetValidFrom; this handler does not touch the
    // 'until' side of the period.
    validityService.get().resetValidFrom(userId.getValue());
    helpdeskLogger.log(userId,
        "Administrator ${authentee} reset the date from which on user ${affectedUser} is valid.");
    // Returns 204 only after the log entry is written, matching setValidFrom.
    return Response.noContent().build();
  }
}
