/*
 * Exposes one POST endpoint, "/default-application/access", that starts access to the default
 * target application or resumes a flow for it that is already running. The JSON body is optional.
 * Any forward location it carries is pulled out and checked by a static helper. The application
 * access service then receives that value and returns a FlowResult, which the flow result mapper
 * turns into the HTTP response. Both collaborators are fetched from their providers on each
 * request instead of being held directly, so the resource keeps no per-request state of its own.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import com.taldezo.iam.authentication.application.service.ApplicationAccessService;
import com.taldezo.iam.authentication.infrastructure.service.ForwardLocationValidator;
import com.taldezo.iam.authentication.infrastructure.transfer.request.OptionalForwardLocationAccessRequest;
import com.taldezo.iam.common.api.infrastructure.annotation.DisableResponseDelay;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.auth.api.infrastructure.generated.transfer.response.AuthenticationFlowResultDataResourceDocument;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

/**
 * Class-level path prefix. Together with the method's "/access", the endpoint is
 * "/default-application/access", relative to whatever base path the application is mounted on.
 */
@Path("/default-application")
public class ApplicationAccessDefaultApplicationResource {

    /**
     * Held as a Provider so that a fresh lookup happens through get() inside each call to access,
     * not once at construction.
     */
    private final Provider<ApplicationAccessService> service;
    /**
     * Also a Provider. The mapper is looked up per request in the same way as the service.
     */
    private final Provider<FlowResultMapper> mapper;

    /**
     * The parameter order is mapper first, then service, which is the reverse of the field order.
     * Anything that calls this constructor directly, such as a test, has to pass them in that
     * order.
     */
    @Inject
    public ApplicationAccessDefaultApplicationResource(
            Provider<FlowResultMapper> mapper, Provider<ApplicationAccessService> service) {
        this.mapper = mapper;
        this.service = service;
    }

    /**
     * These annotations only describe the endpoint for the generated OpenAPI document. The status
     * actually sent comes from the Response the mapper builds or from whatever is thrown on the
     * way there, so the list must be kept in step with the service's outcomes by hand.
     */
    @ApiResponses(
            value = {
                @ApiResponse(
                        responseCode = "200",
                        description =
                                "Authorization is complete, target application can be accessed.",
                        content = {
                            @Content(
                                    mediaType = "application/vnd.api+json",
                                    schema =
                                            @Schema(
                                                    implementation =
                                                            AuthenticationFlowResultDataResourceDocument
                                                                    .class)),
                            @Content(
                                    mediaType = "application/json",
                                    schema =
                                            @Schema(
                                                    implementation =
                                                            AuthenticationFlowResultDataResourceDocument
                                                                    .class))
                        }),
                @ApiResponse(
                        responseCode = "400",
                        description =
                                "<div class=\"iam-error-code\"><table>\n"
                                        + "<tr>\n"
                                        + "<td>UNEXPECTED_CALL</td>\n"
                                        + "<td>A flow for a different application is already in"
                                        + " progress. To start a new flow, the running flow must"
                                        + " first be terminated.</td>\n"
                                        + "</tr>\n"
                                        + "</table>\n"
                                        + "</div>\n",
                        content = {
                            @Content(
                                    mediaType = "application/vnd.api+json",
                                    schema =
                                            @Schema(
                                                    ref =
                                                            "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(
                                    mediaType = "application/json",
                                    schema =
                                            @Schema(
                                                    ref =
                                                            "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                        }),
                @ApiResponse(
                        responseCode = "401",
                        description =
                                """
                                <div class="iam-error-code"><table>
                                <tr>
                                <td>NOT_AUTHORIZED</td>
                                <td>Access not yet granted, more authentication/authorization steps are required.</td>
                                </tr>
                                </table>
                                </div>
                                """,
                        content = {
                            @Content(
                                    mediaType = "application/vnd.api+json",
                                    schema =
                                            @Schema(
                                                    ref =
                                                            "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(
                                    mediaType = "application/json",
                                    schema =
                                            @Schema(
                                                    ref =
                                                            "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                        }),
                @ApiResponse(
                        responseCode = "403",
                        description = "Access to this target application cannot be granted.",
                        content = {
                            @Content(
                                    mediaType = "application/vnd.api+json",
                                    schema =
                                            @Schema(
                                                    ref =
                                                            "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(
                                    mediaType = "application/json",
                                    schema =
                                            @Schema(
                                                    ref =
                                                            "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                        })
            })
    @Operation(
            description =
                    """
                    Access the default target application. If a flow for the default target application is already
                    in progress it will be resumed.
                    <p>
                    Retrieving information about ongoing flows can be done by calling
                    <tt><span class="httpMethod small GET">GET</span>/public/flow/</tt>.
                    </p>
                    <div class="iam-resource-return">A success response without next step if the client is authorized to access the
                     target application or an error response if further steps are required.</div>""",
            tags = {"Flow Control"},
            summary = "Access application")
    @POST
    @Path("/access")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Consumes("application/json")
    @DisableResponseDelay
    public Response access(
            @Nullable
                    @Parameter(description = "Contains the optional forward URI.")
                    @Valid
                    OptionalForwardLocationAccessRequest request) {
        // The body is marked @Nullable, so a POST with no body reaches this line with request null
        // and the helper receives it unchanged. How null or an invalid forward location is handled
        // is decided inside the helper. When a body is present, @Valid applies bean validation to
        // it before the method body runs.
        var forwardLocation = ForwardLocationValidator.extractAndValidateForwardLocation(request);

        // The service is looked up at this point, per request. It decides whether to start a new
        // flow or resume the one in progress for the default application, and it reports that
        // outcome only through the returned FlowResult.
        FlowResult result = service.get().accessDefaultApplication(forwardLocation);
        // Success and "more steps needed" are both carried in the FlowResult. The mapper picks the
        // status and the body document, so this method never chooses a status code itself.
        return mapper.get().toResponse(result);
    }
}
