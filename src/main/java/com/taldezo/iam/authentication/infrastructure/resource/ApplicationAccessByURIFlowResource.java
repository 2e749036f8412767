/*
 * Serves POST /location/access, which starts or resumes an access flow for a target given as a
 * forward location URI in the JSON body. The location string is checked by
 * validateForwardLocationURI, which returns an Optional instead of throwing. A present
 * ForwardLocation goes to startNewFlowOrReuseIfSameLocationUri, and the resulting FlowResult is
 * mapped into the response. An empty result yields a 400 validation error that points at /location
 * and logs the rejected value. The service and mapper providers are resolved only on the valid
 * path, so a rejected location never touches either.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import static com.taldezo.iam.authentication.infrastructure.service.ForwardLocationValidator.validateForwardLocationURI;

import com.taldezo.iam.authentication.application.service.ApplicationAccessService;
import com.taldezo.iam.authentication.infrastructure.transfer.request.ForwardLocationAccessRequest;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.error.GenericRestErrorCode;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;
import com.taldezo.iam.common.api.infrastructure.annotation.DisableResponseDelay;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.auth.api.infrastructure.generated.transfer.response.AuthenticationFlowResultDataResourceDocument;
import com.taldezo.iam.login.api.domain.model.location.ForwardLocation;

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

import java.util.Optional;

/**
 * Provides access to application by location URI.
 */
@Path("/location/access")
public class ApplicationAccessByURIFlowResource {

    /**
     * Resolved only after the location has been accepted, so invalid input never reaches the flow
     * service.
     */
    private final Provider<ApplicationAccessService> service;
    /**
     * Used only on the valid path; the error response on the invalid path is built without it.
     */
    private final Provider<FlowResultMapper> mapper;

    /**
     * Stores the providers without resolving them. The parameter order, mapper first, differs from
     * the field order, which matters only to callers that construct the resource by hand.
     */
    @Inject
    public ApplicationAccessByURIFlowResource(Provider<FlowResultMapper> mapper,
                                              Provider<ApplicationAccessService> service) {
        // Both assignments are plain stores with no checks, so null providers would only fail
        // later, at the first get call.
        this.mapper = mapper;
        this.service = service;
    }

    /**
     * Documentation only. Unlike the ID-based endpoint there is no 404 entry, because this
     * endpoint names its target by URI rather than by a looked-up ID.
     */
    @ApiResponses({
            // The success entry advertises both JSON:API and plain JSON; @Produces ranks plain
            // JSON at qs=0.9, so JSON:API is chosen when a client accepts both.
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
                                       "<td>A flow with either a missing or different location URI is already in progress. " +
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
                         })
    })
    @Operation(
            description = "Access a target application by its forward location URI. " +
                          "If a flow for the same location URI\n" +
                          "is already in progress it will be resumed. " +
                          "If a flow for either an unspecified or different\n" +
                          "location URI is already in progress, an error will be returned.\n" +
                          "<p>\n" +
                          "Retrieving information about ongoing flows can be done by calling\n" +
                          "<tt><span class=\"httpMethod small GET\">GET</span>/public/flow/</tt>.\n" +
                          "</p>\n" +
                          "<div class=\"iam-resource-return\">A success response without next step if the client is authorized to access the\n" +
                          " target application or an error response if further steps are required.</div>",
            tags = "Location",
            summary = "Access application"
    )
    @POST
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Consumes("application/json")
    @DisableResponseDelay
    public Response access(@Parameter(description = "Contains the forward URI.")
                           @NotNull
                           @Valid
                                   ForwardLocationAccessRequest request) {
        // The body is non-null thanks to @NotNull, but the location value itself is checked only
        // here. An empty Optional means it was not accepted as a forward location URI.
        Optional<ForwardLocation> forwardLocation = validateForwardLocationURI(request.getLocation());
        // Branches on the validation outcome instead of catching an exception, so the 400 below is
        // built here and not by a shared exception handler.
        if (forwardLocation.isPresent()) {
            // Whether a running flow is reused or a new one started is decided inside the service,
            // by comparing location URIs. The API description says a flow for a different or
            // unspecified URI is reported as an error instead.
            FlowResult result = service.get().startNewFlowOrReuseIfSameLocationUri(forwardLocation.get());
            // Mapped the same way as the other access endpoints, so success and the documented
            // 400, 401 and 403 outcomes all come from the FlowResult.
            return mapper.get().toResponse(result);
        } else {
            // Builds a 400 whose error data carries VALIDATION_FAILED and INVALID_VALUE with
            // "/location" naming the body attribute at fault. The raw value is put into the log
            // message via String.format; for example, a location of "abc" logs "The location 'abc'
            // is not a valid URI". build and then toResponse turn the error into the JAX-RS
            // response.
            return ErrorResponse.badRequest()
                                .error(ValidationToErrorMapper.createErrorData(
                                        GenericRestErrorCode.VALIDATION_FAILED,
                                        GenericError.INVALID_VALUE,
                                        "/location"))
                                .log(String.format("The location '%s' is not a valid URI", request.getLocation()))
                                .build()
                                .toResponse();
        }
    }
}
