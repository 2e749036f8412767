/*
 * Serves one technical client, addressed by the path id, over JAX-RS: read, delete, partial
 * update, listing its API keys and reading its subscription. Each handler turns the raw path
 * string into a typed identity with techClientIdentity and looks the client up through a service
 * obtained from a Provider. An empty lookup ends the request with the shared tech-client-not-found
 * error response. Otherwise the domain object is turned into a JSON:API document through the
 * RestMapper. Delete and update also write an audit line through the SigningLogger, naming the
 * current administrator.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.techclient;

import ch.ergon.restal.jsonapi.document.data.CollectionDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceDocument;
import ch.ergon.restal.jsonapi.document.request.RequestDocument;

import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.techclient.ApiKeyDataCollectionDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.techclient.PlainTechClientDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.transfer.request.techclient.PlainTechClientUpdateRequest;
import com.taldezo.iam.admin.infrastructure.transfer.response.techclient.ApiKeyData;
import com.taldezo.iam.admin.infrastructure.transfer.response.techclient.PlainTechClientData;
import com.taldezo.iam.admin.infrastructure.transfer.response.techclient.SubscriptionData;
import com.taldezo.iam.base.api.domain.model.Entity;
import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.mapper.entity.RestMapper;
import com.taldezo.iam.base.infrastructure.mapper.jsonapi.JsonApiMapper;
import com.taldezo.iam.base.infrastructure.mapper.jsonapi.JsonApiResourceMapper;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.application.exception.RequestDocumentAttributesMissingException;
import com.taldezo.iam.common.domain.model.identity.DefaultStringIdentity;
import com.taldezo.iam.common.infrastructure.exception.IamRestErrorCode;
import com.taldezo.iam.common.infrastructure.mapper.OrikaMapperUtils;
import com.taldezo.iam.common.infrastructure.validation.JsonApiUpdateResourceIdValidator;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.taldezo.iam.techclient.admin.application.service.ApiKeyService;
import com.taldezo.iam.techclient.admin.application.service.PlainTechClientService;
import com.taldezo.iam.techclient.admin.application.service.SubscriptionService;
import com.taldezo.iam.techclient.admin.domain.model.ApiKey;
import com.taldezo.iam.techclient.admin.domain.model.ApiKeyTechClient;
import com.taldezo.iam.techclient.admin.domain.model.PlainTechClient;
import com.taldezo.iam.techclient.admin.domain.model.Subscription;
import com.taldezo.iam.techclient.api.domain.model.TechnicalClient;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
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
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.Optional;
import java.util.Set;

import ma.glasnost.orika.MappingContext;

/**
 * Every handler below inherits this template, so each one receives the client id as the "id" path
 * parameter; sub-paths such as /api-keys are appended to it.
 */
@Path("/tech-clients/{id}")
public class TechClientResource {

   /**
    * Only feeds the OpenAPI example of retrieveClient's 200 response and has no effect on what the
    * endpoint returns. It is a constant because annotation attribute values must be compile-time
    * constants.
    */
   private static final String TECH_CLIENT_RESP_EXAMPLE = "{\n" +
         "\t \"meta\":{\n" +
         "\t  \"type\":\"jsonapi.metadata.document\",\n" +
         "\t  \"timestamp\":\"2020-02-18T10:21:26.825+01:00\"\n" +
         "\t},\n" +
         "\t\"data\":{\n" +
         "\t  \"type\":\"tech-client\",\n" +
         "\t  \"id\":\"4e7932a5-1a7f-43b9-ab3b-ecb3ea76635c\",\n" +
         "\t  \"attributes\":{\n" +
         "\t\t\"displayName\":\"myClient\",\n" +
         "\t\t\"creationDate\":\"2020-02-18T10:19:36.106+01:00\"\n" +
         "\t  },\n" +
         "\t  \"relationships\":{\n" +
         "\t\t\"subscription\":{\n" +
         "\t\t  \"data\":{\n" +
         "\t\t\t\"type\":\"subscription\",\n" +
         "\t\t\t\"id\":\"8d0d2b59-2155-4eb2-a523-3c90b67df35f\"\n" +
         "\t\t  }\n" +
         "\t\t},\n" +
         "\t\t\"api-keys\":{\n" +
         "\t\t  \"data\":[\n" +
         "\t\t\t{\n" +
         "\t\t\t  \"type\":\"api-key\",\n" +
         "\t\t\t  \"id\":\"c017b120-1a0d-4aa5-9667-51ac1c951383\"\n" +
         "\t\t\t},\n" +
         "\t\t\t{\n" +
         "\t\t\t  \"type\":\"api-key\",\n" +
         "\t\t\t  \"id\":\"50066ef1-30f8-40b7-a6ed-b5a56d7c255a\"\n" +
         "\t\t\t}\n" +
         "\t\t  ]\n" +
         "\t\t}\n" +
         "\t  }\n" +
         "\t}\n" +
         "}\n";
   /**
    * Shared by every handler that builds a document, and passed explicitly into the static
    * toTechClientDocument helper because that helper cannot reach instance fields.
    */
   private final RestMapper mapper;

