/*
 * Handles a voluntary password change for the authenticated principal at the deprecated POST
 * /my/password/change endpoint. The old and new passwords from the body go to PasswordLoginService
 * with the VOLUNTARY context. The policy validator then checks the result of that call, not the
 * raw input. An invalid result becomes an error response whose code depends on whether the
 * existing password was wrong; success yields 204. Each outcome is logged through the helpdesk
 * logger.
 */
package com.taldezo.iam.login.rest.infrastructure.resource.prot;

import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;
import com.taldezo.iam.common.application.service.password.PasswordPolicyValidator;
import com.taldezo.iam.common.application.service.password.command.ChangePassword;
import com.taldezo.iam.common.infrastructure.exception.IamRestErrorCode;
import com.taldezo.iam.core.misc.authen.PasswordService.PasswordChangeContext;
import com.taldezo.iam.core.misc.authen.result.PasswordChangeResult;
import com.taldezo.iam.login.application.service.password.PasswordLoginService;
import com.taldezo.iam.login.rest.infrastructure.logger.ProtectedHelpdeskLogger;
import com.taldezo.iam.login.rest.infrastructure.transfer.shared.request.VoluntaryPasswordChangeRequest;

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
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.security.Principal;

/**
 * Provides functions to change the user's password.
 */
@Path("/my/password")
public class UserPasswordResource {

	/**
	 * Resolved per call in passwordService() rather than held as one instance.
	 */
	private final Provider<PasswordLoginService> passwordServiceProvider;
	private final ProtectedHelpdeskLogger helpdeskLogger;
	/**
	 * The principal's name is used directly as the user id for the change.
	 */
	private final Provider<Principal> principalProvider;
	/**
	 * Built here rather than injected, so each resource instance has its own validator with no
	 * configuration passed in.
	 */
	private final PasswordPolicyValidator passwordPolicyValidator = new PasswordPolicyValidator();
	/**
	 * Used only to build an error mapper when the change fails.
	 */
	private final Provider<ExternalUriInfo> uriInfo;

	@Inject
	public UserPasswordResource(Provider<PasswordLoginService> passwordServiceProvider, ProtectedHelpdeskLogger logger,
	    Provider<Principal> principalProvider, Provider<ExternalUriInfo> uriInfo) {
		this.passwordServiceProvider = passwordServiceProvider;
		this.helpdeskLogger = logger;
		this.principalProvider = principalProvider;
		this.uriInfo = uriInfo;
	}

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({"application/vnd.api+json", MediaType.APPLICATION_JSON + ";qs=0.9"})
	@Path("/change")
	@Deprecated
	@Operation(summary = "Change password", tags = "Password",
	    description = """
            > [!caution]
            > This endpoint is deprecated and replaced by the protected self-service flow functionality. See
            <tt>/protected/self-service/password/change</tt>.
            <p>Changes the user's password.</p>
            <p>Requires at least the previous password and a new password.</p>
            <div class="iam-resource-return">Information about the password change.</div>""")
	@ApiResponses({@ApiResponse(responseCode = "204", description = "The password change request was successfully processed."),
	    // @formatter:off
	    @ApiResponse(responseCode = "400", description = """
	        <div class="iam-error-code"><table>
	        <tr>
	        <td>EXISTING_PASSWORD_WRONG</td>
	        <td>The existing password is wrong.</td>
	        </tr>
	        <tr>
	        <td>PASSWORD_POLICY_VIOLATED</td>
	        <td>The new password violates the password policy. See <a href="#passwordPolicyDetailCodes">password policy violation detail codes</a>.</td>
	        </tr>
	        </table>
	        </div>
	        """,
	        // @formatter:on
	        content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
	            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
	    @ApiResponse(responseCode = "401", description = "Invalid or missing authentication.",
	        content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
	            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
	    @ApiResponse(responseCode = "403", description = "Access to the requested service is forbidden. Authentication will not help.",
	        content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
	            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})})
	public Response changePassword(@Parameter(description = "Contains the specification of the password change.") @NotNull @Valid VoluntaryPasswordChangeRequest request) {
		String authenticatedUser = authenticatedUser();
		// The change is attempted before any policy check, so rejection is read from the service's
		// result afterwards.
		PasswordChangeResult result = passwordService().changePassword(
		    ChangePassword.builder().userId(authenticatedUser)
		        .oldPassword(request.getOldPassword())
		        .newPassword(request.getNewPassword())
		        .context(PasswordChangeContext.VOLUNTARY)
		        .build());
		// Maps the outcome of the change, including a wrong existing password, into validation
		// errors.
		ValidationResult validationResult = passwordPolicyValidator.validate(result);

		if (!validationResult.isValid()) {
			// A new error mapper is created for each failing request from the URI info provider.
			ValidationToErrorMapper erorrMapper = new ValidationToErrorMapper(uriInfo);
			// A wrong existing password takes precedence, so its error code is used even if the
			// result also reports policy violations.
			if (result.isExistingPasswordWrong()) {
				helpdeskLogger
				    .log("User ${authentee} could not change his password because the provided old password did not match the existing one.");
				return erorrMapper
				    .useErrorCode(IamRestErrorCode.EXISTING_PASSWORD_WRONG)
				    .mapToResponse(validationResult.getErrors());
			}
			// Every other invalid result is reported under PASSWORD_POLICY_VIOLATED.
			helpdeskLogger.log("User ${authentee} could not change his password because the new password violates a password policy.");
			return erorrMapper
			    .useErrorCode(IamRestErrorCode.PASSWORD_POLICY_VIOLATED)
			    .mapToResponse(validationResult.getErrors());
		}
		// No format arguments are passed; the ${authentee} text is part of the message string as
		// given.
		helpdeskLogger.log("User ${authentee} changed his password.");
		// Success returns 204 with no body and no details of the change.
		return Response.noContent().build();
	}

	private PasswordLoginService passwordService() {
		return passwordServiceProvider.get();
	}

	private String authenticatedUser() {
		// Takes the name from the principal of the current request, read through the provider on
		// each call.
		return principalProvider.get().getName();
	}
}
