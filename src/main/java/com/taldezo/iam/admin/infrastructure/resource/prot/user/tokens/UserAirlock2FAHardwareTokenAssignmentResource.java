/*
 * Assigns Airlock 2FA hardware tokens to a user through a JSON:API to-many relationship POST. The
 * handler resolves the user, checks that every identifier in the request document has the hardware
 * token type, turns the identifiers into token ids and passes them together to
 * Airlock2FAHardwareTokenService. The service's outcome determines the response: 204 on overall
 * success, a 404 with ACCOUNT_NOT_FOUND when the user has no Airlock 2FA account, and a body-less
 * 400 for any other failure. Validation errors are converted to a response by the injected
 * ValidationToErrorMapper before the service is called.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.user.tokens;

import ch.ergon.restal.jsonapi.document.data.ResourceIdentifier;
import ch.ergon.restal.jsonapi.document.request.ToManyRelationshipDocument;

import com.taldezo.iam.admin.application.service.token.airlock2fa.Airlock2FAHardwareTokenService;
import com.taldezo.iam.admin.infrastructure.RelationshipDocumentValidator;
import com.taldezo.iam.admin.infrastructure.service.user.UserIdResolver;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.infrastructure.exception.IamRestErrorCode;
import com.taldezo.iam.factor.domain.model.airlock2fa.hardware.Airlock2FAHardwareTokenId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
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
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A resource for assigning Airlock 2FA hardware tokens to users.
 */
@Path("/users/{userId}/relationships/airlock-2fa-hardware-tokens")
public class UserAirlock2FAHardwareTokenAssignmentResource {

  /**
   * Sample request body shown in the OpenAPI documentation for both media types; it lists two
   * resource identifiers of the hardware token type, with ids 42 and 43.
   */
  private static final String ASSIGMNMENT_REQ_EXAMPLE = """
      {
      \t"data": [
      \t\t{
      \t\t\t"type": "token.airlock-2fa.hardware-token",
      \t\t\t"id": "42"
      \t\t},
      \t\t{
      \t\t\t"type": "token.airlock-2fa.hardware-token",
      \t\t\t"id": "43"
      \t\t}
      \t]
      }
      """;

  /**
   * The token service and the user id resolver are fetched through Providers at each request,
   * while the error mapper is a single injected instance.
   */
  private final Provider<Airlock2FAHardwareTokenService> service;
  private final ValidationToErrorMapper errorMapper;
  private final Provider<UserIdResolver> userIdResolver;

  @Inject
  public UserAirlock2FAHardwareTokenAssignmentResource(
      final Provider<Airlock2FAHardwareTokenService> service,
      final ValidationToErrorMapper errorMapper,
      final Provider<UserIdResolver> userIdResolver) {
    this.service = service;
    this.errorMapper = errorMapper;
    this.userIdResolver = userIdResolver;
  }