   /**
    * Each Provider's get() is called only inside request handling, never in the constructor, so
    * the service instance is looked up when a request runs rather than when this resource is
    * built.
    */
   private final Provider<PlainTechClientService> plainTechClientService;
   private final Provider<ApiKeyService> apiKeyService;
   private final Provider<SubscriptionService> subscriptionService;

   /**
    * Read only to put the acting administrator's name into the audit lines written by deleteClient
    * and updateClient.
    */
   private final Provider<CurrentAdministrator> currentAdministrator;

   /**
    * Used only by updateClient; its result is an optional ready-made error response, which the
    * handler returns unchanged when present.
    */
   private final JsonApiUpdateResourceIdValidator idValidator;
   /**
    * Receives one formatted message per successful delete or update; reads never log.
    */
   private final SigningLogger signingLogger;

   /**
    * Only stores the injected dependencies; no Provider is resolved and no service is called here.
    */
   @Inject
   public TechClientResource(RestMapper mapper,
                             Provider<PlainTechClientService> plainTechClientService, Provider<ApiKeyService> apiKeyService,
                             Provider<SubscriptionService> subscriptionService, Provider<CurrentAdministrator> currentAdministrator,
                             JsonApiUpdateResourceIdValidator idValidator,
                             SigningLogger signingLogger) {
      this.mapper = mapper;

      this.plainTechClientService = plainTechClientService;
      this.apiKeyService = apiKeyService;
      this.subscriptionService = subscriptionService;

      this.currentAdministrator = currentAdministrator;
      this.idValidator = idValidator;

      this.signingLogger = signingLogger;
   }

