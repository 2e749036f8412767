/*
 * JAX-RS resource that reads, sets and clears the lock on a technical client, addressed by the
 * path id. Each endpoint first loads the client through PlainTechClientService using
 * TechClientResource.techClientIdentity, and answers 404 with TECH_CLIENT_NOT_FOUND when it is
 * absent. Lock and unlock change the loaded client in memory and then pass it to the service's
 * update. Each lock and unlock attempt, successful or not, is written to SigningLogger with the
 * current administrator's name, while reads are not logged. Responses that carry a lock are built
 * by toLockInfoDocument, which maps the client's LockInfo into a JSON:API resource document.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.techclient;

import static com.taldezo.iam.base.misc.log.LogUtil.quote;

import ch.ergon.restal.jsonapi.document.data.ResourceDocument;

import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.techclient.PlainTechClientLockDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.transfer.request.techclient.PlainTechClientLockRequest;
import com.taldezo.iam.admin.infrastructure.transfer.response.techclient.PlainTechClientLockData;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.mapper.entity.RestMapper;
import com.taldezo.iam.common.api.domain.model.locking.LockInfo;
import com.taldezo.iam.common.infrastructure.exception.IamRestErrorCode;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.taldezo.iam.techclient.admin.application.service.PlainTechClientService;
import com.taldezo.iam.techclient.admin.domain.model.PlainTechClient;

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
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Optional;

/**
 * REST resource representing the 'lock' of a technical client.
 */
@Path("/tech-clients/{id}/lock")
public class TechClientLockResource {

  private final RestMapper mapper;
  /**
   * Held as a Provider and resolved through plainTechClientService() with get() at each use rather
   * than once at construction.
   */
  private final Provider<PlainTechClientService> plainTechClientService;
  /**
   * Also resolved lazily; the administrator's name is read only when a log line is written.
   */
  private final Provider<CurrentAdministrator> currentAdministrator;
  private final SigningLogger signingLogger;

  @Inject
  public TechClientLockResource(RestMapper mapper, Provider<PlainTechClientService> plainTechClientService,
      Provider<CurrentAdministrator> currentAdministrator, SigningLogger signingLogger) {

    this.mapper = mapper;
    this.plainTechClientService = plainTechClientService;
    this.currentAdministrator = currentAdministrator;
    this.signingLogger = signingLogger;
  }