  @ApiResponses({
      @ApiResponse(
          responseCode = "204",
          description = "All tokens have been assigned to the user."
      ),
      @ApiResponse(
          responseCode = "400",
          description = "The request was invalid or not all tokens could not be assigned. Also returned if at least one token does not exist.",
          content = { @Content(
              mediaType = "application/vnd.api+json",
              schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
              @Content(
                  mediaType = "application/json",
                  schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
              )
          }
      ),
      @ApiResponse(
          responseCode = "404",
          description = """
              <div class="iam-error-code"><table>
              <tr>
              <td>USER_NOT_FOUND</td>
              <td>The user does not exist.</td>
              </tr>
              <tr>
              <td>ACCOUNT_NOT_FOUND</td>
              <td>The user does not have an Airlock 2FA account.</td>
              </tr>
              </table>
              </div>
              """,
          content = {
              @Content(
                  mediaType = "application/vnd.api+json",
                  schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
              ),
              @Content(
                  mediaType = "application/json",
                  schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
              )
          }
      )
  })
  @POST
  @Operation(
      tags = "Airlock 2FA",
      summary = "Assign hardware tokens",
      description = """
          Assigns Airlock 2FA hardware tokens to a user.
          One or more hardware tokens can be assigned. This operation only creates additional assignments and does not
          affect existing ones. Moreover, each successful hardware token assignment creates a new hardware device
          resource, which can be accessed at <tt>/users/.../tokens/airlock-2fa/hardware-devices</tt>.
          <p>
          The data array in the request must contain resource identifiers of type <tt>token.airlock-2fa.hardware-token</tt>
          only. For available tokens, refer to <tt>/tokens/airlock-2fa/hardware-tokens</tt>.
          </p>
          <p>
          See example request on how to assign the hardware tokens with IDs <tt>42</tt> and <tt>43</tt> to the user.
          </p>
          <div class="iam-resource-return">empty response</div>"""
  )
  @Consumes({ "application/vnd.api+json", "application/json" })
  @Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
  public Response addHardwareTokenAssignments(
      @PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
      @RequestBody(
          description = "List of tokens to be assigned",
          content = {
              @Content(
                  mediaType = "application/vnd.api+json",
                  schema = @Schema(ref = "#/components/schemas/ToManyRelationshipDocumentOverride"),
                  examples = @ExampleObject(name = "Assignment request for tokens 42 and 43", value = ASSIGMNMENT_REQ_EXAMPLE)
              ),
              @Content(
                  mediaType = "application/json",
                  schema = @Schema(ref = "#/components/schemas/ToManyRelationshipDocumentOverride"),
                  examples = @ExampleObject(name = "Assignment request for tokens 42 and 43", value = ASSIGMNMENT_REQ_EXAMPLE)
              )
          }
      )
      @NotNull @Valid ToManyRelationshipDocument request) {
    // The user is resolved before the document is checked, so the path id is processed even when
    // the body is then rejected.
    UserId userId = userIdResolver.get().resolve(userIdParam);

    // Check request document
    ValidationResult validationResult = RelationshipDocumentValidator.validateRequestDocument(
        request,
        "token.airlock-2fa.hardware-token");

    // Any identifier with a type other than token.airlock-2fa.hardware-token makes the whole
    // request fail, and nothing is assigned.
    if (!validationResult.isValid()) {
      return errorMapper.mapToResponse(validationResult.getErrors());
    }

    // Extract tokens to assign to user
    List<Airlock2FAHardwareTokenId> tokensToAssign = extractTokenIds(request);

    // Do assignment
    Airlock2FAHardwareTokenService.Airlock2FAAssignmentOutcome outcome = service.get().assignTokensToUser(userId, tokensToAssign);
    // Overall success is checked first, so a missing account is reported only when the assignment
    // did not fully succeed.
    if (outcome.isOverallSuccess()) {
      return Response.noContent().build();
    } else if (outcome.isAccountNotFound()) {
      return noAccountFound(userId);
    } else {
      // Any other failure, including tokens that do not exist or could not be assigned, returns
      // 400 with no error document.
      return Response.status(Response.Status.BAD_REQUEST).build();
    }
  }

  /**
   * Builds the ACCOUNT_NOT_FOUND 404 and attaches a log message naming the quoted user id.
   */
  private static Response noAccountFound(UserId userId) {
    return ErrorResponse.notFound().errorCode(IamRestErrorCode.ACCOUNT_NOT_FOUND)
        .log(String.format("User %s does not have an Airlock 2FA account.", LogUtil.quote(userId))).build()
        .toResponse();
  }

  /**
   * Keeps the request's order and any duplicates; for the sample body, ids "42" and "43" become
   * two token ids in that order, and resource types are ignored here because they were checked
   * earlier.
   */
  private static List<Airlock2FAHardwareTokenId> extractTokenIds(ToManyRelationshipDocument document) {
    return document.getData().stream()
        .map(ResourceIdentifier::getId)
        .map(Airlock2FAHardwareTokenId::airlock2FAHardwareTokenId)
        .collect(Collectors.toList());
  }

}
