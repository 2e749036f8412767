/*
 * Serves a GET endpoint that lists the IDs of the available secret questions as a JSON:API
 * collection document. The question IDs come from the login service, fetched through a provider on
 * each request, and each ID becomes one resource object of type "secret-question" with no
 * attributes. The annotations only describe responses for API documentation; the method itself
 * always returns 200 with the document.
 */
package com.taldezo.iam.login.rest.infrastructure.resource.prot;

import ch.ergon.restal.jsonapi.document.data.CollectionDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;

import com.taldezo.iam.authentication.domain.service.secretquestions.SecretQuestionsLoginService;
import com.taldezo.iam.login.rest.infrastructure.generated.transfer.SecretQuestionDataCollectionDocument;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.List;

/**
 * Protected resource for listing the available secret questions.
 */
@Path("/secret-questions")
public class SecretQuestionsResource {

  /**
   * A Provider defers getting the service until a request runs, instead of holding one instance
   * for the resource's lifetime.
   */
  private final Provider<SecretQuestionsLoginService> secretQuestionsServiceProvider;

  @Inject
  public SecretQuestionsResource(final Provider<SecretQuestionsLoginService> serviceProvider) {
    this.secretQuestionsServiceProvider = serviceProvider;
  }

  /**
   * These annotations feed the generated API description only; the 401 and 403 cases are not
   * produced by this method.
   */
  @ApiResponses({
      @ApiResponse(
          responseCode = "200",
          description = "Available questions retrieved.",
          content = {
              @Content(
                  mediaType = "application/vnd.api+json",
                  schema = @Schema(implementation = SecretQuestionDataCollectionDocument.class)),
              @Content(
                  mediaType = "application/json",
                  schema = @Schema(implementation = SecretQuestionDataCollectionDocument.class))
          }),
      @ApiResponse(
          responseCode = "401",
          description = "Invalid or missing authentication.",
          content = {
              @Content(
                  mediaType = "application/vnd.api+json",
                  schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
              @Content(
                  mediaType = "application/json",
                  schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
          }),
      @ApiResponse(
          responseCode = "403",
          description = "Access to the requested service is forbidden. "
              + "Authentication will not help.",
          content = {
              @Content(
                  mediaType = "application/vnd.api+json",
                  schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
              @Content(
                  mediaType = "application/json",
                  schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
          })
  })
  @Operation(
      summary = "List questions",
      description = "Retrieves all available questions.\n"
          //@formatter:off
          + "<div class=\"iam-resource-return\">A collection document with all available question IDs.</div>",
          //@formatter:on
      tags = "Secret Questions"
  )
  @GET
  @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
  public Response retrieveConfiguredSecretQuestions() {
    // The list order is kept in the response, since resources are added in iteration order.
    final List<String> availableQuestions = getService().getAvailableQuestions();

    // Void as the attribute type means each resource carries only its type and id; an empty list
    // yields an empty collection, still with status 200.
    final CollectionDocument<Void> document = new CollectionDocument<>();
    for (final String questionId : availableQuestions) {
      final ResourceObject<Void> resource = ResourceObject.builder("secret-question", questionId).build();
      document.add(resource);
    }

    // Content negotiation prefers the JSON:API media type because plain JSON is declared with
    // quality 0.9.
    return Response.ok(document).build();
  }

  /**
   * Resolves the service anew on each call.
   */
  private SecretQuestionsLoginService getService() {
    return secretQuestionsServiceProvider.get();
  }

}
