/*
 * Handles a JSON:API POST that creates a subscription for an existing tech client and answers with
 * the new resource. A request passes a fixed sequence of checks: no id in the data, a valid
 * "tech-client" relationship, then an existing tech client. Only after these does it extract the
 * attributes, create the subscription and map the result into a resource document. The services
 * and URI info are injected as Providers and resolved inside create, so each call looks up its own
 * instances. The only state the resource holds is its injected collaborators, which the
 * constructor stores and never changes.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.techclient;

import ch.ergon.restal.jsonapi.document.data.ResourceDocument;
import ch.ergon.restal.jsonapi.document.request.RequestDocument;

import com.taldezo.iam.admin.infrastructure.generated.transfer.response.techclient.SubscriptionDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.transfer.request.techclient.SubscriptionCreateRequest;
import com.taldezo.iam.admin.infrastructure.transfer.response.techclient.SubscriptionData;
import com.taldezo.iam.base.api.domain.model.Entity;
import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;
import com.taldezo.iam.base.infrastructure.mapper.entity.RestMapper;
import com.taldezo.iam.base.infrastructure.validation.RelationshipValidator;
import com.taldezo.iam.common.application.exception.RequestDocumentAttributesMissingException;
import com.taldezo.iam.common.infrastructure.resource.Resources;
import com.taldezo.iam.techclient.admin.application.service.PlainTechClientService;
import com.taldezo.iam.techclient.admin.application.service.SubscriptionAttributes;
import com.taldezo.iam.techclient.admin.application.service.SubscriptionService;
import com.taldezo.iam.techclient.admin.domain.model.Subscription;
import com.taldezo.iam.techclient.api.domain.model.TechnicalClient;
import com.taldezo.iam.techclient.domain.model.identity.TechClientIdentityFactory;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URI;

/**
 * JAX-RS resource that creates subscriptions; each subscription must be linked to an existing tech
 * client through a JSON:API relationship.
 */
@Path("/subscriptions")
public class SubscriptionsResource {

  //@Formatter:off
  private static final String SUBSCRIPTION_REQ_EXAMPLE = """
      {
      	"data": {
      		"type": "subscription",
      		"attributes": {
      			"displayName": "My subscription description"
      		},
      		"relationships": {
      			"tech-client": {
      				"data": {
      					"type": "tech-client",
      					"id": "2bb1df60-a074-4b7a-83ed-50c66f773151"
      				}
      			}
      		}
      	}
      }
      """;
//@Formatter:on

  private final Provider<SubscriptionService> subscriptionService;
  /**
   * Used only to check that the referenced tech client exists; the client it finds is not passed
   * on.
   */
  private final Provider<PlainTechClientService> techClientService;
  /**
   * Turns the created Subscription into the SubscriptionData resource document returned in the 201
   * body.
   */
  private final RestMapper restMapper;
  /**
   * Converts the relationship validator's error list into the error Response that create returns.
   */
  private final ValidationToErrorMapper errorMapper;
  /**
   * Supplies the external base URI from which the Location header of a new subscription is built.
   */
  private final Provider<ExternalUriInfo> uriInfo;

  /**
   * Stores the providers without calling get(), so no service or URI info instance is obtained
   * during construction.
   */
  @Inject
  public SubscriptionsResource(Provider<SubscriptionService> subscriptionService,
      Provider<PlainTechClientService> techClientService, RestMapper restMapper, ValidationToErrorMapper errorMapper,
      Provider<ExternalUriInfo> uriInfo) {

    this.subscriptionService = subscriptionService;
    this.techClientService = techClientService;
    this.restMapper = restMapper;
    this.errorMapper = errorMapper;
    this.uriInfo = uriInfo;
  }

