/*
 * Accepts a JSON request holding a location string and parses it as a java.net.URI. On success it
 * hands the URI to LocationService, maps the service's result to LocationInterpretationData with
 * Orika and wraps that in a JSON:API resource document sent with status 200. A string that cannot
 * be parsed never reaches the service: it produces a 400 validation error pointing at /location,
 * and the rejected value is written to the log. The service is looked up through its Provider on
 * every call, while the mapper is held directly.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import ch.ergon.restal.jsonapi.document.data.ResourceDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;

import com.taldezo.iam.authentication.infrastructure.generated.transfer.response.LocationInterpretationDataResourceDocument;
import com.taldezo.iam.authentication.infrastructure.transfer.request.LocationInterpretationRequest;
import com.taldezo.iam.authentication.infrastructure.transfer.response.LocationInterpretationData;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.error.GenericRestErrorCode;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;
import com.taldezo.iam.common.application.jsonapi.ResourceIdentifierUtils;
import com.taldezo.iam.login.application.service.location.LocationService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import ma.glasnost.orika.MapperFacade;

/**
 * Location Interpretation REST Resource.
 */
@Path("/location/interpret")
public class LocationInterpretationResource {

    /**
     * Resolved through get() inside each request rather than at construction, so this class holds
     * no LocationService instance of its own.
     */
    private final Provider<LocationService> locationService;
    private final MapperFacade mapperFacade;


    @Inject
    public LocationInterpretationResource(MapperFacade mapperFacade, Provider<LocationService> locationService) {
        this.mapperFacade = mapperFacade;
        this.locationService = locationService;
    }


    /**
     * Interprets the given location.
     */
    @ApiResponse(responseCode = "200",
            description = """
                    An interpretation for the given URI has been returned.
                    <p>The set of interpretations is empty if no location interpreters are configured.</p>
                    """,
            content = {
                    @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = LocationInterpretationDataResourceDocument.class)),
                    @Content(mediaType = "application/json", schema = @Schema(implementation = LocationInterpretationDataResourceDocument.class))
            })
    @Operation(summary = "Interpret URI", tags = "Location",
            description = """
                    Interprets a forward location URI prior to starting an authentication flow.
                    <div class="iam-resource-return">A map of key/values that have been extracted or derived from the given URI.</div>""")
    @POST
    @Consumes({"application/json"})
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response interpret(
            @Parameter(description = "Contains the forward location URI to be interpreted.")
            @NotNull
            @Valid LocationInterpretationRequest request) {
        Optional<URI> uri = createURI(request.getLocation());

        if (uri.isPresent()) {
            LocationInterpretationData data = mapperFacade.map(locationService.get().interpret(uri.get()), LocationInterpretationData.class);

            // The resource identifier is computed from the mapped data object, not from the
            // request, so the id follows the attributes being returned.
            ResourceDocument<LocationInterpretationData> document =
                    ResourceObject.builder(ResourceIdentifierUtils.getIdFor(data), data).document();

            return Response.status(Response.Status.OK).entity(document).build();
        }

        // Only reached when the location string failed URI parsing; the error data names the
        // /location member of the request body, and the log message embeds the raw string.
        return ErrorResponse.badRequest()
                .error(ValidationToErrorMapper.createErrorData(
                        GenericRestErrorCode.VALIDATION_FAILED,
                        GenericError.INVALID_VALUE,
                        "/location"))
                .log(String.format("The location '%s' is not a valid URI", request.getLocation()))
                .build()
                .toResponse();
    }


    /**
     * Converts the checked URISyntaxException into an empty Optional so the caller branches on
     * presence instead of catching; the exception detail is dropped.
     */
    private static Optional<URI> createURI(String uri) {
        try {
            return Optional.of(new URI(uri));
        } catch (URISyntaxException e) {
            return Optional.empty();
        }
    }

}
