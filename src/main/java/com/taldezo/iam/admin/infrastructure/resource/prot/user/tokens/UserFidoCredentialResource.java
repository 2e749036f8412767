/*
 * Serves the REST endpoints for one user's FIDO credentials: listing them, deleting one, locking
 * one with POST on its lock sub-path and unlocking it with DELETE on the same sub-path. Every call
 * first resolves the userId path segment into a UserId. The three per-credential endpoints then
 * pass the credentialId text through FidoCredentialIdInputValidator, which yields either a parsed
 * FidoCredentialId or a ready error Response, and they return that error before any service call.
 * Service outcomes are translated into HTTP statuses: a boolean for delete, and a
 * FidoUserCredentialLockChangeResult for lock and unlock. Lock and unlock map outcomes the same
 * way except on success, which gives 201 for lock and 204 for unlock.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.user.tokens;

import ch.ergon.restal.jsonapi.document.data.CollectionDocument;

import com.taldezo.iam.admin.application.service.token.fido.FidoUserCredentialAdminService;
import com.taldezo.iam.admin.application.service.token.fido.FidoUserCredentialLockChangeResult;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.FidoUserCredentialDataCollectionDocument;
import com.taldezo.iam.admin.infrastructure.service.user.UserIdResolver;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.FidoUserCredentialData;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.mapper.entity.RestMapper;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.factor.domain.model.fido.FidoUserCredential;
import com.taldezo.iam.factor.infrastructure.service.fido.FidoCredentialIdInputValidator;
import com.taldezo.iam.fido.api.domain.model.FidoCredentialId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.List;

/**
 * Resource for managing FIDO credentials of users within the administration API. Provides
 * endpoints to list, delete, lock, and unlock FIDO credentials for a specified user.
 */
@Path("/users/{userId}/tokens/fido/credentials")
public class UserFidoCredentialResource {

  /**
   * Converts domain credentials into JSON:API collection documents for the list endpoint.
   */
  private final RestMapper mapper;
  /**
   * Wrapped in a Provider and resolved with get() inside each endpoint, so the service is obtained
   * per call rather than at construction.
   */
  private final Provider<FidoUserCredentialAdminService> service;
  /**
   * Resolved per request; all four endpoints convert the path userId through it before anything
   * else.
   */
  private final Provider<UserIdResolver> userIdResolver;

  /**
   * Constructs a new UserFidoCredentialResource with the required dependencies.
   *
   * @param service      fido user credential admin service
   * @param mapper       mapper
   * @param userIdResolver user ID resolver
   */
  @Inject
  public UserFidoCredentialResource(Provider<FidoUserCredentialAdminService> service, RestMapper mapper,
      Provider<UserIdResolver> userIdResolver) {
    this.mapper = mapper;
    this.service = service;
    this.userIdResolver = userIdResolver;
  }

