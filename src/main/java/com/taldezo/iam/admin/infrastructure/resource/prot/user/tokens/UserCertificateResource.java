/*
 * Serves the REST endpoints under one user's X.509 certificate path, letting an administrator list
 * that user's certificates, add one from PEM text, and delete one by id. Each request first turns
 * the raw userId path segment into a UserId through the resolver, then works through a
 * CertificateService fetched from its Provider at call time. Domain Certificate objects are mapped
 * to CertificateData documents by RestMapper. Adding validates the PEM before anything is stored
 * and answers with a Location URI for the new certificate. Deleting first confirms that the id is
 * among the user's certificates, and only after deleting writes a helpdesk log entry.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.user.tokens;

import ch.ergon.restal.jsonapi.document.data.CollectionDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceDocument;
import ch.ergon.restal.jsonapi.document.request.RequestDocument;

import com.taldezo.iam.admin.application.service.certificate.CertificateService;
import com.taldezo.iam.admin.domain.model.certificate.Certificate;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.CertificateDataCollectionDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.CertificateDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.service.user.UserIdResolver;
import com.taldezo.iam.admin.infrastructure.transfer.request.user.tokens.CertificateAddRequest;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.CertificateData;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;
import com.taldezo.iam.base.infrastructure.mapper.entity.RestMapper;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.infrastructure.resource.Resources;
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

import java.net.URI;
import java.util.List;

/**
 * Resource for managing user certificates within the administration API.
 * Provides endpoints to list, add, and delete certificates for a specified user.
 */
@Path("/users/{userId}/tokens/x509/certificates")
public class UserCertificateResource {

  /**
   * Held as a Provider and read only through service(), so the service instance is obtained on
   * each use instead of being fixed when this resource is constructed.
   */
  private final Provider<CertificateService> certificateService;
  private final RestMapper mapper;
  /**
   * Read lazily in uri() when add builds the Location header of its 201 response.
   */
  private final Provider<ExternalUriInfo> uriInfo;
  /**
   * Used only by delete, after the service call has returned, so a failed deletion writes no
   * helpdesk entry.
   */
  private final HelpdeskLogger helpdeskLogger;
  /**
   * Used only by add, to turn failed PEM validation errors into an error response.
   */
  private final ValidationToErrorMapper errorMapper;
  /**
   * Every endpoint resolves the path userId through this before touching the service, so service
   * calls always receive a UserId, never the raw string.
   */
  private final Provider<UserIdResolver> userIdResolver;

  /**
   * Constructs a new UserCertificateResource with the required dependencies.
   *
   * @param certificateService certificate service
   * @param mapper mapper
   * @param uriInfo uri info
   * @param helpdeskLogger helpdesk logger
   * @param errorMapper error mapper
   * @param userIdResolver user ID resolver
   */
  @Inject
  public UserCertificateResource(Provider<CertificateService> certificateService,
      RestMapper mapper, Provider<ExternalUriInfo> uriInfo,
      HelpdeskLogger helpdeskLogger, ValidationToErrorMapper errorMapper,
      Provider<UserIdResolver> userIdResolver) {
    this.certificateService = certificateService;
    this.mapper = mapper;
    this.uriInfo = uriInfo;
    this.helpdeskLogger = helpdeskLogger;
    this.errorMapper = errorMapper;
    this.userIdResolver = userIdResolver;
  }

