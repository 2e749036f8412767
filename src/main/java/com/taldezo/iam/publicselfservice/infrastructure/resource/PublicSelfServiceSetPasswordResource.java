/*
 * Exposes a POST endpoint that sets a new password in the public self-service flow and reports
 * password-policy violations as error details. The new password from the request is wrapped with
 * PasswordImpl.passwordOf and passed to PasswordReset.setPassword.
 * PasswordPolicyViolationDataMapper then checks the resulting flow result. If that check fails,
 * ValidationResultMapper turns the result's error and the validation outcome into error data,
 * which FlowResultMapper attaches to the response; otherwise the flow result is mapped on its own.
 * The reset service and the validation result mapper are both fetched through Providers at request
 * time.
 */
package com.taldezo.iam.publicselfservice.infrastructure.resource;

import ch.ergon.restal.jsonapi.document.error.ErrorData;

import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.common.domain.model.password.PasswordImpl;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.infrastructure.mapper.ValidationResultMapper;
import com.taldezo.iam.flow.shared.infrastructure.mapper.PasswordPolicyViolationDataMapper;
import com.taldezo.iam.publicselfservice.api.infrastructure.generated.transfer.response.PublicSelfServiceFlowResultDataResourceDocument;
import com.taldezo.iam.publicselfservice.application.service.PasswordReset;
import com.taldezo.iam.publicselfservice.infrastructure.transfer.request.SetPasswordRequest;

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

import java.util.List;

/**
 * Combined with the method path, the endpoint is /password/set.
 */
@Path("/password")
public class PublicSelfServiceSetPasswordResource {

    private final Provider<PasswordReset> passwordReset;
    private final FlowResultMapper mapper;
    /**
     * Resolved only on the policy-violation path, where get() is called to build the error
     * entries.
     */
    private final Provider<ValidationResultMapper> stepErrorResultMapper;

    @Inject
    public PublicSelfServiceSetPasswordResource(Provider<PasswordReset> passwordReset,
                                                FlowResultMapper mapper,
                                                Provider<ValidationResultMapper> stepErrorResultMapper) {
        this.passwordReset = passwordReset;
        this.mapper = mapper;
        this.stepErrorResultMapper = stepErrorResultMapper;
    }

    /**
     * Documented outcomes are 200 with nextStep on success, 400 PASSWORD_POLICY_VIOLATED with a
     * retry through NEW_PASSWORD_REQUIRED, and 403 NOT_ALLOWED, which aborts the flow.
     */
    @Operation(tags = "Password", summary = "Set password", description = """
            Sets the new password.
            <div class="iam-resource-return">Whether the new password has been successfully set. The attribute <tt>nextStep</tt> in the response
             indicates the next step required for the public self-service.</div>"""
    )
    @POST
    @Path("/set")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Password has been successfully set.",
                    content = {@Content(mediaType = "application/vnd.api+json",
                            schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class)),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class))}),
            @ApiResponse(responseCode = "400", description = """
                    <div class="iam-error-code"><table>
                    <tr>
                    <td>PASSWORD_POLICY_VIOLATED</td>
                    <td>The new password violates the password policy. See <a href="#passwordPolicyDetailCodes">password policy violation detail codes</a>.</td>
                    </tr>
                    </table>
                    </div>
                    <br>Possible next step: <tt>NEW_PASSWORD_REQUIRED</tt> (as documented <a href="#nextPublicSelfServiceStepCodes">here</a>).
                    """
                    , content = {@Content(mediaType = "application/vnd.api+json",
                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                    @Content(mediaType = "application/json",
                            schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
            @ApiResponse(responseCode = "403", description = """
                    <div class="iam-error-code"><table>
                    <tr>
                    <td>NOT_ALLOWED</td>
                    <td>The user is not allowed to reset the password.</td>
                    </tr>
                    </table>
                    </div>
                    <br>The current public self-service flow has been aborted.
                    <br>Possible next step: none.
                    """
                    , content = {@Content(mediaType = "application/vnd.api+json",
                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                    @Content(mediaType = "application/json",
                            schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
            })
    })
    @Consumes("application/json")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response setPassword(@Parameter(description = "Contains the new password.")
                                @NotNull @Valid SetPasswordRequest request) {
        // The reset must run first, because the policy check below reads violations out of this
        // result rather than checking the password itself.
        FlowResult result = passwordReset.get().setPassword(PasswordImpl.passwordOf(request.getNewPassword()));

        // The second argument names the attribute the violations refer to, matching the request's
        // newPassword property.
        ValidationResult validationResult =
                PasswordPolicyViolationDataMapper.validatePasswordPolicy(result, "newPassword");
        // On a violation the code reads result.error() with get(), so it relies on a failed policy
        // check coming with an error on the flow result.
        if (!validationResult.isValid()) {
            // Builds one error list from the flow error and the policy validation details, so the
            // violation details go out with the error.
            List<ErrorData> errors = stepErrorResultMapper.get().toErrorData(result.error().get(), validationResult);
            // This mapper overload takes the explicit error list instead of working out errors
            // from the result alone.
            return mapper.toResponse(result, errors);
        } else {
            // When the policy check passes, the result is mapped as is; this covers success and
            // any other outcome the check treats as valid.
            return mapper.toResponse(result);
        }
    }
}