  /**
   * List the FIDO credentials of the user with the given ID.
   *
   * @param userIdParam the user id
   * @return a list of all registered Fido credentials
   */
  @ApiResponses(value = {
      @ApiResponse(
          responseCode = "200",
          description = "Retrieved FIDO credentials.",
          content = {
              @Content(mediaType = "application/vnd.api+json",
                  schema = @Schema(implementation = FidoUserCredentialDataCollectionDocument.class)),
              @Content(mediaType = "application/json",
                  schema = @Schema(implementation = FidoUserCredentialDataCollectionDocument.class))}),
      @ApiResponse(
          responseCode = "404",
          description = "<div class=\"iam-error-code\"><table>\n"
              + "<tr>\n"
              + "<td>USER_NOT_FOUND</td>\n"
              + "<td>The user does not exist.</td>\n"
              + "</tr>\n"
              + "</table>\n"
              + "</div>\n",
          content = {
              @Content(mediaType = "application/vnd.api+json",
                  schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
              @Content(mediaType = "application/json",
                  schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})
  })
  @GET
  @Operation(
      description = "Lists all FIDO credentials of the specified user.\n"
          + "<div class=\"iam-resource-return\">A list with all credentials for the given user.</div>",
      tags = {"FIDO"},
      summary = "List FIDO credentials"
  )
  @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
  public Response retrieveCredentials(
      @PathParam("userId")
      @Parameter(schema = @Schema(type = "string"))
      String userIdParam) {
    UserId userId = userIdResolver.get().resolve(userIdParam);
    // The service receives the resolved UserId; with no credentials the collection below is simply
    // empty and the response is still 200.
    List<FidoUserCredential> credentials =
            service.get().getCredentialsForUser(userId);
    // forElements does not supply ids by itself here, so withIdSupplier sets each document entry's
    // id to the credential id in string form; dropping it would leave entries without that id.
    CollectionDocument<FidoUserCredentialData> document = mapper
        .forElements(credentials, FidoUserCredentialData.class)
        .withIdSupplier(credential -> credential.getId().asString())
        .toCollection();

    return Response.ok(document).build();
  }

  /**
   * Delete the Fido credential of the user with the given ID.
   *
   * @param userIdParam the user id
   * @return 204 response
   */
  @ApiResponses(value = {
      @ApiResponse(
          responseCode = "204",
          description = "The credential has been deleted."),
      @ApiResponse(
          responseCode = "404",
          description = """
              The user does not exist or does not have a credential with the given ID.
              <div class="iam-error-code"><table>
              \t<tr>
              \t\t<td>USER_NOT_FOUND</td>
              \t\t<td>The user does not exist.</td>
              \t</tr>
              </table>
              </div>
              """,
          content = {
              @Content(mediaType = "application/vnd.api+json",
                  schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
              @Content(mediaType = "application/json",
                  schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})
  })
  @DELETE
  @Operation(
      description = "Deletes a FIDO credential from the user specified.\n"
          + "<div class=\"iam-resource-return\">An empty response.</div>",
      tags = {"FIDO"},
      summary = "Delete FIDO credential"
  )
  @Path("/{credentialId}")
  @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
  public Response deleteCredential(
      @PathParam("userId")
      @Parameter(schema = @Schema(type = "string"))
      String userIdParam,
      @Parameter(description = "The ID of the credential to delete.")
      @PathParam("credentialId") String credentialId) {
    UserId userId = userIdResolver.get().resolve(userIdParam);
    // The Result holds either the parsed id or a prepared error Response, and the failure is
    // returned unchanged, so invalid id text never reaches the service.
    Result<FidoCredentialId, Response> result = FidoCredentialIdInputValidator.credentialIdOrErrorResponse(credentialId);
    if (result.isFailure()) {
      return result.getFailure();
    }
    // The service reports success as a boolean; false is answered with a generic 404, the same
    // response whatever the reason it returned false.
    boolean deleted = service.get().deleteCredential(result.get(), userId);
    return deleted ? Response.noContent().build()
            : ErrorResponse.notFound().build().toResponse();
  }

  /**
   * Locks the FIDO credential with the given ID for the user with the given ID.
   *
   * @param userIdParam    the user id
   * @return 2xx response
   */
  @ApiResponses(value = {
      @ApiResponse(
          responseCode = "200",
          description = "The credential was already locked"),
      @ApiResponse(
          responseCode = "201",
          description = "The credential has been locked."),
      @ApiResponse(
          responseCode = "404",
          description = """
              The user does not exist or does not have a credential with the given ID.
              <div class="iam-error-code"><table>
              \t<tr>
              \t\t<td>USER_NOT_FOUND</td>
              \t\t<td>The user does not exist.</td>
              \t</tr>
              </table>
              </div>
              """,
          content = {
              @Content(mediaType = "application/vnd.api+json",
                  schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
              @Content(mediaType = "application/json",
                  schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})
  })
  @POST
  @Operation(
      description = "Locks a FIDO credential belonging to the user specified. The terms \"disable\" or \"deactivate\" are also commonly used for this operation.\n"
          + "<div class=\"iam-resource-return\">An empty response.</div>",
      tags = {"FIDO"},
      summary = "Lock FIDO credential"
  )
  @Path("/{credentialId}/lock")
  @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
  public Response lockCredential(
      @PathParam("userId")
      @Parameter(schema = @Schema(type = "string"))
      String userIdParam,
      @Parameter(description = "The ID of the credential to lock.")
      @PathParam("credentialId") String credentialId
  ) {
    UserId userId = userIdResolver.get().resolve(userIdParam);
    // Same validation step as delete: the id text must parse before the lock is attempted,
    // otherwise the validator's error Response is returned as-is.
    Result<FidoCredentialId, Response> result = FidoCredentialIdInputValidator.credentialIdOrErrorResponse(credentialId);
    if (result.isFailure()) {
      return result.getFailure();
    }
    FidoUserCredentialLockChangeResult lockChangeResult = service.get().lock(result.get(), userId);
    // A switch expression over the enum must be exhaustive, so adding a constant to
    // FidoUserCredentialLockChangeResult stops this from compiling until the new case is handled
    // here.
    return switch (lockChangeResult) {
      case SUCCESS -> {
        // noContent() is only the starting builder; its status is replaced with CREATED, so a
        // newly applied lock answers 201 with no body.
        yield Response.noContent().status(Response.Status.CREATED).build();
      }
      case NOT_UPDATED -> {
        // NOT_UPDATED is the case documented as already locked, so repeating a lock is answered
        // with 200 and an empty body instead of an error.
        yield Response.ok().build();
      }
      case NOT_FOUND -> {
        // NOT_FOUND from the service becomes the same generic 404 that delete uses.
        yield ErrorResponse.notFound().build().toResponse();
      }
    };
  }

  /**
   * Unlocks the FIDO credential with the given ID for the user with the given ID.
   *
   * @param userIdParam    the user id
   * @return 2xx response
   */
  @ApiResponses(value = {
      @ApiResponse(
          responseCode = "200",
          description = "The credential was already unlocked"),
      @ApiResponse(
          responseCode = "204",
          description = "The credential has been unlocked."),
      @ApiResponse(
          responseCode = "404",
          description = """
              The user does not exist or does not have a credential with the given ID.
              <div class="iam-error-code"><table>
              \t<tr>
              \t\t<td>USER_NOT_FOUND</td>
              \t\t<td>The user does not exist.</td>
              \t</tr>
              </table>
              </div>
              """,
          content = {
              @Content(mediaType = "application/vnd.api+json",
                  schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
              @Content(mediaType = "application/json",
                  schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})
  })
  @DELETE
  @Operation(
      description = "Unlocks a FIDO credential belonging to the user specified. The terms \"enable\" or \"activate\" are also commonly used for this operation.\n"
          + "<div class=\"iam-resource-return\">An empty response.</div>",
      tags = {"FIDO"},
      summary = "Unlock FIDO credential"
  )
  @Path("/{credentialId}/lock")
  @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
  public Response unlockCredential(
      @PathParam("userId")
      @Parameter(schema = @Schema(type = "string"))
      String userIdParam,
      @Parameter(description = "The ID of the credential to unlock.")
      @PathParam("credentialId") String credentialId
  ) {
    UserId userId = userIdResolver.get().resolve(userIdParam);
    // Unlock validates the credential id exactly as lock does, and returns the validator's
    // Response on failure before any service call.
    Result<FidoCredentialId, Response> result = FidoCredentialIdInputValidator.credentialIdOrErrorResponse(credentialId);
    if (result.isFailure()) {
      return result.getFailure();
    }
    // The same result enum as lock is used here, with the same three cases handled below.
    FidoUserCredentialLockChangeResult lockChangeResult = service.get().unlock(result.get(), userId);
    return switch (lockChangeResult) {
      case SUCCESS -> {
        // Unlike lock, a successful unlock keeps the noContent status and answers 204.
        yield Response.noContent().build();
      }
      case NOT_UPDATED -> {
        // NOT_UPDATED is documented as already unlocked; the 200 makes a repeated unlock harmless
        // for the caller.
        yield Response.ok().build();
      }
      case NOT_FOUND -> {
        yield ErrorResponse.notFound().build().toResponse();
      }
    };
  }
}