  /**
   * List all certificates.
   *
   * @param userIdParam id of the user
   * @return the user certificates
   */
  @ApiResponses(value = {
      @ApiResponse(responseCode = "200",
          description = "Retrieved certificates.",
          content = {
              @Content(mediaType = "application/vnd.api+json",
                  schema = @Schema(implementation = CertificateDataCollectionDocument.class)),
              @Content(mediaType = "application/json",
                  schema = @Schema(implementation = CertificateDataCollectionDocument.class))}),
      @ApiResponse(responseCode = "404",
          description = "The user does not exist.",
          content = {@Content(mediaType = "application/vnd.api+json",
              schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
              @Content(mediaType = "application/json",
                  schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})
  })
  @GET
  @Operation(
      description = "Retrieves all certificates of the user.\n"
          + "<div class=\"iam-resource-return\">A collection document with all certificates devices of the user.</div>",
      tags = {"Certificates"},
      summary = "List certificates",
      extensions = {
          @Extension(properties = {
              @ExtensionProperty(name = "x-internal", value = "true")
          })
      }
  )
  @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
  public Response getAll(
      @PathParam("userId")
      @Parameter(schema = @Schema(type = "string"))
      String userIdParam) {
    // The resolved id, not the path text, keys the lookup below.
    UserId userId = userIdResolver.get().resolve(userIdParam);
    List<Certificate> certificates = service().getAll(userId);

    // There is no branch for an empty list, so a user with no certificates still gets a 200
    // response carrying an empty collection document.
    CollectionDocument<CertificateData> document = mapper.forEntities(certificates,
            CertificateData.class)
        .toCollection();
    return Response.ok(document).build();
  }

  /**
   * Add a certificate.
   *
   * @param userIdParam  id of the user
   * @param add          the certificate
   * @return the added certificate
   */
  @ApiResponses(value = {
      @ApiResponse(responseCode = "201",
          description = "The certificate has been added.",
          content = {
              @Content(mediaType = "application/vnd.api+json",
                  schema = @Schema(implementation = CertificateDataResourceDocument.class)),
              @Content(mediaType = "application/json",
                  schema = @Schema(implementation = CertificateDataResourceDocument.class))}),
      @ApiResponse(responseCode = "400",
          description = "If the certificate is not valid.",
          content = {
              @Content(mediaType = "application/vnd.api+json",
                  schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
              @Content(mediaType = "application/json",
                  schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
      @ApiResponse(responseCode = "404",
          description = "The user or its certificate does not exist.",
          content = {
              @Content(mediaType = "application/vnd.api+json",
                  schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
              @Content(mediaType = "application/json",
                  schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})
  })
  @POST
  @Operation(
      description = "Adds a certificate to the user.\n"
        + "<div class=\"iam-resource-return\">The certificate.</div>",
      tags = {"Certificates"},
      summary = "Add certificate",
      extensions = {
          @Extension(properties = {
              @ExtensionProperty(name = "x-internal", value = "true")
          })
      }
  )
  @Consumes({"application/vnd.api+json", "application/json"})
  @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
  public Response add(
      @PathParam("userId")
      @Parameter(schema = @Schema(type = "string"))
      String userIdParam,
      @Parameter(description = "Contains additional request parameters.")
      @NotNull @Valid RequestDocument<CertificateAddRequest> add) {
    UserId userId = userIdResolver.get().resolve(userIdParam);

    // Validation runs before service().add, so a malformed PEM returns early and add is never
    // reached; reversing the two steps would store input that was never checked.
    ValidationResult validation = service().validateCertificate(
        add.getDataAttributes().getPem());
    if (!validation.isValid()) {
      // The errors are mapped as JSON:API attribute errors; the operation documents this path as
      // the 400 response.
      return errorMapper.withJsonApiAttributesMapper()
              .mapToResponse(validation.getErrors());
    }

    // The PEM is read a second time from the same request document, so what gets stored is exactly
    // the text that passed validation above.
    Certificate certificate = service().add(userId, add.getDataAttributes().getPem());
    ResourceDocument<CertificateData> document = mapper.forEntity(certificate,
            CertificateData.class)
        .toResourceDocument();

    // Response.created gives status 201 and sets the Location header from uri(certificate); the
    // mapped resource document becomes the body.
    return Response.created(uri(certificate))
        .entity(document)
        .build();
  }

  /**
   * Deletes a user certificate.
   *
   * @param userIdParam userId of the user
   * @param certificateId id of the certificate to delete
   * @return 204 response
   */
  @ApiResponses(value = {
      @ApiResponse(responseCode = "204", description = "The certificate has been deleted."),
      @ApiResponse(responseCode = "404",
          description = "The user or its certificate does not exist.",
          content = {
              @Content(mediaType = "application/vnd.api+json",
                  schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
              @Content(mediaType = "application/json",
                  schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})
  })
  @DELETE
  @Operation(
      description = "Deletes a user's certificate.\n<div class=\"iam-resource-return\">An empty response</div>",
      tags = {"Certificates"},
      summary = "Delete certificate",
      extensions = {
          @Extension(properties = {@ExtensionProperty(name = "x-internal", value = "true")})
      }
  )
  @Path("{certificateId}")
  @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
  public Response delete(
      @PathParam("userId")
      @Parameter(schema = @Schema(type = "string"))
      String userIdParam,
      @Parameter(description = "The ID of the certificate to be deleted.")
      @PathParam("certificateId") String certificateId) {
    UserId userId = userIdResolver.get().resolve(userIdParam);
    // The ownership check comes before deletion, so an id that is not among this user's
    // certificates yields a plain 404 and the service delete is never called with it.
    if (!hasCertificate(userId, certificateId)) {
      return ErrorResponse.notFound().build().toResponse();
    }
    service().delete(userId, certificateId);
    // The certificate id is passed through LogUtil.quote and fills the %s slot; the ${authentee}
    // and ${affectedUser} placeholders are left in the message text for the logger.
    helpdeskLogger.log(userId, "Administrator ${authentee} deleted certificate %s of user ${affectedUser}.",
        LogUtil.quote(certificateId));
    return Response.noContent().build();
  }

  /**
   * Checks if the user has a certificate with the given id.
   *
   * @param userId        userId which owns the certificate
   * @param certificateId id of the certificate to find
   * @return true if the user has the certificate
   */
  private boolean hasCertificate(UserId userId, String certificateId) {
    // Loads all of the user's certificates and compares each id's string form with the path value
    // using equals, so matching is exact and case-sensitive. For example, with stored ids a1 and
    // b2, a request for b2 returns true and a request for B2 returns false.
    return service().getAll(userId).stream()
        .anyMatch(cert -> certificateId.equals(cert.getId().asString()));
  }

  /**
   * Calls get() on the Provider every time, so add, which calls this twice, asks the Provider
   * twice within one request.
   */
  private CertificateService service() {
    return certificateService.get();
  }

  /**
   * Builds the Location URI from the request's external URI info and this resource class, passing
   * the new certificate's id to build as the template value.
   */
  private URI uri(Certificate certificate) {
    return Resources.uri(uriInfo.get(), UserCertificateResource.class)
        .build(certificate.getId());
  }
}
