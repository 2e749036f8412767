/*
 * Serves the temporary-lock state of one user over HTTP GET. The path segment is turned into a
 * UserId by the resolver, and the lock service is asked for the current lock. The result becomes
 * either a 404 error response or a JSON:API resource document whose id is the user's id value and
 * whose attributes hold the lock expiry. Both collaborators are held as providers and looked up
 * inside each request.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.user;

import ch.ergon.restal.jsonapi.document.data.ResourceDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;

import com.taldezo.iam.admin.application.service.user.AdminUserLockService;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.UserTempLockDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.service.user.UserIdResolver;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.UserTempLockData;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.common.domain.model.templock.TemporaryLocking;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.time.Instant;
import java.util.Date;
import java.util.Optional;

/**
 * REST resource for retrieving information about the temporary lock state of users.
 */
@Path("/users/{userId}")
@Consumes(MediaType.APPLICATION_JSON)
@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
public class UserTemporaryLockResource {
  // Looked up through get() inside each request rather than once at construction; the resolver
  // below is used the same way.
  private final Provider<AdminUserLockService> lockService;
  private final Provider<UserIdResolver> userIdResolver;

  @Inject
  public UserTemporaryLockResource(Provider<AdminUserLockService> lockService,
      Provider<UserIdResolver> userIdResolver) {
    this.lockService = lockService;
    this.userIdResolver = userIdResolver;
  }

  /**
   * Retrieves information about the temporary lock state of the user.
   *
   * @return information about the user's temporary lock state
   */
  @Operation(summary = "Check lock state", description =
      "Retrieves information about the temporary lock state of the user.\n"
          + "<div class=\"iam-resource-return\">The available information about the user's lock state.</div>",
      tags = {"User Locking"})
  @ApiResponses(value = {
      @ApiResponse(responseCode = "200", description = "User is temporarily locked.",
          content = {@Content(mediaType = "application/vnd.api+json",
              schema = @Schema(implementation = UserTempLockDataResourceDocument.class)),
              @Content(mediaType = "application/json",
                  schema = @Schema(implementation = UserTempLockDataResourceDocument.class))}),
      @ApiResponse(responseCode = "404", description = "User is not temporarily locked or does not exist.",
          content = {@Content(mediaType = "application/vnd.api+json",
              schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
              @Content(mediaType = "application/json",
                  schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})})
  @GET
  @Path("temporary-lock")
  @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
  public Response retrieveTemporaryLockState(
      @PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam) {
    // Resolution comes first so that the lock query and the response document both use the
    // resolved UserId rather than the raw path text.
    var userId = userIdResolver.get().resolve(userIdParam);
    Optional<TemporaryLocking.TemporaryLock> temporaryLock = lockService.get().getTemporaryLockState(userId);
    // An empty Optional is the only case mapped to 404 here; the error body comes from the shared
    // ErrorResponse builder, not from this class.
    if (temporaryLock.isEmpty()) {
      return ErrorResponse.notFound().build().toResponse();
    }
    Instant expiry = temporaryLock.get().getExpiry();
    return buildDocumentResponse(expiry, userId);
  }

  // Wraps the expiry in the response transfer object and a single-resource document, then returns
  // it with status 200. Date.from throws IllegalArgumentException for an Instant outside the range
  // a Date can hold, so an extreme expiry fails here rather than being clipped.
  private static Response buildDocumentResponse(Instant expiry, UserId userId) {
    var data = new UserTempLockData(Date.from(expiry));
    // The resource id is the user's id value, so a client can match the document to the user it
    // asked about.
    ResourceDocument<UserTempLockData> document = ResourceObject.builder(userId.getValue(),
        data).document();
    return Response.status(Response.Status.OK).entity(document).build();
  }
}
