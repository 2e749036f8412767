/*
 * Identifies the user for the authentication flow through two POST endpoints: a deprecated one
 * that takes only a username, and a newer one that takes a username together with a map of user
 * data items. Both pass their input to the private identifyUser, which calls the
 * UserIdentification service and gives the resulting FlowResult to mapToResponse. mapToResponse
 * looks for validation data in the result. If that data holds errors, it converts them to JSON:API
 * ErrorData, with field names mapped to source pointers by the shared static field mapper, and
 * builds the response with them; otherwise it builds a plain flow response.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import ch.ergon.restal.jsonapi.document.error.ErrorData;

import com.taldezo.iam.authentication.infrastructure.transfer.request.AuthenticationUserIdentificationRequest;
import com.taldezo.iam.authentication.infrastructure.transfer.request.UsernameCheckRequest;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.auth.api.infrastructure.generated.transfer.response.AuthenticationFlowResultDataResourceDocument;
import com.taldezo.iam.flow.domain.model.ValidationStepResultData;
import com.taldezo.iam.flow.shared.application.service.identification.UserIdentification;
import com.taldezo.iam.flow.shared.infrastructure.mapper.UserIdentificationFieldMapper;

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
import java.util.Map;

/**
 * Method paths such as /username/identify and /user/identify resolve directly under the
 * application's base path for this resource.
 */
@Path("/")
public class UserIdentificationFlowResource {

    /**
     * A single instance created with new and shared by every request. It is passed to the error
     * mapper so that validation errors on identification fields point at the matching request
     * attributes.
     */
    private static final UserIdentificationFieldMapper IDENTIFICATION_MAPPER = new UserIdentificationFieldMapper();

    /**
     * Resolved inside identifyUser on every call, so the service that runs the identification is
     * looked up per request.
     */
    private final Provider<UserIdentification> userIdentification;
    /**
     * Builds the final HTTP response from the FlowResult, with or without an ErrorData list,
     * depending on the branch taken in mapToResponse.
     */
    private final Provider<FlowResultMapper> flowResultMapper;
    /**
     * A fresh mapper is fetched and configured with IDENTIFICATION_MAPPER each time validation
     * fails. The configuration is applied to the result of each get() call, not stored on this
     * resource.
     */
    private final Provider<ValidationToErrorMapper> errorMapper;

    /**
     * Stores the three providers without resolving them, so no flow service is needed when the
     * resource is created.
     */
    @Inject
    public UserIdentificationFlowResource(Provider<UserIdentification> identification,
                                          Provider<FlowResultMapper> flowResultMapper,
                                          Provider<ValidationToErrorMapper> errorMapper) {
        userIdentification = identification;
        this.flowResultMapper = flowResultMapper;
        this.errorMapper = errorMapper;
    }