   @ApiResponses(
         value = {
               @ApiResponse(
                     responseCode = "200",
                     description = "The response contains the specified technical client.",
                     content = {
                           @Content(
                                 mediaType = "application/vnd.api+json",
                                 schema = @Schema(implementation = PlainTechClientDataResourceDocument.class),
                                 examples = @ExampleObject(
                                       name = "Technical client",
                                       value = TECH_CLIENT_RESP_EXAMPLE)),
                           @Content(
                                 mediaType = "application/json",
                                 schema = @Schema(implementation = PlainTechClientDataResourceDocument.class),
                                 examples = @ExampleObject(
                                       name = "Technical client",
                                       value = TECH_CLIENT_RESP_EXAMPLE))
                     }),
               @ApiResponse(
                     responseCode = "404",
                     description = "The technical client does not exist.",
                     content = {
                           @Content(
                                 mediaType = "application/vnd.api+json",
                                 schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                           @Content(
                                 mediaType = "application/json",
                                 schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                     })
         })
   @GET
   @Operation(
         description = "Retrieves the specified technical client. See example response for more details.\n" +
               "<div class=\"iam-resource-return\">The available information of the technical client.</div>",
         tags = "Technical Clients",
         summary = "Get specific client")
   @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
   public Response retrieveClient(@Parameter(description = "The identification of the technical client.")
                                  @PathParam("id") String id) {
      // An empty Optional is the only signal for an unknown id; the service is not expected to
      // throw for it here.
      Optional<PlainTechClient> client = plainTechClientService().findTechClient(techClientIdentity(id));

      if (client.isEmpty()) {
         // Returns a not-found response carrying the TECH_CLIENT_NOT_FOUND error code, the same
         // response used by the other handlers.
         return techClientNotFound();
      }

      // Goes through toTechClientDocument rather than calling the mapper directly, so that a fresh
      // mapping context is attached before the document is built.
      ResourceDocument<PlainTechClientData> document = toTechClientDocument(client.get(), mapper);
      return Response.ok(document).build();
   }

   @ApiResponses(
         value = {
               @ApiResponse(
                     responseCode = "204",
                     description = "The technical client has been deleted."),
               @ApiResponse(
                     responseCode = "404",
                     description = "The technical client does not exist.",
                     content = {
                           @Content(
                                 mediaType = "application/vnd.api+json",
                                 schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                           @Content(
                                 mediaType = "application/json",
                                 schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                     })
         })
   @DELETE
   @Operation(
         description = "Deletes the specified technical client.\n" +
               "<div class=\"iam-resource-return\">response</div>",
         tags = "Technical Clients",
         summary = "Delete technical client")
   @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
   public Response deleteClient(@Parameter(description = "The identification of the technical client.")
                                @PathParam("id") String id) {
      // The lookup comes first so that an unknown id yields 404 instead of reaching the service's
      // delete call.
      Optional<PlainTechClient> client = plainTechClientService().findTechClient(techClientIdentity(id));

      if (client.isEmpty()) {
         return techClientNotFound();
      }

      // Deletes by the loaded entity's own identity rather than by the raw path string.
      plainTechClientService().delete(client.get().getId());
      // Logged only after delete returns, so a delete that throws leaves no audit line. The logged
      // ID is the path string as the caller sent it, and both values are passed through
      // LogUtil.quote.
      signingLogger.log("Administrator %s deleted the technical client with ID %s",
            LogUtil.quote(currentAdmin()), LogUtil.quote(id));
      // 204 with an empty body; the deleted client is not echoed back.
      return Response.noContent().build();
   }

   @ApiResponses(
         value = {
               @ApiResponse(
                     responseCode = "200",
                     description = "The technical client was updated successfully. The complete " +
                           "updated technical client is returned.",
                     content = {
                           @Content(
                                 mediaType = "application/vnd.api+json",
                                 schema = @Schema(implementation = PlainTechClientDataResourceDocument.class)),
                           @Content(
                                 mediaType = "application/json",
                                 schema = @Schema(implementation = PlainTechClientDataResourceDocument.class)),
                     }),
               @ApiResponse(
                     responseCode = "404",
                     description = "The requested technical client does not exist.",
                     content = {
                           @Content(
                                 mediaType = "application/vnd.api+json",
                                 schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                           @Content(
                                 mediaType = "application/json",
                                 schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                     })
         })
   @PATCH
   @Operation(
         description = "Updates the specified technical client.\n" +
               "<p>Separate endpoints are available to lock or unlock a technical client.</p>\n" +
               "<div class=\"iam-resource-return\">The updated technical client or an error document.</div>",
         tags = "Technical Clients",
         summary = "Update technical client")
   @Consumes({"application/vnd.api+json", "application/json"})
   @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
   public Response updateClient(
         @Parameter(description = "The identification of the technical client.") @PathParam("id") String id,
         @Parameter(description = "The document containing the attributes that should be updated. " +
               "Omitted attributes are left unchanged.")
         @NotNull @Valid RequestDocument<PlainTechClientUpdateRequest> requestDocument) {

      // Runs before the lookup, so a request whose document does not pass the id check gets the
      // validator's error even if no client with that id exists.
      Optional<Response> errorResponse = idValidator.validate(id, requestDocument);
      if (errorResponse.isPresent()) {
         return errorResponse.get();
      }

      // Loads the stored client so that only the attributes present in the request are overwritten
      // on top of its current state.
      Optional<PlainTechClient> client = plainTechClientService().findTechClient(techClientIdentity(id));

      if (client.isEmpty()) {
         return techClientNotFound();
      }

      // Attributes are read only after the client is known to exist, so a request for an unknown
      // id yields 404 whatever its body contains.
      PlainTechClientUpdateRequest request = RequestDocumentAttributesMissingException.checkAttributesPresent(requestDocument);
      // Mutates the loaded client in place; clientUpdate and client.get() are the same object.
      PlainTechClient clientUpdate = applyChangedValues(request, client.get());
      // The response and the audit line both use the instance returned by the service, not the
      // locally modified one.
      PlainTechClient updatedTechClient = plainTechClientService().update(clientUpdate);
      signingLogger.log("Administrator %s updated a technical client (ID: %s)",
            LogUtil.quote(currentAdmin()), LogUtil.quote(updatedTechClient.getId()));

      ResourceDocument<PlainTechClientData> document = toTechClientDocument(updatedTechClient, mapper);
      // Unlike retrieveClient, this builds the 200 explicitly through status(OK), but the document
      // is produced the same way.
      return Response.status(Response.Status.OK).entity(document).build();
   }

   /**
    * Gives PATCH its partial-update meaning: each setter runs only when the matching Optional in
    * the request is present, and absent fields keep their stored values. For example, a request
    * with only label "ops" changes the label and leaves displayName and description as loaded. The
    * same instance it received is returned.
    */
   private PlainTechClient applyChangedValues(PlainTechClientUpdateRequest request, PlainTechClient client) {
      request.getDisplayName().ifPresent(client::setDisplayName);
      request.getLabel().ifPresent(client::setLabel);
      request.getDescription().ifPresent(client::setDescription);

      return client;
   }

   @ApiResponses(
         value = {
               @ApiResponse(
                     responseCode = "200",
                     description = "The response contains all API keys.",
                     content = {
                           @Content(mediaType = "application/vnd.api+json", schema = @Schema(
                                 implementation = ApiKeyDataCollectionDocument.class)),
                           @Content(mediaType = "application/json",
                                 schema = @Schema(implementation = ApiKeyDataCollectionDocument.class))
                     }),
               @ApiResponse(
                     responseCode = "404",
                     description = "The technical client does not exist.",
                     content = {
                           @Content(mediaType = "application/vnd.api+json",
                                 schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                           @Content(mediaType = "application/json",
                                 schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                     })
         })
   @GET
   @Path("/api-keys")
   @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
   @Operation(
         description = "Retrieves all API keys for the specified technical client.\n" +
               "<div class=\"iam-resource-return\">The collection of API keys.</div>",
         tags = "Technical Clients",
         summary = "List API keys")
   public Response retrieveApiKeys(@Parameter(description = "The identification of the technical client.")
                                   @PathParam("id") String id) {

      // Uses ApiKeyService's ApiKeyTechClient view rather than PlainTechClient, because that view
      // carries the set of API keys.
      Optional<ApiKeyTechClient> client = apiKeyService().findApiKeyTechClient(techClientIdentity(id));
      if (client.isEmpty()) {
         return techClientNotFound();
      }

      // A client with no keys gives an empty set, which still produces a 200 with an empty
      // collection document rather than a 404.
      Set<ApiKey> apiKeys = client.get().getApiKeys();
      // Maps each key separately into ApiKeyData and wraps the results in one collection document.
      CollectionDocument<ApiKeyData> document = mapper.forEntities(apiKeys, ApiKeyData.class).toCollection();
      return Response.ok(document).build();
   }

   @ApiResponse(
         responseCode = "404",
         description = "The technical client does not exist.",
         content = {
               @Content(mediaType = "application/vnd.api+json",
                     schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
               @Content(mediaType = "application/json",
                     schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
         })
   @GET
   @Path("/subscription")
   @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
   @Operation(
         description = "Retrieves the subscription for the specified technical client.\n" +
               "<div class=\"iam-resource-return\">The subscription of this technical client if present.</div>",
         tags = "Technical Clients",
         summary = "Get subscription")
   public Response retrieveSubscription(@Parameter(description = "The identification of the technical client.")
                                        @PathParam("id") String id) {
      // Calls the Provider directly instead of the plainTechClientService() helper; both resolve
      // the same service.
      Optional<PlainTechClient> client = plainTechClientService.get().findTechClient(techClientIdentity(id));
      if (client.isEmpty()) {
         return techClientNotFound();
      }

      // A client without a subscription is a normal state and not an error.
      Optional<Identity<Subscription>> subscriptionId = client.get().getSubscriptionId();
      if (subscriptionId.isEmpty()) {
         // Answers 200 with a document whose data is null, so "no subscription" is distinguished
         // from "no client". The PlainTechClientData type argument has no effect, because no data
         // is present.
         return Response.ok(new ResourceDocument<PlainTechClientData>(null)).build();
      }

      // Second lookup: the client holds only the subscription's identity, so the subscription
      // itself comes from SubscriptionService.
      Optional<Subscription> subscription = subscriptionService.get().findSubscription(subscriptionId.get());
      if (subscription.isEmpty()) {
         // The client references a subscription that cannot be found. This 404 has no
         // TECH_CLIENT_NOT_FOUND code, which lets callers tell it apart from an unknown client id.
         return ErrorResponse.notFound().build().toResponse();
      }

      // The cast to the raw Entity type matches the mapper's forEntity parameter; the result is a
      // single-resource document of SubscriptionData.
      ResourceDocument<SubscriptionData> document = mapper
            .forEntity((Entity) subscription.get(), SubscriptionData.class)
            .toResourceDocument();

      return Response.ok(document).build();
   }

   /**
    * Resolved on each call, so every audit line reflects the administrator of the current request.
    */
   private String currentAdmin() {
      return currentAdministrator.get().getName();
   }

   private PlainTechClientService plainTechClientService() {
      return plainTechClientService.get();
   }

   private ApiKeyService apiKeyService() {
      return apiKeyService.get();
   }

   /**
    * Wraps the raw path string into an identity typed to TechnicalClient; no format check happens
    * at this step. It is static because it uses no instance state.
    */
   static Identity<TechnicalClient> techClientIdentity(String id) {
      return DefaultStringIdentity.identity(id, TechnicalClient.class);
   }

   /**
    * Shared by every handler's lookup, so all of them answer an unknown client with the same error
    * code and status.
    */
   private static Response techClientNotFound() {
      return ErrorResponse
            .notFound()
            .errorCode(IamRestErrorCode.TECH_CLIENT_NOT_FOUND)
            .build()
            .toResponse();
   }

   /**
    * The generic T accepts any TechnicalClient subtype, for example the PlainTechClient passed by
    * retrieveClient and updateClient. The entity is cast to the raw Entity type for forEntity, and
    * the mapper is taken as a parameter because the method is static.
    */
   static <T extends TechnicalClient> ResourceDocument<PlainTechClientData> toTechClientDocument(T technicalClient, RestMapper mapper) {
      JsonApiResourceMapper<TechnicalClient,PlainTechClientData> jsonApiMapper =
            mapper.forEntity((Entity) technicalClient, PlainTechClientData.class);
      // Must happen before toResourceDocument, since that call is what runs the mapping that uses
      // the context.
      addCustomMappingContext(jsonApiMapper);

      return jsonApiMapper.toResourceDocument();
   }

   static <T extends TechnicalClient> void addCustomMappingContext(JsonApiMapper<T, PlainTechClientData> mapper) {
      // A new context is created on every call, so no mapping state is shared between documents or
      // requests.
      MappingContext mappingContext = OrikaMapperUtils.initMappingContext();
      mapper.withMappingContext(mappingContext);
   }
}
