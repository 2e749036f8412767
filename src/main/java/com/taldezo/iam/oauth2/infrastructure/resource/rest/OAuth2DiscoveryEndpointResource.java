/*
 * Serves the OpenID Connect Discovery document for one authorization server over HTTP GET. Each
 * request passes through three steps in order: the path ID is handed to the authorization-server
 * validator, the availability check decides whether discovery is offered at all, and only then
 * does the discovery service build the provider metadata. That metadata is serialized to a JSON
 * string, wrapped in a 200 builder and passed to the cache-control service, which works on the
 * builder before it is built. All collaborators are held as Providers and looked up on each
 * request.
 */
package com.taldezo.iam.oauth2.infrastructure.resource.rest;

import com.taldezo.iam.common.api.infrastructure.annotation.DisableCsrfFilter;
import com.taldezo.iam.common.api.infrastructure.annotation.RequiresWritableSession;
import com.taldezo.iam.common.infrastructure.response.CacheControlResponseHeaderService;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.application.service.metadata.OpenIdConnectDiscoveryService;
import com.taldezo.iam.oauth2.domain.model.metadata.OAuth2MetadataIssuerValidationException;
import com.taldezo.iam.oauth2.infrastructure.transfer.documentation.OAuth2DiscoveryAndMetadataEndpointResponseData;
import com.taldezo.iam.oauth2.infrastructure.validation.AuthorizationServerIdValidator;
import com.taldezo.iam.oauth2.infrastructure.validation.availability.OpenIdConnectDiscoveryEndpointAvailability;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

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
import jakarta.ws.rs.core.Response.ResponseBuilder;
import jakarta.ws.rs.core.Response.Status;

/**
 * Resource providing the OpenID Connect Discovery endpoint.
 *
 * @see <a href="https://openid.net/specs/openid-connect-discovery-1_0.html">OpenID Connect Discovery 1.0</a>
 */
@Path("/authorization-servers/{authorizationServerId}/.well-known/openid-configuration")
public class OAuth2DiscoveryEndpointResource {

    /**
     * Used only on the path where discovery is unavailable, so a 404 from that path leaves a trace
     * in the log.
     */
    private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2DiscoveryEndpointResource.class);

    /**
     * Each dependency is a Provider and get() is called inside the request method, so the instance
     * is looked up per call rather than fixed when the resource is constructed.
     */
    private final Provider<OpenIdConnectDiscoveryEndpointAvailability> discoveryEndpointAvailability;
    private final Provider<OpenIdConnectDiscoveryService> discoveryService;
    private final Provider<CacheControlResponseHeaderService> cacheControlResponseHeaderService;
    private final Provider<AuthorizationServerIdValidator> authorizationServerIdValidator;

    /**
     * Only stores the four providers; nothing is resolved or checked here, so a bad binding
     * surfaces on the first request rather than at construction.
     */
    @Inject
    public OAuth2DiscoveryEndpointResource(
            final Provider<OpenIdConnectDiscoveryEndpointAvailability> discoveryEndpointAvailability,
            final Provider<OpenIdConnectDiscoveryService> discoveryService,
            final Provider<CacheControlResponseHeaderService> cacheControlResponseHeaderService,
            final Provider<AuthorizationServerIdValidator> authorizationServerIdValidator) {

        this.discoveryEndpointAvailability = discoveryEndpointAvailability;
        this.discoveryService = discoveryService;
        this.cacheControlResponseHeaderService = cacheControlResponseHeaderService;
        this.authorizationServerIdValidator = authorizationServerIdValidator;
    }

    /**
     * Returns the OpenID Connect Discovery information about this authorization server (HTTP GET).
     * <p> The set of claims about the OpenID Provider's configuration. Depending on the supported specifications, other claims may also be returned.
     *
     * @param authorizationServerId the first path parameter if this URL has been called, containing the identifier of the authorization server whose discovery information to return
     * @return current data about this authorization server as JSON
     */
    @ApiResponses(value = {
        @ApiResponse(responseCode = "200", description = "Retrieved the discovery information.", content = {
                @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = OAuth2DiscoveryAndMetadataEndpointResponseData.class))
        }),
        @ApiResponse(responseCode = "404", description = "<div class=\"iam-error-code\"><table>\n<tr>\n<td>-</td>\n<td>No discovery endpoint available.</td>\n</tr>\n<tr>\n<td>AUTHORIZATION_SERVER_NOT_FOUND</td>\n<td>The authorization server ID does not exist.</td>\n</tr>\n</table>\n</div>\n"),
        @ApiResponse(responseCode = "500", description = "The discovery endpoint is not configured correctly."),
    })
    @GET
    @Operation(
            description = "Returns the OpenID Connect Discovery information about this authorization server.\n" +
                        "Refer to the <a href=\"https://openid.net/specs/openid-connect-discovery-1_0.html\" target=\"_blank\">OpenID Connect Discovery</a> specification\n" +
                        "for a more detailed description of the endpoint.\n" +
                        "<div class=\"iam-resource-return\">The set of claims about the OpenID Provider's configuration.\n" +
                        " Depending on the supported specifications, other claims may also be returned.</div>",
            tags = "OAuth 2.0/OIDC",
            summary = "Get discovery info")
    @Produces(MediaType.APPLICATION_JSON)
    @DisableCsrfFilter
    @RequiresWritableSession
    public Response discoveryEndpoint(@Context final ContainerRequestContext requestContext,
                                      @Parameter(description = "The authorization server ID.") @PathParam("authorizationServerId") final String authorizationServerId) {
        // Runs before the availability check, so the ID is checked even when discovery is switched
        // off and before any metadata is built.
        authorizationServerIdValidator.get().validateAuthorizationServer(authorizationServerId);
        // When discovery is unavailable the response is a 404 with an empty body. The discovery
        // service and the cache-control service are never called, so that 404 carries no cache
        // headers.
        if (!discoveryEndpointAvailability.get().isAvailable()) {
            LOG.info("No Discovery resource available because there is no OpenID Connect Grant configured.");
            return Response.status(Status.NOT_FOUND).build();
        }

        // Only the issuer validation failure is caught, and it becomes a bare 500 with no body and
        // no log entry. Any other exception leaves this method unchanged.
        try {
            final OIDCProviderMetadata data = discoveryService.get().provideDiscoveryMetadata();
            // The cache-control service receives the unbuilt 200 builder plus the request context
            // and returns a builder, so its headers must be applied before build() is called here.
            return cacheControlResponseHeaderService.get().setCacheControlHeader(defaultResponse(data), requestContext).build();
        } catch (final OAuth2MetadataIssuerValidationException e) {
            return Response.serverError().build();
        }
    }

    private static ResponseBuilder defaultResponse(final OIDCProviderMetadata data) {
        return Response.ok(data.toJSONObject().toJSONString());
    }
}
