/*
 * Serves POST /transaction-approval/user/identify. A JSON body carrying a username is validated,
 * the username goes to the UserIdentification service, and ValidationResultMapper turns the
 * validation result it returns into the HTTP response. Both collaborators are held as
 * jakarta.inject Providers and only resolved inside the request method, so the resource keeps no
 * per-request state of its own between calls. The OpenAPI annotations document the outcomes the
 * mapper is expected to produce: 200 for success or a PARAMETERS_REQUIRED next step, 400 with
 * USER_NOT_FOUND and a USERNAME_REQUIRED next step, and 403 when the flow has been aborted.
 */
package com.taldezo.iam.transactionapproval.infrastructure.resource.identification;

import com.taldezo.iam.flow.infrastructure.mapper.ValidationResultMapper;
import com.taldezo.iam.flow.shared.application.service.identification.UserIdentification;
import com.taldezo.iam.transactionapproval.api.infrastructure.generated.transfer.response.TransactionApprovalFlowResultDataResourceDocument;
import com.taldezo.iam.transactionapproval.infrastructure.transfer.request.TransactionApprovalUsernameCheckRequest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/**
 * JAX-RS resource class for user identification during transaction approval flows.
 * Handles user identification by validating the transmitted username.
 */
@Path("/transaction-approval/user")
public class UserIdentificationFlowResource {
    /**
     * Held as a Provider rather than a direct instance. get() is called per request, so whatever
     * scope the injector binds for the mapper applies at call time, not at construction.
     */
    private final Provider<ValidationResultMapper> mapper;
    /**
     * Resolved through get() on each identification call, like the mapper, so constructing this
     * resource does not require a UserIdentification instance to exist yet.
     */
    private final Provider<UserIdentification> userIdentification;

    /**
     * Constructs a new {@code UserIdentificationFlowResource}.
     *
     * @param userIdentification The user identification logic delegate.
     * @param mapper             Mapper to convert validation results into HTTP responses.
     */
    @Inject
    public UserIdentificationFlowResource(final Provider<UserIdentification> userIdentification,
                                          final Provider<ValidationResultMapper> mapper) {
        // Only the providers are stored here; no dependency is looked up until checkUsername runs.
        this.userIdentification = userIdentification;
        this.mapper = mapper;
    }


    /**
     * Identify user via transaction approval flow resource
     *
     * @param payload payload consisting of the username
     * @return {@link Response} returns the validation result for an HTTP request
     */
    @Operation(summary = "Identify user", tags = {"User"},
            description = """
                    Identifies the transmitted username.
                    <div class="iam-resource-return">Whether the username check was successful. If the attribute <tt>nextStep</tt> is present in the response,
                     further steps are required to successfully approve the transaction. If the attribute is missing, transaction approval
                     of the user was successful.</div>""")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",
                    description = """
                            Transaction approval successful or further steps required.
                            <br>Possible next step: <tt>PARAMETERS_REQUIRED</tt> (as documented <a href="#nextApprovalStepCodes">here</a>).
                            """,
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = TransactionApprovalFlowResultDataResourceDocument.class)),
                            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = TransactionApprovalFlowResultDataResourceDocument.class))
                    }),
            @ApiResponse(responseCode = "400",
                    description = """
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
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }),
            @ApiResponse(responseCode = "403",
                    description = "The current transaction approval flow has been aborted.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }),
    })
    @POST
    @Path("/identify")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response checkUsername(
            @Parameter(description = "Contains the username.")
            @Valid final TransactionApprovalUsernameCheckRequest payload
    ) {
        // Resolves both providers for this request. It passes only the username from the payload,
        // with null as the second argument, to identifyUser, then returns the Response the mapper
        // builds from the validation result, so the mapper alone decides status code and body.
        // Because the payload is annotated @Valid, a body that violates the request class's
        // constraints is rejected by the runtime's bean validation before this line runs, provided
        // validation is enabled.
        return mapper.get().toValidationResponse(userIdentification.get().identifyUser(payload.getUsername(), null));
    }
}
