/*
 * Handles an administrator's change of their own password over REST. The posted old and new
 * passwords are combined with the caller's principal name as the user ID into a ChangePassword
 * command marked VOLUNTARY, and that command is passed to AdminPasswordAdminService. The returned
 * PasswordChangeResult is then run through PasswordPolicyValidator. A failed check becomes a 400
 * error response whose code depends on whether the old password was wrong. Each of the three
 * outcomes writes one helpdesk log entry, and a successful change answers 204 with no body.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot;

import com.taldezo.iam.admin.application.service.token.password.AdminPasswordAdminService;
import com.taldezo.iam.admin.infrastructure.transfer.request.user.tokens.PasswordChangeRequest;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;
import com.taldezo.iam.common.application.service.password.PasswordPolicyValidator;
import com.taldezo.iam.common.application.service.password.command.ChangePassword;
import com.taldezo.iam.common.infrastructure.exception.IamRestErrorCode;
import com.taldezo.iam.core.misc.authen.PasswordService;
import com.taldezo.iam.core.misc.authen.result.PasswordChangeResult;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;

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
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.security.Principal;

/**
 * The acting administrator is taken from the authenticated principal, not from the request body,
 * so this endpoint only ever changes the caller's own password.
 */
@Path("/my/password")
public class AdminPasswordAdminResource {
  private final HelpdeskLogger helpdeskLogger;
  /**
   * The service and the principal come through Providers, so they are resolved when a request is
   * handled rather than when the resource is constructed.
   */
  private final Provider<AdminPasswordAdminService> adminPasswordServiceProvider;
  private final Provider<Principal> principalProvider;
  /**
   * Created here rather than injected. It turns a PasswordChangeResult into a ValidationResult
   * whose errors are the ones the error response carries.
   */
  private final PasswordPolicyValidator passwordPolicyValidator = new PasswordPolicyValidator();
  /**
   * Handed as a Provider, not a resolved ExternalUriInfo, to ValidationToErrorMapper on the
   * failure path.
   */
  private final Provider<ExternalUriInfo> uriInfo;

  @Inject
  public AdminPasswordAdminResource(Provider<AdminPasswordAdminService> adminPasswordServiceProvider,
                                    Provider<ExternalUriInfo> uriInfo, HelpdeskLogger logger,
                                    Provider<Principal> principalProvider) {
    this.adminPasswordServiceProvider = adminPasswordServiceProvider;
    this.uriInfo = uriInfo;
    this.helpdeskLogger = logger;
    this.principalProvider = principalProvider;
  }

  //CHECKSTYLE:OFF
  @ApiResponses({
          @ApiResponse(responseCode = "204", description = "The password change was successful."),
          @ApiResponse(responseCode = "400", description = "<div class=\"iam-error-code\"><table>\n" +
                  "<tr>\n" +
                  "<td>EXISTING_PASSWORD_WRONG</td>\n" +
                  "<td>The existing password is wrong.</td>\n" +
                  "</tr>\n" +
                  "<tr>\n" +
                  "<td>PASSWORD_POLICY_VIOLATED</td>\n" +
                  "<td>The new password violates the password policy. " +
                  "See <a href=\"#passwordPolicyDetailCodes\">password policy violation detail codes</a>.</td>\n" +
                  "</tr>\n" +
                  "</table>\n" +
                  "</div>\n",
                  content = {@Content(mediaType = "application/vnd.api+json", schema =
                          @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                          @Content(mediaType = "application/json", schema =
                                  @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                  })
  })
  //CHECKSTYLE:ON
  @POST
  @Operation(tags = "Password", summary = "Change admin password",
          description = "Changes the administrator's password." +
                  "\n<div class=\"iam-resource-return\">Information about the password change.</div>")
  @Path("/change")
  @Consumes("application/json")
  @Produces({
          "application/vnd.api+json",
          "application/json;qs=0.9"
  })

  public Response changePassword(@Parameter(description = "Contains the necessary data to change the password.")
                                 @NotNull @Valid PasswordChangeRequest request) {

    // The outcome of the change is read from the returned result. The context is fixed to
    // VOLUNTARY for this endpoint.
    PasswordChangeResult result = adminPasswordServiceProvider.get().changePassword(
            ChangePassword.builder()
                    .userId(getAuthUser())
                    .oldPassword(request.getOldPassword()).newPassword(request.getNewPassword())
                    .context(PasswordService.PasswordChangeContext.VOLUNTARY).build());
    // Only an invalid validation result leads to an error response; which error code is used is
    // then decided from the result itself.
    ValidationResult validationResult = passwordPolicyValidator.validate(result);
    if (!validationResult.isValid()) {
      // A new mapper is built for each failed request. useErrorCode sets the response's error
      // code, and getErrors supplies the individual errors.
      ValidationToErrorMapper mapper = new ValidationToErrorMapper(uriInfo);

      // The wrong-old-password case is checked first. Any other invalid result is reported as a
      // policy violation, which matches the two 400 codes documented on this method.
      if (result.isExistingPasswordWrong()) {
        // The ${authentee} text is passed to the logger unformatted, together with the principal
        // name as a separate argument.
        helpdeskLogger.log(getAuthUser(), "Administrator ${authentee} could not change his password " +
                "because the provided old password did not match the existing one.");
        return mapper.useErrorCode(IamRestErrorCode.EXISTING_PASSWORD_WRONG)
                .mapToResponse(validationResult.getErrors());

      } else {
        helpdeskLogger.log(getAuthUser(), "Administrator ${authentee} could not change his password " +
                "because the new password violates a password policy.");
        return mapper.useErrorCode(IamRestErrorCode.PASSWORD_POLICY_VIOLATED)
                .mapToResponse(validationResult.getErrors());
      }
    } else {
      // The success is logged only after validation passed, so no log entry claims a change that
      // failed.
      helpdeskLogger.log(getAuthUser(), "Administrator ${authentee} changed his password.");
    }

    // Reached only on the valid path, because both failure branches return early.
    return Response.noContent().build();
  }

  /**
   * Reads the principal name again on each call. It is used once to build the command and once
   * more for the log entry.
   */
  private String getAuthUser() {
    return principalProvider.get().getName();
  }
}