  @ApiResponses({
      @ApiResponse(responseCode = "200", description = "The technical client is locked.", content = {
          @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = PlainTechClientLockDataResourceDocument.class)),
          @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = PlainTechClientLockDataResourceDocument.class)) }),
      @ApiResponse(responseCode = "404", description = "The technical client is not locked or does not exist.", content = {
          @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
          @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }) })
  @GET
  @Operation(tags = "Technical Clients", summary = "Get lock state",
      description = "Retrieves information about the lock state of the specified technical client.\n"
          + "<div class=\"iam-resource-return\">The available information about the technical client's lock state.</div>")
  @Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
  public Response retrieveClientLockInfo(
      @Parameter(description = "The identification of the technical client.") @PathParam("id") String id) {

    // An unknown id and a client that exists but is unlocked both return 404, but only this branch
    // adds the tech-client error code, so callers can tell the two cases apart.
    Optional<PlainTechClient> client = plainTechClientService().findTechClient(TechClientResource.techClientIdentity(id));
    if (client.isEmpty()) {
      return techClientNotFound();
    }

    // A client without lock info gets a bare 404. This check also guarantees that
    // toLockInfoDocument below will not throw.
    if (client.get().getLockInfo().isEmpty()) {
      return ErrorResponse.notFound().build().toResponse();
    }

    ResourceDocument<PlainTechClientLockData> document = toLockInfoDocument(client.get());
    return Response.ok(document).build();
  }

  @ApiResponses({
      @ApiResponse(responseCode = "200",
          description = "The technical client was already locked. The lock reason may have been updated.", content = {
              @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = PlainTechClientLockDataResourceDocument.class)),
              @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = PlainTechClientLockDataResourceDocument.class)) }),
      @ApiResponse(responseCode = "201", description = "The technical client has been locked.", content = {
          @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = PlainTechClientLockDataResourceDocument.class)),
          @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = PlainTechClientLockDataResourceDocument.class)) }),
      @ApiResponse(responseCode = "404", description = "The technical client does not exist.", content = {
          @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
          @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }),
      @ApiResponse(responseCode = "409", description = "The technical client was already locked, but for a different reason.", content = {
          @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
          @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }) })
  @POST
  @Operation(tags = "Technical Clients", summary = "Lock technical client",
      description = "Locks the specified technical client.\n"
          + "<div class=\"iam-resource-return\">The lock state which was set.</div>")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
  public Response lockClient(
      @Parameter(description = "The identification of the technical client.") @PathParam("id") String id,
      @Parameter(description = "The attributes required to lock a technical client.") @NotNull @Valid PlainTechClientLockRequest request) {

    // Same lookup and 404 path as the GET endpoint, done before the request body's reason is used.
    Optional<PlainTechClient> client = plainTechClientService().findTechClient(TechClientResource.techClientIdentity(id));
    if (client.isEmpty()) {
      return techClientNotFound();
    }

    PlainTechClient techClient = client.get();
    String lockReason = request.getReason();
    // The same-reason check must come before isLocked(), since a client locked for this reason is
    // also locked. Swapping the branches would turn an idempotent repeat into a 409.
    if (techClient.isLockedWithReason(lockReason)) {
      // Client is already locked for the same reason, so 200 OK is returned.
      // When the client is currently locked with a different reason, 409 CONFLICT is returned. Users of the API have to
      // explicitly unlock first to lock the technical client for a different reason. Updating the reason is not supported.
      signingLogger.log(
          "Administrator %s tried to lock the technical client with ID %s but the client is already locked for the same reason (%s)",
          quote(currentAdmin()), quote(id), lockReason);
      // Nothing is changed or saved here. The existing lock is returned with 200 rather than 201,
      // so repeating the same request is harmless.
      return toDocumentResponse(Response.Status.OK, techClient);

    } else if (techClient.isLocked()) {
      // The current LockInfo object is logged as is, not through quote, next to the rejected
      // reason.
      signingLogger.log(
          "Administrator %s tried to lock the technical client with ID %s and reason %s but the client is already locked with a different reason (%s)",
          quote(currentAdmin()), quote(id), quote(lockReason), techClient.getLockInfo());
      // Conflict is answered without changing the client. A caller must DELETE the lock first to
      // use a new reason.
      return ErrorResponse.conflict().build().toResponse();

    } else {
      // The lock is applied to the loaded object first and only persists through update. The
      // response uses update's returned client, so it shows what the service stored rather than
      // the local copy.
      techClient.lock(lockReason);
      PlainTechClient updatedClient = plainTechClientService().update(techClient);
      signingLogger.log("Administrator %s locked the technical client with ID %s because of %s", quote(currentAdmin()),
          quote(id), quote(lockReason));
      // 201 marks a newly created lock, unlike the 200 of the same-reason branch.
      return toDocumentResponse(Response.Status.CREATED, updatedClient);
    }
  }

  /**
   * Shared by the two success branches of lockClient. The client passed in must already carry lock
   * info, or toLockInfoDocument throws FailureException.
   */
  private Response toDocumentResponse(Response.Status status, PlainTechClient client) {
    ResourceDocument<PlainTechClientLockData> document = toLockInfoDocument(client);
    return Response.status(status).entity(document).build();
  }

  @ApiResponses({
      @ApiResponse(responseCode = "204", description = "The technical client has been unlocked."),
      @ApiResponse(responseCode = "404", description = "The technical client does not exist or is not locked.", content = {
          @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
          @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }) })
  @DELETE
  @Operation(tags = "Technical Clients", summary = "Unlock technical client",
      description = "Unlocks the specified technical client.\n"
          + "<div class=\"iam-resource-return\">response</div>")
  @Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
  public Response unlockClient(
      @Parameter(description = "The identification of the technical client.") @PathParam("id") String id) {

    // Same lookup as the other endpoints. A missing client gets the coded 404.
    Optional<PlainTechClient> client = plainTechClientService().findTechClient(TechClientResource.techClientIdentity(id));
    if (client.isEmpty()) {
      return techClientNotFound();
    }

    PlainTechClient techClient = client.get();
    // Unlocking a client that is not locked is logged and answered with a bare 404 without an
    // error code, matching the unlocked case of the GET endpoint.
    if (!techClient.isLocked()) {
      signingLogger.log("Administrator %s tried to unlock the technical client with ID %s but the client was not locked",
          quote(currentAdmin()), quote(id));
      return ErrorResponse.notFound().build().toResponse();

    } else {
      // Unlock then update, in that order; the update's return value is ignored because the 204
      // response has no body.
      techClient.unlock();
      plainTechClientService().update(techClient);
      signingLogger.log("Administrator %s unlocked the technical client with ID %s", quote(currentAdmin()), quote(id));
      return Response.noContent().build();
    }
  }

  /**
   * Static because it needs no instance state. The TECH_CLIENT_NOT_FOUND code is what separates a
   * missing client from a missing lock in 404 responses.
   */
  private static Response techClientNotFound() {
    return ErrorResponse.notFound().errorCode(IamRestErrorCode.TECH_CLIENT_NOT_FOUND).build().toResponse();
  }

  /**
   * Resolves the administrator on each call. It is only invoked while building log messages.
   */
  private String currentAdmin() {
    return currentAdministrator.get().getName();
  }

  /**
   * Callers must ensure the lock is present. An empty LockInfo makes orElseThrow raise
   * FailureException instead of producing a document.
   */
  private ResourceDocument<PlainTechClientLockData> toLockInfoDocument(PlainTechClient client) {
    LockInfo lockInfo = client.getLockInfo().orElseThrow(() -> new FailureException("cannot create client lock response"));
    // The id supplier ignores its LockInfo argument and returns the client's id, so the lock
    // document shares the client's identifier.
    return mapper.forElement(lockInfo, PlainTechClientLockData.class).withIdSupplier(info -> client.getId().asString())
        .toResourceDocument();
  }

  /**
   * Every service call in this class goes through here, so the Provider is resolved anew each
   * time. Calls within one request may therefore receive different instances if the provider's
   * scope allows it.
   */
  private PlainTechClientService plainTechClientService() {
    return plainTechClientService.get();
  }
}
