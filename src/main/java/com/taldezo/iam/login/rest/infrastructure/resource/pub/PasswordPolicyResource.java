/*
 * Serves POST /password/policy/check, which runs a submitted password through the login password
 * service's policy check without any other step. A configuration lookup comes first: when the user
 * self-service settings are missing or the policy check flag is off, the endpoint answers 501.
 * Otherwise the service's check result is converted into a generic ValidationResult, and failures
 * become a PASSWORD_POLICY_VIOLATED error response built with the external URI info. A passing
 * password gives an empty 200.
 */
package com.taldezo.iam.login.rest.infrastructure.resource.pub;

import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;
import com.taldezo.iam.common.api.infrastructure.annotation.DisableResponseDelay;
import com.taldezo.iam.common.application.service.password.PasswordPolicyValidator;
import com.taldezo.iam.common.application.service.password.command.ValidatePassword;
import com.taldezo.iam.common.infrastructure.exception.IamRestErrorCode;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheckResult;
import com.taldezo.iam.login.application.service.password.PasswordLoginService;
import com.taldezo.iam.login.rest.application.configuration.LoginappRestConfigSpec;
import com.taldezo.iam.login.rest.application.configuration.UserSelfServiceConfig;
import com.taldezo.iam.login.rest.infrastructure.transfer.shared.request.PasswordPolicyCheckRequest;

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

import java.util.Optional;

@Path("/password")
public class PasswordPolicyResource {

    private final Provider<PasswordLoginService> passwordService;
    /**
     * Created directly per resource instance rather than injected, and used only to turn the
     * service's check result into a ValidationResult.
     */
    private final PasswordPolicyValidator passwordPolicyValidator = new PasswordPolicyValidator();
    /**
     * Optional because the REST configuration may be absent; absence counts as "check disabled"
     * (see passwordPolicyCheckDisabled).
     */
    private final Provider<Optional<LoginappRestConfigSpec>> restConfig;
    /**
     * Handed to the error mapper only when validation fails.
     */
    private final Provider<ExternalUriInfo> uriInfo;

    @Inject
    public PasswordPolicyResource(
            Provider<PasswordLoginService> passwordService,
            Provider<Optional<LoginappRestConfigSpec>> restConfig,
            Provider<ExternalUriInfo> uriInfo) {
        this.passwordService = passwordService;
        this.restConfig = restConfig;
        this.uriInfo = uriInfo;
    }

    @ApiResponses({
        @ApiResponse(
                responseCode = "200",
                description = "The password was successfully validated against the policy."),
        @ApiResponse(
                responseCode = "400",
                description =
                        """
                        <div class="iam-error-code"><table>
                        <tr>
                        <td>PASSWORD_POLICY_VIOLATED</td>
                        <td>The password violates the password policy. See <a href="#passwordPolicyDetailCodes">password policy violation detail codes</a>.</td>
                        </tr>
                        </table>
                        </div>
                        """,
                content = {
                    @Content(
                            mediaType = "application/vnd.api+json",
                            schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                    @Content(
                            mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                })
    })
    @Operation(
            description =
                    """
    Validates the given password against the configured password policy.
    Could be used as a stand-alone step in a self-registration process.
    <div class=\"iam-resource-return\">nothing.</div>""",
            tags = "Password",
            summary = "Validate password")
    @POST
    @Path("policy/check")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @DisableResponseDelay
    public Response checkPasswordPolicy(
            @Parameter(description = "The password to be validated.") @NotNull @Valid PasswordPolicyCheckRequest request) {

        // Checked before the password is read, so a disabled check never calls the password
        // service.
        if (passwordPolicyCheckDisabled()) {
            return ErrorResponse.notImplemented()
                    .log("Password policy check disabled by configuration.")
                    .build()
                    .toResponse();
        }

        ValidatePassword validatePassword =
                ValidatePassword.builder().password(request.getPassword()).build();
        // The service is resolved from its Provider on each call; it performs the actual policy
        // evaluation.
        PasswordPolicyCheckResult result = passwordService.get().validatePassword(validatePassword);

        // Converts the policy check result into field-level errors, passing "password" as the
        // field name.
        ValidationResult validationResult = passwordPolicyValidator.validate(result, "password");
        if (!validationResult.isValid()) {
            // Built only on failure. All collected errors are mapped together under the single
            // PASSWORD_POLICY_VIOLATED code, which the API description documents as a 400.
            ValidationToErrorMapper erorrMapper = new ValidationToErrorMapper(uriInfo);
            return erorrMapper
                    .useErrorCode(IamRestErrorCode.PASSWORD_POLICY_VIOLATED)
                    .mapToResponse(validationResult.getErrors());
        }
        // A valid password returns 200 with no body, matching the documented "nothing" return.
        return Response.ok().build();
    }

    /**
     * Disabled is the default: missing REST config or missing self-service settings both return
     * true. Only an explicit enablePasswordPolicyCheck=true turns the endpoint on.
     */
    private boolean passwordPolicyCheckDisabled() {
        // flatMap collapses both optional levels, so a config without self-service settings
        // behaves like no config at all.
        Optional<UserSelfServiceConfig> userProvisioningConfig =
                restConfig.get().flatMap(LoginappRestConfigSpec::getUserSelfServiceSettings);
        if (userProvisioningConfig.isEmpty()) {
            return true;
        }
        return !userProvisioningConfig.get().isEnablePasswordPolicyCheck();
    }
}
