/*
 * A REST resource for the admin app's password login: it checks a username and password, checks a
 * password and changes it, ends the session, and reports whether a session is authenticated. Each
 * endpoint resolves the authentication service from its provider, passes the work to it, and then
 * maps the outcome to an HTTP response. The two password endpoints also write a helpdesk log entry
 * and may report a login event. They read the admin id only after the service call, from the
 * principal provider.
 */
package com.taldezo.iam.admin.infrastructure.resource.auth;

import static com.taldezo.iam.admin.application.service.authentication.AdminappAuthenticationService.PasswordCheckResult.MANDATORY_PASSWORD_CHANGE;
import static com.taldezo.iam.admin.application.service.authentication.AdminappAuthenticationService.PasswordCheckResult.OK;
import static com.taldezo.iam.admin.application.service.authentication.AdminappAuthenticationService.PasswordCheckResult.USERNAME_PASSWORD_WRONG;
import static com.taldezo.iam.base.api.domain.model.validation.ValidationResult.invalid;
import static com.taldezo.iam.common.domain.model.password.PasswordImpl.passwordOf;
import static com.taldezo.iam.common.infrastructure.exception.IamRestErrorCode.PASSWORD_POLICY_VIOLATED;
import static com.taldezo.iam.reporting.domain.model.ReportingDataFactory.dataForAction;

import com.taldezo.iam.admin.application.service.authentication.AdminappAuthenticationService.PasswordCheckAndChangeResult;
import com.taldezo.iam.admin.application.service.authentication.AdminappAuthenticationService.PasswordCheckResult;
import com.taldezo.iam.admin.infrastructure.transfer.request.PasswordAuthenticationAndChangeRequest;
import com.taldezo.iam.admin.infrastructure.transfer.request.PasswordAuthenticationRequest;
import com.taldezo.iam.admin.application.service.authentication.AdminappAuthenticationService;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.application.service.password.PasswordPolicyValidator;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.common.infrastructure.exception.IamRestErrorCode;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.reporting.api.domain.model.data.Action;
import com.taldezo.iam.reporting.api.domain.model.data.ActionStatus;
import com.taldezo.iam.reporting.api.domain.model.logger.Reporting;

import io.swagger.v3.oas.annotations.Operation;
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
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Optional;

/**
 * Admin application authentication API.
 *
 */
@Path("/")
public class AdminappAuthenticationResource {

  /**
   * Each use calls get() on this provider, so every request resolves the service from the injector
   * at that moment instead of holding one instance.
   */
  private final Provider<AdminappAuthenticationService> authService;
  private final HelpdeskLogger helpdeskLogger;
  private final Provider<ExternalUriInfo> uriInfo;
  private final Reporting reporting;
  private final Provider<PrincipalInfo> principalInfo;

  @Inject
  public AdminappAuthenticationResource(Provider<AdminappAuthenticationService> authService,
    Provider<PrincipalInfo> principalInfo, HelpdeskLogger helpdeskLogger,
    Provider<ExternalUriInfo> uriInfo, Reporting reporting) {
    this.authService = authService;
    this.principalInfo = principalInfo;
    this.helpdeskLogger = helpdeskLogger;
    this.uriInfo = uriInfo;
    this.reporting = reporting;
  }