    /**
     * Same declared outcomes as the newer endpoint: 200, 400 USER_NOT_FOUND with next step
     * USERNAME_REQUIRED, and 403 for an aborted flow.
     */
    @ApiResponses({
            @ApiResponse(responseCode = "200",
                    description = "Authentication successful or further steps required.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
                            @Content(mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class))
                    }),
            @ApiResponse(responseCode = "400",
                    description =
                            """
                            <div class="iam-error-code"><table>
                            <tr>
                            <td>USER_NOT_FOUND</td>
                            <td>The user does not exist.</td>
                            </tr>
                            </table>
                            </div>
                            <br>Possible next step: <tt>USERNAME_REQUIRED</tt>.
                            """,
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(
                                            ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(
                                            ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }),
            @ApiResponse(responseCode = "403",
                    description = "The current authentication flow has been aborted.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(
                                            ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(
                                            ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    })
    })
    @Deprecated
    @Operation(summary = "Identify by username",
            tags = "User",
            description = """
                    > [!caution]
                    > This endpoint is deprecated. Use <tt>/public/authentication/user/identify/</tt> instead.

                    > [!important]
                    > <strong>CAPTCHA</strong>: When protection is enabled, a challenge is included in the previous response.
                    <p>Identifies the user.</p>
                    <div class="iam-resource-return">Whether the user has been successfully identified. If the attribute <tt>nextStep</tt> is present in the response,
                     further authentication steps are required. If the attribute is missing, authentication was successful.</div>"""
    )
    @POST

    @Path("/username/identify")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response checkUsernameDeprecated(
            @Parameter(description = "Contains the username.")
            @NotNull
            @Valid UsernameCheckRequest request) {
        // Passes null for the user data, so this deprecated path goes through the same service
        // call and response mapping as the newer endpoint, with a username only.
        return identifyUser(request.getUsername(), null);
    }

    /**
     * The descriptions say a response without nextStep means authentication succeeded, and a
     * CAPTCHA challenge from the previous response may apply when protection is enabled.
     */
    @ApiResponses({
            @ApiResponse(responseCode = "200",
                    description = "Authentication successful or further steps required.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
                            @Content(mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class))
                    }),
            @ApiResponse(responseCode = "400",
                    description =
                            """
                            <div class="iam-error-code"><table>
                            <tr>
                            <td>USER_NOT_FOUND</td>
                            <td>The user does not exist.</td>
                            </tr>
                            </table>
                            </div>
                            <br>Possible next step: <tt>USERNAME_REQUIRED</tt>.
                            """,
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(
                                            ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(
                                            ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }),
            @ApiResponse(responseCode = "403",
                    description = "The current authentication flow has been aborted.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(
                                            ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(
                                            ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    })
    })
    @Operation(summary = "Identify user",
               tags = "User",
               description = """
                    > [!important]
                    > <strong>CAPTCHA</strong>: When protection is enabled, a challenge is included in the previous response.
                    <p>Identifies the user based on their username or the provided user data items.</p>
                    <div class="iam-resource-return">Whether the user has been successfully identified. If the attribute <tt>nextStep</tt> is present in the response,
                     further authentication steps are required. If the attribute is missing, authentication was successful.</div>""")
    @POST
    @Path("/user/identify")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response identifyUser(
            @Parameter(description = "Contains the username.")
            @NotNull
            @Valid AuthenticationUserIdentificationRequest request) {
        // With a String and a Map as arguments, Java overload resolution chooses the private
        // identifyUser(String, Map) and not this public method, so this line is not a recursive
        // call. The data map may hold identifying items either together with the username or in
        // its place, as the endpoint description says.
        return identifyUser(request.getUsername(), request.getData());
    }

    /**
     * Shared by both endpoints, so a change to the service call or to the response mapping affects
     * both the deprecated and the current identification path.
     */
    private Response identifyUser(String username, Map<String, String> userData) {
        // userData is null for the deprecated endpoint. It is otherwise whatever map the request
        // supplied, which may itself be empty or null if the request's own validation allows it.
        var flowResult = userIdentification.get().identifyUser(username, userData);
        return mapToResponse(flowResult);
    }

    /**
     * Turns a FlowResult into an HTTP response. The result's validation data decides whether error
     * details are attached.
     */
    private Response mapToResponse(FlowResult flowResult) {
        // A FlowResult without ValidationStepResultData counts as valid. Such a result always
        // takes the plain response branch below, even if the flow itself moved to a new step.
        var validationResult = flowResult
            .data(ValidationStepResultData.class)
            .map(ValidationStepResultData::result)
            .orElse(ValidationResult.valid());
        // Only a result that actually contains validation errors gets ErrorData. This is where an
        // unknown user, documented as USER_NOT_FOUND, reaches the client as error detail.
        if (validationResult.isNotValid()) {
            // withFieldToSourcePointerMapper sets the field-name translation before toErrorData
            // converts each validation error into one ErrorData entry, so both calls are made on
            // the same mapper instance in that order.
            List<ErrorData> errorData = errorMapper.get()
                .withFieldToSourcePointerMapper(IDENTIFICATION_MAPPER)
                .toErrorData(validationResult.getErrors());
            // The flow result is passed along with the errors, so the response can carry the
            // errors together with the flow's next-step data, for example the USERNAME_REQUIRED
            // next step documented for a 400.
            return flowResultMapper.get().toResponse(flowResult, errorData);
        } else {
            // Covers both success and a further step being required. The flow result alone decides
            // whether nextStep appears in the response.
            return flowResultMapper.get().toResponse(flowResult);
        }
    }
}
