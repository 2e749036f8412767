/*
 * Exposes three POST endpoints of a password step in an authentication flow: checking username and
 * password, changing a password, and setting a new password. Each endpoint wraps the raw password
 * strings with PasswordImpl.passwordOf and hands them to an application service. The service
 * returns a FlowResult, and the shared FlowResultMapper turns that FlowResult into the HTTP
 * Response. The credential check first validates and then consumes extra request attributes, and
 * returns attribute errors without touching the service. The change and set endpoints run a
 * password-policy check on the returned FlowResult and, when it fails, add detailed error data to
 * the mapped response.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import ch.ergon.restal.jsonapi.document.error.ErrorData;

import com.taldezo.iam.authentication.application.service.password.PasswordChange;
import com.taldezo.iam.authentication.application.service.password.SetPassword;
import com.taldezo.iam.authentication.application.service.password.UsernamePasswordAuthentication;
import com.taldezo.iam.authentication.infrastructure.transfer.request.AuthenticationSetPasswordRequest;
import com.taldezo.iam.authentication.infrastructure.transfer.request.PasswordChangeRequest;
import com.taldezo.iam.authentication.infrastructure.transfer.request.UsernamePasswordCheckRequest;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.infrastructure.mapper.FieldMapper;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;
import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.common.domain.model.password.PasswordImpl;
import com.taldezo.iam.common.infrastructure.mapper.PrefixFieldMapper;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.auth.api.infrastructure.generated.transfer.response.AuthenticationFlowResultDataResourceDocument;
import com.taldezo.iam.flow.infrastructure.mapper.ValidationResultMapper;
import com.taldezo.iam.flow.shared.infrastructure.mapper.PasswordPolicyViolationDataMapper;
import com.taldezo.iam.login.application.service.attribute.RequestAttributeService;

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

import java.util.List;
import java.util.Optional;

/**
 * JAX-RS resource rooted at /password; every endpoint consumes JSON and produces JSON:API, with
 * plain JSON ranked lower by its qs=0.9 quality factor.
 */
@Path("/password")
public class UsernamePasswordAuthenticationFlowResource {
    /**
     * Held directly and shared by all three endpoints to turn a FlowResult into a Response, with
     * or without extra error data.
     */
    private final FlowResultMapper mapper;
    /**
     * Each collaborator from here on is wrapped in a Provider and resolved with get() inside the
     * endpoint call, not when the resource is built.
     */
    private final Provider<UsernamePasswordAuthentication> usernamePasswordAuthentication;
    private final Provider<PasswordChange> passwordChange;
    private final Provider<SetPassword> setPassword;
    private final Provider<RequestAttributeService> requestAttributeService;
    private final Provider<ValidationToErrorMapper> errorMapper;
    /**
     * Used only on the change and set paths to convert a failed password-policy validation into
     * JSON:API error entries.
     */
    private final Provider<ValidationResultMapper> stepErrorResultMapper;

    @Inject
    public UsernamePasswordAuthenticationFlowResource(FlowResultMapper mapper,
            Provider<UsernamePasswordAuthentication> usernamePasswordAuthentication,
            Provider<PasswordChange> passwordChange,
            Provider<SetPassword> setPassword,
            Provider<RequestAttributeService> requestAttributeService,
            Provider<ValidationToErrorMapper> errorMapper,
            Provider<ValidationResultMapper> stepErrorResultMapper) {
        this.mapper = mapper;
        this.usernamePasswordAuthentication = usernamePasswordAuthentication;
        this.passwordChange = passwordChange;
        this.setPassword = setPassword;
        this.requestAttributeService = requestAttributeService;
        this.errorMapper = errorMapper;
        this.stepErrorResultMapper = stepErrorResultMapper;
    }