  /**
   * The qs=0.9 on plain JSON lowers its quality factor. A client that accepts both media types
   * gets application/vnd.api+json.
   */
  @POST
  @Operation(extensions =
    {
      @Extension(properties =
        {
          @ExtensionProperty(name = "x-internal", value = "true")
        })
    })
  @ApiResponses(value =
    {
      @ApiResponse(responseCode = "200", description = "Success"),
      @ApiResponse(responseCode = "400", description
        = "Access to the requested service is forbidden. Authentication will not help.", content =
        {
          @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref =
            "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
          @Content(mediaType = "application/json", schema = @Schema(ref =
            "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
        })
    })
  @Path("/password/check")
  @Consumes("application/json")
  @Produces(
    { "application/vnd.api+json", "application/json;qs=0.9" })
  public Response checkUserPassword(@NotNull @Valid PasswordAuthenticationRequest request) {
    String providedUsername = request.getUsername();
    // The raw request string is wrapped with passwordOf before it reaches the service.
    PasswordCheckResult result =
      authService.get().checkPassword(providedUsername, passwordOf(request.getPassword()));
    // This is null when the principal has no known identity, and the helpdesk log then receives a
    // null id.
    UserId adminId = getAdminId();

    // MANDATORY_PASSWORD_CHANGE sends no reporting event. Any other result reports a login:
    // SUCCESS for OK, and FAILURE for anything else, such as USERNAME_PASSWORD_WRONG.
    if (result != MANDATORY_PASSWORD_CHANGE) {
      reporting.report(dataForAction(Action.AUTHN_LOGIN)
        .status(result == OK ? ActionStatus.SUCCESS : ActionStatus.FAILURE).build());
    }

    if (result == OK) {
      helpdeskLogger.log(adminId, "Successfully authenticated");
      return Response.ok().build();
    } else {
      helpdeskLogger.log(adminId, "Failed to authenticate: " + result);
      // Every result other than OK, including MANDATORY_PASSWORD_CHANGE, becomes a 400 whose error
      // code is the enum constant's name, for example "USERNAME_PASSWORD_WRONG".
      return ErrorResponse.badRequest().errorCode(result::name).build().toResponse();
    }
  }

  /**
   * Changes the user's password.
   *
   * @param request a password authentication and change request
   * @return a {@link Response}
   */
  @ApiResponses(value =
    {
      @ApiResponse(responseCode = "200", description = "The password was changed"),
      @ApiResponse(responseCode = "501", description =
        "The active configuration does not support the requested operation.", content =
        {
          @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref =
            "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
          @Content(mediaType = "application/json", schema = @Schema(ref =
            "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
        })
    })
  @POST
  @Operation(extensions =
    {
      @Extension(properties =
        {
          @ExtensionProperty(name = "x-internal", value = "true"), })
    })
  @Path("/password/check-and-change")
  @Consumes("application/json")
  @Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
  public Response checkAndChangePassword(@NotNull @Valid PasswordAuthenticationAndChangeRequest request) {
    String providedUsername = request.getUsername();
    // The result carries either a failed check, a list of policy violations for the new password,
    // or neither, which means the change succeeded.
    PasswordCheckAndChangeResult result = authService.get().checkAndChangePassword(
      providedUsername, passwordOf(request.getOldPassword()), passwordOf(request.getNewPassword()));
    UserId adminId = getAdminId();

    // The mapper takes the URI info provider, which it may use to build the error documents.
    ValidationToErrorMapper mapper = new ValidationToErrorMapper(uriInfo);
    Optional<PasswordCheckResult> failure = result.getCheckFailure();
    // A failed check returns early and always reports FAILURE, even for MANDATORY_PASSWORD_CHANGE.
    // checkUserPassword reports nothing in that case.
    if (failure.isPresent()) {
      reporting.report(dataForAction(Action.AUTHN_LOGIN).status(ActionStatus.FAILURE).build());
      helpdeskLogger.log(adminId,
        "Failed to authenticate: " + failure.get() + ". Password not changed.");

      // Wrong credentials become a field validation error on "oldPassword" with code
      // EXISTING_PASSWORD_WRONG, taken from getErrorCode. Any other failure is a plain 400 named
      // after the result.
      if (failure.get().equals(PasswordCheckResult.USERNAME_PASSWORD_WRONG)) {
        return mapper
          .useErrorCode(() -> getErrorCode(failure.get()))
          .mapToResponse(
            invalid(ValidatorError.validatorError("oldPassword")).getErrors());
      } else {
        return ErrorResponse.badRequest().errorCode(failure.get()::name).build().toResponse();
      }
    }

    // Policy violations are looked at only once the old password has passed the check. This path
    // sends no reporting event.
    if (!result.getPolicyViolations().isEmpty()) {
      helpdeskLogger.log(adminId,
        "Password check succeeded, but new password violated password policies.");
      // The violations become validator errors attached to the "newPassword" field, and they go
      // out under the PASSWORD_POLICY_VIOLATED code.
      List<ValidatorError> errors = PasswordPolicyValidator
        .getValidationResultForViolations(result.getPolicyViolations(), "newPassword").getErrors();
      return mapper.useErrorCode(PASSWORD_POLICY_VIOLATED).mapToResponse(errors);
    }

    helpdeskLogger.log(adminId, "Successfully authenticated and changed password.");
    // SUCCESS is reported only when the check passed and there were no violations at all.
    reporting.report(dataForAction(Action.AUTHN_LOGIN).status(ActionStatus.SUCCESS).build());
    return Response.ok().build();
  }

  /**
   * return the admin user id.
   *
   * @return the admin user id.
   */
  private UserId getAdminId() {
    // This returns null rather than an Optional, so callers must accept a null id.
    return principalInfo.get().getKnownIdentity()
      .map(UserIdentity::id)
      .orElse(null);
  }

  @DELETE
  @Operation(extensions =
    {
      @Extension(properties =
        {
          @ExtensionProperty(name = "x-internal", value = "true")
        })
    })
  @Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
  public Response logout() {
    // It always answers 204, whatever state the session was in.
    authService.get().logout();
    return Response.noContent().build();
  }

  @GET
  @Operation(extensions =
    {
      @Extension(properties =
        {
          @ExtensionProperty(name = "x-internal", value = "true")
        })
    })
  @Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
  public Response checkAuthentication() {
    // An authenticated session gets 204 with no body. Otherwise the answer is 404, not 401.
    if (authService.get().hasAuthenticatedSession())
      return Response.noContent().build();
    return ErrorResponse.notFound().build().toResponse();
  }

  /**
   * USERNAME_PASSWORD_WRONG is renamed to EXISTING_PASSWORD_WRONG, which frames the error around
   * the old password in the change flow. Every other result keeps its own constant name.
   */
  private String getErrorCode(PasswordCheckResult result) {
    if (result == USERNAME_PASSWORD_WRONG) {
      return IamRestErrorCode.EXISTING_PASSWORD_WRONG.name();
    }
    return result.name();
  }
}
