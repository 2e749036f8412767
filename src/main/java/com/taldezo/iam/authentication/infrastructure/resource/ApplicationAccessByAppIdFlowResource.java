/*
 * Handles POST /applications/{applicationId}/access, which starts or resumes an access flow for a
 * target application named by its ID. The path parameter is wrapped as an application ID. The
 * optional JSON body is reduced to a checked forward location. Both go to
 * ApplicationAccessService.access, and the FlowResult it returns is turned into the HTTP response
 * by FlowResultMapper. Both collaborators are held as Providers and resolved inside the request
 * method, so the resource keeps no per-request state of its own. The OpenAPI annotations only
 * describe the responses; the method returns whatever toResponse builds.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import static com.taldezo.iam.authentication.infrastructure.service.ForwardLocationValidator.extractAndValidateForwardLocation;
import static com.taldezo.iam.flow.api.domain.model.flow.ApplicationId.applicationId;

import com.taldezo.iam.authentication.application.service.ApplicationAccessService;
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
import jakarta.validation.constraints.Size;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

/**
 * Provides access to application by id.
 */
@Path("/applications")
public class ApplicationAccessByAppIdFlowResource {

    /**
     * Held as a Provider so the service is fetched from the injector when a request is handled,
     * not once at construction; the injector's scope for the binding decides whether calls share
     * an instance.
     */
    private final Provider<ApplicationAccessService> service;
    /**
     * Resolved only after the service call has returned, so it is never fetched when the service
     * throws.
     */
    private final Provider<FlowResultMapper> mapper;

    /**
     * @param mapper  the flow results mapper
     * @param service the service to handle access by app id
     */
    @Inject
    public ApplicationAccessByAppIdFlowResource(Provider<FlowResultMapper> mapper,
                                                Provider<ApplicationAccessService> service) {
        // The constructor only stores the providers and calls get on neither, so building the
        // resource does not require the service or mapper to be ready yet.
        this.mapper = mapper;
        this.service = service;
    }

    /**
     * Documentation only: these entries feed the generated API description and change no runtime
     * behaviour. If the service or mapper gains a new outcome, the list here has to be updated by
     * hand to keep the published contract accurate.
     */
    @ApiResponses({
            // The success entry lists both JSON:API and plain JSON with the same schema, matching
            // the two types in @Produces. The qs=0.9 there makes JSON:API the preferred type when
            // a client accepts both.
            @ApiResponse(responseCode = "200",
                         description = "Authorization is complete, target application can be accessed.",
                         content = {
                                 @Content(mediaType = "application/vnd.api+json",
                                          schema = @Schema(implementation =
                                                          AuthenticationFlowResultDataResourceDocument.class)),
                                 @Content(mediaType = "application/json",
                                          schema = @Schema(implementation =
                                                          AuthenticationFlowResultDataResourceDocument.class))
                         }),
            @ApiResponse(responseCode = "400",
                         description = "<div class=\"iam-error-code\"><table>\n" +
                                       "<tr>\n" +
                                       "<td>UNEXPECTED_CALL</td>\n" +
                                       "<td>A flow for a different application is already in progress. " +
                                       "To start a new flow, the running flow must first be terminated.</td>\n" +
                                       "</tr>\n" +
                                       "</table>\n" +
                                       "</div>\n",
                         content = {
                                 @Content(mediaType = "application/vnd.api+json",
                                          schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                                 @Content(mediaType = "application/json",
                                          schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                         }),
            @ApiResponse(responseCode = "401",
                         description = "<div class=\"iam-error-code\"><table>\n" +
                                       "<tr>\n" +
                                       "<td>NOT_AUTHORIZED</td>\n" +
                                       "<td>Access not yet granted, more authentication/authorization steps are required.</td>\n" +
                                       "</tr>\n" +
                                       "</table>\n" +
                                       "</div>\n",
                         content = {
                                 @Content(mediaType = "application/vnd.api+json",
                                          schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                                 @Content(mediaType = "application/json",
                                          schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                         }),
            @ApiResponse(responseCode = "403",
                         description = "Access to this target application cannot be granted.",
                         content = {
                                 @Content(mediaType = "application/vnd.api+json",
                                          schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                                 @Content(mediaType = "application/json",
                                          schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                         }),
            @ApiResponse(responseCode = "404",
                         description = "No target application with the requested ID exists.",
                         content = {
                                 @Content(mediaType = "application/vnd.api+json",
                                          schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                                 @Content(mediaType = "application/json",
                                          schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                         })
    })
    @Operation(
            description = "Access a target application by its application ID. If a flow for the\n" +
                          "same target application is already in progress it will be resumed.\n" +
                          "<p>\n" +
                          "Retrieving information about ongoing flows can be done by calling\n" +
                          "<tt><span class=\"httpMethod small GET\">GET</span>/public/flow/</tt>.\n" +
                          "</p>\n" +
                          "<div class=\"iam-resource-return\">A success response without next step if the client is authorized to access the\n" +
                          " target application or an error response if further steps are required.</div>",
            tags = "Flow Control",
            summary = "Access app by ID"
    )
    @POST
    @Path("/{applicationId}/access")
    @Produces({"application/vnd.api+json",
               "application/json;qs=0.9"})
    @Consumes("application/json")
    @DisableResponseDelay
    public Response access(
            @Parameter(description = "The ID of the target application to be accessed.")
            @PathParam("applicationId")
            @Size(min = 1,
                  max = 30)
                    String applicationId,
            @Parameter(description = "Contains the optional forward URI.")
            @Nullable
            @Valid
                    OptionalForwardLocationAccessRequest request
    ) {
        // Arguments are evaluated left to right: the ID is wrapped first, then the body is
        // checked, and only then does access run. The body is @Nullable, so when a client posts
        // nothing the helper receives null and decides what forward location, if any, that yields.
        // The @Size constraint bounds the ID to 1–30 characters; for example, a 31-character ID
        // fails that constraint rather than reaching the service.
        FlowResult result = service.get()
                                   .access(applicationId(applicationId),
                                           extractAndValidateForwardLocation(request));

        // The same FlowResult type serves success and the documented error outcomes, so the status
        // code is chosen by the mapper, not by this method.
        return mapper.get()
                     .toResponse(result);
    }
}
