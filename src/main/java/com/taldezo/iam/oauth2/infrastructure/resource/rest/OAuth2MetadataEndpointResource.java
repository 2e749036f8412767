/*
 * Serves the authorization server metadata document as JSON on a GET for one authorization server
 * ID. The handler first passes the ID to the validator, then asks the availability helper whether
 * the metadata endpoint is enabled, and answers 404 when it is not. Otherwise it gets the metadata
 * from the service and turns it into a 200 builder through defaultResponse. The cache-control
 * service then adds its headers before the response is built. An issuer validation failure raised
 * by the service becomes an empty 500. Every collaborator is held as a Provider and is resolved
 * with get() at the point of use.
 */
package com.taldezo.iam.oauth2.infrastructure.resource.rest;

import com.taldezo.iam.common.api.infrastructure.annotation.DisableCsrfFilter;
import com.taldezo.iam.common.api.infrastructure.annotation.RequiresWritableSession;
import com.taldezo.iam.common.infrastructure.response.CacheControlResponseHeaderService;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.application.service.metadata.OAuth2MetadataService;
import com.taldezo.iam.oauth2.domain.model.metadata.OAuth2MetadataIssuerValidationException;
import com.taldezo.iam.oauth2.infrastructure.transfer.documentation.OAuth2DiscoveryAndMetadataEndpointResponseData;
import com.taldezo.iam.oauth2.infrastructure.validation.AuthorizationServerIdValidator;
import com.taldezo.iam.oauth2.infrastructure.validation.availability.OAuth2MetadataEndpointAvailability;
import com.nimbusds.oauth2.sdk.as.AuthorizationServerMetadata;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/**
 * This resource can be used to get the OAuth2 metadata (see <a
 * href="https://tools.ietf.org/html/rfc8414">RFC 8414</a>).
 */
@Path("/authorization-servers/{authorizationServerId}/.well-known/oauth-authorization-server")
@SuppressWarnings("PMD.TooManyMethods")
public class OAuth2MetadataEndpointResource {

    /**
     * Shared by all instances. It is used only to note that the metadata endpoint is unavailable.
     */
    private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2MetadataEndpointResource.class);
    /**
     * Each collaborator is a Provider, so the actual instance is obtained by calling get() during
     * a request rather than in the constructor.
     */
    private final Provider<OAuth2MetadataEndpointAvailability> metadataEndpointAvailability;
    private final Provider<OAuth2MetadataService> metadataService;
    private final Provider<CacheControlResponseHeaderService> cacheControlResponseHeaderService;
    private final Provider<AuthorizationServerIdValidator> authorizationServerIdValidator;

    /**
     * @param metadataEndpointAvailability      the helper that checks the valid availability of the metadata resource
     * @param metadataService                   the service that provides the authorization server metadata
     * @param cacheControlResponseHeaderService the helper that sets the Cache-Control header to the response
     * @param authorizationServerIdValidator    the helper that checks if the authorization server exists
     */
    @Inject
    public OAuth2MetadataEndpointResource(Provider<OAuth2MetadataEndpointAvailability> metadataEndpointAvailability,
            Provider<OAuth2MetadataService> metadataService,
            Provider<CacheControlResponseHeaderService> cacheControlResponseHeaderService,
            Provider<AuthorizationServerIdValidator> authorizationServerIdValidator) {
        // The constructor only stores the providers and never calls get(), so none of the
        // collaborators is resolved while the resource is created.
        this.metadataEndpointAvailability = metadataEndpointAvailability;
        this.metadataService = metadataService;
        this.cacheControlResponseHeaderService = cacheControlResponseHeaderService;
        this.authorizationServerIdValidator = authorizationServerIdValidator;
    }

    /**
     * The endpoint that can be use to get the OAuth 2.0 metadata.
     *
     * @param requestContext the request context
     * @param authorizationServerId the authorization server ID of the metadata to get
     * @return The metadata information response.
     */
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "The metadata information have been returned.",
                    content = @Content(mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(implementation = OAuth2DiscoveryAndMetadataEndpointResponseData.class))),
            @ApiResponse(responseCode = "400", description = "The request was invalid.",
                    content = {@Content(mediaType = "application/vnd.api+json",
                            schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(ref = "#/components/schemas/OAuth2ErrorResponse"))}),
            @ApiResponse(responseCode = "404", description =
                    "<div class=\"iam-error-code\"><table>\n" + "<tr>\n" + "<td>-</td>\n"
                            + "<td>No metadata endpoint available.</td>\n" + "</tr>\n" + "<tr>\n"
                            + "<td>AUTHORIZATION_SERVER_NOT_FOUND</td>\n"
                            + "<td>The authorization server ID does not exist.</td>\n" + "</tr>\n" + "</table>\n"
                            + "</div>\n", content = {@Content(mediaType = "application/vnd.api+json",
                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                    @Content(mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(ref = "#/components/schemas/OAuth2ErrorResponse"))}),
            @ApiResponse(responseCode = "500", description = "The metadata endpoint is not configured correctly.")})
    @GET
    @Operation(tags = "OAuth 2.0/OIDC", summary = "Get metadata", description = "Returns the metadata that an OAuth 2.0 or OpenID Connect client can use to obtain the information needed\n"
            + "to interact with an authorization server, including its endpoint locations and authorization server capabilities.\n"
            + "Refer to the <a href=\"https://tools.ietf.org/html/rfc8414\" target=\"_blank\">RFC 8414</a> specification\n"
            + "for a more detailed description of the endpoint.\n"
            + "<div class=\"iam-resource-return\">The set of claims about the OAuth 2.0 or OpenID Provider's configuration.\n"
            + " Depending on the supported specifications, other claims may also be returned.</div>")
    @Produces(MediaType.APPLICATION_JSON)
    @DisableCsrfFilter
    @RequiresWritableSession
    public Response metadataEndpoint(@Context ContainerRequestContext requestContext, @Parameter(description = "The authorization server ID.") @PathParam("authorizationServerId") String authorizationServerId) {
        // The return value is ignored, so the check can stop the request only by throwing. It runs
        // before the availability check, so an unknown ID is reported ahead of a disabled
        // endpoint, which matches the two rows of the documented 404.
        authorizationServerIdValidator.get().validateAuthorizationServer(authorizationServerId);
        // Checking availability before building anything means a disabled endpoint never reaches
        // the metadata service. It gets a bare 404 with no body, which is the "-" row of the
        // documented 404 table.
        if (!metadataEndpointAvailability.get().isAvailable()) {
            LOG.info("No metadata resource available.");
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        try {
            // Only OAuth2MetadataIssuerValidationException is caught below. Any other exception
            // from the service or the header helper leaves this method unhandled.
            AuthorizationServerMetadata metadata = metadataService.get().provideMetadata();
            // The header service receives the finished 200 builder together with the request
            // context. It must hand back a builder, because build() is called on whatever it
            // returns.
            return cacheControlResponseHeaderService.get().setCacheControlHeader(defaultResponse(metadata), requestContext).build();
        } catch (OAuth2MetadataIssuerValidationException e) {
            // The issuer failure becomes a 500 with no entity, and the exception is neither logged
            // nor included in the response. This is the documented "not configured correctly"
            // case.
            return Response.serverError().build();
        }
    }

    private static Response.ResponseBuilder defaultResponse(AuthorizationServerMetadata metadata) {
        return Response.ok(metadata.toJSONObject().toJSONString());
    }

}
