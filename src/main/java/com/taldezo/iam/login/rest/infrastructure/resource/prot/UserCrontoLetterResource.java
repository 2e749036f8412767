/*
 * Serves a deprecated POST endpoint that asks the order service for an additional Cronto
 * activation letter for the current user and maps the result to HTTP. OK becomes 204 with no body,
 * NO_CRONTO_ACCOUNT becomes 404, and any other result, as well as a PersisterException or runtime
 * exception, becomes 400. Every outcome is written to the helpdesk log before the response is
 * returned, so the log shows which branch was taken.
 */
package com.taldezo.iam.login.rest.infrastructure.resource.prot;

import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.flow.shared.domain.service.cronto.CrontoOrderAdditionalLetterService;
import com.taldezo.iam.login.rest.infrastructure.logger.ProtectedHelpdeskLogger;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

/**
 * The order action lives on the sub-path /order under this base path.
 */
@Path("/my/tokens/cronto/activation-letters")
public class UserCrontoLetterResource {

  private final ProtectedHelpdeskLogger helpdeskLogger;
  /**
   * Resolved through a Provider so the service is obtained per request via service().
   */
  private final Provider<CrontoOrderAdditionalLetterService> service;

  @Inject
  public UserCrontoLetterResource(
      final ProtectedHelpdeskLogger logger,
      final Provider<CrontoOrderAdditionalLetterService> service) {
    this.helpdeskLogger = logger;
    this.service = service;
  }

  /**
   * Documents the four response codes the method can give; 401 comes from outside this method, the
   * others are built below.
   */
  @ApiResponses({
      @ApiResponse(
          responseCode = "204",
          description = "The letter has been ordered."),
      @ApiResponse(
          responseCode = "400",
          description = "The letter could not be ordered.",
          content = {
              @Content(
                  mediaType = "application/vnd.api+json",
                  schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
              @Content(
                  mediaType = "application/json",
                  schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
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
                  schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
          }),
      @ApiResponse(
          responseCode = "404",
          description = "The user has no Cronto account.",
          content = {
              @Content(
                  mediaType = "application/vnd.api+json",
                  schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
              @Content(
                  mediaType = "application/json",
                  schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
          }),
  })
  @Operation(
      summary = "Re-order letter",
      //@formatter:off
      description = """
          > [!caution]
          > This endpoint is deprecated. Use the dedicated protected self-service flow step instead.
          <p>Re-orders a Cronto activation letter.</p>
          <p>
          Any existing letter is deleted and replaced with the new letter.
          During this time until the customer receives the new letter,
          the customer cannot activate another Cronto app or device.
          </p>
          <p>
          Re-ordering a Cronto activation letter is not always possible,
          e.g. if this feature is not configured or when the user doesn't have an existing
          Cronto letter or a letter has been ordered too recently.
          </p>
          <div class="iam-resource-return">empty document</div>""",
      //@formatter:on
      tags = "Cronto"
  )
  @POST
  @Path("/order")
  @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
  @Deprecated
  public Response orderLetter() {
    // Persistence and runtime failures are caught so the client gets an error document instead of
    // an unhandled exception.
    try {
      final CrontoOrderAdditionalLetterService.OrderResult orderResult = service().orderAdditionalLetter();

      // Only the OK result counts as success; it is logged and answered with an empty 204.
      if (CrontoOrderAdditionalLetterService.OrderResult.OK == orderResult) {
        helpdeskLogger.log("Ordered additional Cronto activation letter");
        return Response.noContent().build();
      }

      // Every non-OK result is logged with its value before being mapped to a status code.
      helpdeskLogger.log("Failed to order additional Cronto activation letter (%s)", orderResult);

      // A missing Cronto account is the one result reported as 404.
      if (CrontoOrderAdditionalLetterService.OrderResult.NO_CRONTO_ACCOUNT == orderResult) {
        return ErrorResponse.notFound().build().toResponse();
      }

      // All other failure results, such as a feature not configured or a letter ordered too
      // recently, share the 400 response.
      return ErrorResponse.badRequest().build().toResponse();
    } catch (final PersisterException | RuntimeException e) {
      // Technical failures give the same 400 as business refusals; the log entry marks them as
      // technical but does not record the exception.
      helpdeskLogger.log("Failed to order additional Cronto activation letter (technical failure)");
      return ErrorResponse.badRequest().build().toResponse();
    }
  }

  /**
   * Fetches a service instance from the provider on each call.
   */
  private CrontoOrderAdditionalLetterService service() {
    return service.get();
  }
}