  @ApiResponses({
      @ApiResponse(responseCode = "201", description = "A new subscription has been created.", content = {
          @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = SubscriptionDataResourceDocument.class)),
          @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = SubscriptionDataResourceDocument.class)) }),
      @ApiResponse(responseCode = "404", description = "The related tech-client does not exist.", content = {
          @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
          @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }),
      @ApiResponse(responseCode = "409", description = "The associated tech-client already has a related subscription.", content = {
          @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
          @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }) })
  @POST
  @Operation(tags = "Technical Clients", summary = "Create subscription",
      description = "Creates a new subscription for the specified tech-client.\n<p>\n"
          + "Note that the request body must contain a resource identifier "
          + "referring to an existing tech-client that the\n"
          + "new subscription should be assigned to. See examples for more details.\n"
          + "</p>\n<div class=\"iam-resource-return\">The created subscription.</div>")
  @Consumes({ "application/vnd.api+json", MediaType.APPLICATION_JSON })
  @Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
  public Response create(
      @NotNull @Valid @RequestBody(description = "A request containing subscription attributes and a relationship "
          + "to the associated tech-client.",

          content = {
              @Content(mediaType = "application/vnd.api+json",
                  examples = @ExampleObject(
                      name = "A subscription with relationships",
                      value = SUBSCRIPTION_REQ_EXAMPLE)),
              @Content(mediaType = MediaType.APPLICATION_JSON,
                  examples = @ExampleObject(
                      name = "A subscription with relationships",
                      value = SUBSCRIPTION_REQ_EXAMPLE)) }) RequestDocument<SubscriptionCreateRequest> requestDocument) {

    // The server assigns subscription ids, so a create request that already carries an id is
    // rejected with 403 before any other check runs.
    if (requestDocument.getData().getId() != null) {
      // Returns before the validator or either service is used, so an id-carrying request causes
      // no lookup or write.
      return ErrorResponse.forbidden().log("Cannot accept client-generated ID.").build().toResponse();
    }

    // The relationship is checked before the attributes, so a request that lacks both gets the
    // relationship errors back.
    RelationshipValidator.Result validationResult = validateRelationship(requestDocument);
    // A failed relationship check ends the request here, before the tech client lookup and before
    // the attributes are read.
    if (validationResult.hasErrors()) {
      // The status and error body come from the mapper for the validator's errors, not from this
      // resource.
      return errorMapper.mapToResponse(validationResult.getErrors());
    }

    // Runs only after validation passed, so the identifier comes from a relationship of the
    // accepted type "tech-client"; its string id is wrapped in a typed identity.
    Identity<TechnicalClient> techClientId = TechClientIdentityFactory
        .techClientId(validationResult.getResourceIdentifier().getId());
    // An unknown tech client yields the documented 404 before any subscription is created.
    if (techClientService.get().findTechClient(techClientId).isEmpty()) {
      // The lookup result is only tested for emptiness. The subscription is later created from
      // techClientId, not from the found client.
      return ErrorResponse.notFound().build().toResponse();
    }

    // checkAttributesPresent rejects a request without an attributes object; only the display name
    // is taken over.
    SubscriptionAttributes attributes = extractAttributes(requestDocument);
    // Reached only after the id, relationship and existence checks have all passed, so a rejected
    // request never calls addSubscription.
    Subscription subscription = apiGatewaySubscriptionService().addSubscription(techClientId, attributes);

    // The response is built from the subscription returned by addSubscription, so it carries the
    // id assigned by the server.
    ResourceDocument<SubscriptionData> document = restMapper.forEntity((Entity) subscription, SubscriptionData.class).toResourceDocument();
    // The Location header is this resource's base URI plus the new id, e.g.
    // /subscriptions/<new-id>; it goes out with status 201.
    URI resourceUri = Resources.uri(uriInfo.get(), SubscriptionsResource.class).path(subscription.getId().asString()).build();
    // Response.created sets status 201 and the Location header, and the resource document becomes
    // the response body.
    return Response.created(resourceUri).entity(document).build();
  }

  /**
   * Accepts only a relationship of type "tech-client"; its resource identifier later supplies the
   * tech client id.
   */
  private RelationshipValidator.Result validateRelationship(RequestDocument<SubscriptionCreateRequest> requestDocument) {
    // Builds a new validator on each call, configured only with the expected relationship type; no
    // other relationship rule is set here.
    RelationshipValidator<SubscriptionCreateRequest> validator = RelationshipValidator.<SubscriptionCreateRequest>builder()
        .type("tech-client")
        .build();
    // The result carries either the errors that create maps to a response or the resource
    // identifier it reads the tech client id from.
    return validator.validate(requestDocument);
  }

  /**
   * Called only after the tech client was found, so a request with an unknown tech client and no
   * attributes object gets the 404, not the missing-attributes error.
   */
  private SubscriptionAttributes extractAttributes(RequestDocument<SubscriptionCreateRequest> document) {
    SubscriptionCreateRequest attributes = RequestDocumentAttributesMissingException.checkAttributesPresent(document);
    // The display name is copied as received, with no trimming or null check in this method; any
    // further rules are left to SubscriptionAttributes and the service.
    return SubscriptionAttributes.builder()
        .displayName(attributes.getDisplayName())
        .build();
  }

  /**
   * Resolves the provider on each call, so the service instance is obtained per request.
   */
  private SubscriptionService apiGatewaySubscriptionService() {
    return subscriptionService.get();
  }
}