    /**
     * Handles POST /password/check in three ordered steps: validate the request attributes,
     * consume them, then check the credentials. An attribute validation failure ends the request
     * before the password is examined.
     */
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",
                    description = "Authentication successful or further steps required.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(
                                            implementation = AuthenticationFlowResultDataResourceDocument.class)),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(
                                            implementation = AuthenticationFlowResultDataResourceDocument.class))
                    }),
            @ApiResponse(responseCode = "400",
                    description = """
                            <div class="iam-error-code"><table>
                            <tr>
                            <td>USERNAME_PASSWORD_WRONG</td>
                            <td>Username and/or password wrong.</td>
                            </tr>
                            </table>
                            </div>
                            <br>Possible next step: <tt>PASSWORD_REQUIRED</tt> (as documented \
                            <a href="#nextAuthStepCodes">here</a>).
                            """,
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }),
            @ApiResponse(responseCode = "403",
                    description = "The current authentication flow has been aborted.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }),
    })
    @Operation(
            description = """
                    > [!important]
                    > <strong>CAPTCHA</strong>: When protection is enabled, a challenge is included in the previous response.
                    <p>Checks a user's username and password.</p>
                    <div class="iam-resource-return">Whether authentication was successful. If the attribute <tt>nextAuthStep</tt> is present in the response,
                     further steps are required to successfully authenticate. If the attribute is missing, the user is successfully authenticated.</div>""",

            tags = { "Password" },
            summary = "Check credentials")
    @POST
    @Path("/check")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
    public Response checkPassword(
            @Parameter(description = "Contains the user's authentication credentials.")
            @NotNull
            @Valid
            final UsernamePasswordCheckRequest request) {

        // Validation must come before consume; consuming attributes that failed validation would
        // act on data the request is about to reject.
        final ValidationResult validationResult = requestAttributeService.get()
                .validate(request.getAttributes());
        // On invalid attributes the method returns here, so the authentication service is never
        // called and no FlowResult is produced.
        if (!validationResult.isValid()) {
            // Error source pointers are built through a mapper with the "attributes" prefix, so
            // they point into the attributes part of the request rather than the top level.
            return errorMapper.get()
                    .withFieldToSourcePointerMapper(attributesFieldMapper())
                    .mapToResponse(validationResult.getErrors());
        }
        // Reached only after validation passed; the same attribute list is passed again, and the
        // service is fetched anew from its Provider.
        requestAttributeService.get().consume(request.getAttributes());

        // The username is passed as received, while the password string is wrapped into a Password
        // value before the check.
        final FlowResult result = usernamePasswordAuthentication.get()
                .checkPassword(request.getUsername(), PasswordImpl.passwordOf(request.getPassword()));

        // Whether the client sees success, a next step, or an error status is decided by the
        // mapper from this FlowResult alone.
        return mapper.toResponse(result);
    }

    /**
     * Handles POST /password/change. The old password is optional, and its presence selects which
     * change operation runs. Policy violations in the resulting FlowResult are turned into extra
     * error entries attached to the response.
     */
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",
                    description = "Password successfully changed and authentication successful if no further steps required.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(
                                            implementation = AuthenticationFlowResultDataResourceDocument.class)),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(
                                            implementation = AuthenticationFlowResultDataResourceDocument.class))
                    }),
            @ApiResponse(responseCode = "400",
                    description = """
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
                            <br>Possible next steps: <tt>MANDATORY_PASSWORD_CHANGE</tt>, <tt>PASSWORD_CHANGE_REQUIRED</tt> (as documented <a href="#nextAuthStepCodes">here</a>).
                            """,
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }),
            @ApiResponse(responseCode = "403",
                    description = "The current authentication flow has been aborted.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }),
    })
    @Operation(description = """
            Performs a password change during the authentication process.
            <div class="iam-resource-return">Whether the password change and the authentication was successful.
             If the attribute <tt>nextAuthStep</tt> is present in the response, further steps are required
             to successfully authenticate. If the attribute is missing, the user is successfully authenticated.</div>""",
            tags = { "Password" },
            summary = "Change password")
    @POST
    @Path("/change")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
    public Response changePassword(
            @Parameter(description = "Contains the user's current and new password.")
            @NotNull
            @Valid
            final PasswordChangeRequest request) {

        // An absent old password stays an empty Optional; this later selects the one-argument
        // change call instead of a plain null.
        final Optional<Password> oldPassword = request.getOldPassword().map(PasswordImpl::passwordOf);
        final Password newPassword = PasswordImpl.passwordOf(request.getNewPassword());
        // For example, a request carrying both old and new passwords goes to changePassword(old,
        // new), and one with only a new password goes to changePassword(new).
        final FlowResult result = getPasswordChangeResult(oldPassword, newPassword);

        // Checks the FlowResult for policy violations. The "newPassword" name ties any violation
        // to that request field.
        final ValidationResult validationResult = PasswordPolicyViolationDataMapper.validatePasswordPolicy(result, "newPassword");
        if (!validationResult.isValid()) {
            // Relies on a failed policy validation always coming with an error inside the
            // FlowResult; if the error were empty, orElseThrow would raise NoSuchElementException.
            final List<ErrorData> errors = stepErrorResultMapper.get()
                    .toErrorData(result.error().orElseThrow(), validationResult);
            // The two-argument toResponse carries the detailed policy errors alongside the flow
            // result, rather than the flow result alone.
            return mapper.toResponse(result, errors);
        }

        // No policy violation was found, so the FlowResult is mapped as is, whether it reports
        // success or some other error.
        return mapper.toResponse(result);
    }

    /**
     * Chooses between the two changePassword overloads by whether an old password is present; the
     * service is fetched from its Provider only on the branch that runs.
     */
    private FlowResult getPasswordChangeResult(Optional<Password> oldPassword, final Password newPassword) {
        return oldPassword
                .map(oldPwd -> passwordChange.get().changePassword(oldPwd, newPassword))
                .orElseGet(() -> passwordChange.get().changePassword(newPassword));
    }

    /**
     * Handles POST /password/set. Only a new password is supplied, so there is no old-password
     * branch. Policy handling afterwards is the same as for a password change.
     */
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",
                    description = "Password successfully set and authentication successful if no further steps required.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(
                                            implementation = AuthenticationFlowResultDataResourceDocument.class)),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(
                                            implementation = AuthenticationFlowResultDataResourceDocument.class))
                    }),
            @ApiResponse(responseCode = "400",
                    description = """
                            <div class="iam-error-code"><table>
                            <tr>
                            <td>PASSWORD_POLICY_VIOLATED</td>
                            <td>The new password violates the password policy. See <a href="#passwordPolicyDetailCodes">password policy violation detail codes</a>.</td>
                            </tr>
                            </table>
                            </div>
                            <br>Possible next step: <tt>NEW_PASSWORD_REQUIRED</tt> (as documented <a href="#nextAuthStepCodes">here</a>).
                            """,
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(
                                            ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(
                                            ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }),
            @ApiResponse(responseCode = "403",
                    description = "The current authentication flow has been aborted.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }) })
    @Operation(description = """
            Set password during the authentication process.
            <div class="iam-resource-return">Whether the password was successfully set and the authentication was successful. If the attribute <tt>nextAuthStep</tt> is present in the response,
             further steps are required to successfully authenticate. If the attribute is missing, the user is successfully authenticated.</div>""",
            tags = { "Password" },
            summary = "Set password")
    @POST
    @Path("/set")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
    public Response setPassword(
            @Parameter(description = "Contains the user's new password.")
            @NotNull
            @Valid
            final AuthenticationSetPasswordRequest request) {

        // Wraps the new password string and passes it to the set-password service; the returned
        // FlowResult drives the rest of the method.
        final FlowResult result = setPassword.get().setPassword(PasswordImpl.passwordOf(request.getNewPassword()));

        // Same policy check as the change path, with violations tied to the "newPassword" field.
        final ValidationResult validationResult = PasswordPolicyViolationDataMapper.validatePasswordPolicy(result, "newPassword");
        if (!validationResult.isValid()) {
            // Optional.get() likewise assumes the FlowResult holds an error whenever policy
            // validation failed, and throws NoSuchElementException if it does not.
            final List<ErrorData> errors = stepErrorResultMapper.get()
                    .toErrorData(result.error().get(), validationResult);
            return mapper.toResponse(result, errors);
        }
        return mapper.toResponse(result);
    }

    /**
     * Builds a new prefix mapper on each call. It is used only when attribute validation in
     * checkPassword fails, to prefix error source fields with "attributes".
     */
    private static FieldMapper attributesFieldMapper() {
        return PrefixFieldMapper.builder()
                .prefix("attributes")
                .build();
    }
}
