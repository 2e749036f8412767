/*
 * Serves named protected resources to bearer-token holders over both GET and POST. Each handler
 * validates the authorization server ID and then delegates to retrieveResource. retrieveResource
 * checks that a resource configuration is available (404 if not), then validates access from the
 * injected servlet request and maps a failure through OAuth2ErrorResponse. On success it takes the
 * token's scopes, the valid user and the token's client ID, and asks the resource service for a
 * matching resource. It returns that resource's map as a 200, or the mapped failure. Unlike the
 * other collaborators, the HttpServletRequest is injected directly and kept in a field, so the
 * access check reads the current request from there.
 */
package com.taldezo.iam.oauth2.infrastructure.resource.rest;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.api.infrastructure.annotation.DisableCsrfFilter;
import com.taldezo.iam.common.api.infrastructure.annotation.RequiresWritableSession;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.application.service.OAuth2ResourceService;
import com.taldezo.iam.oauth2.domain.model.credential.OAuth2AccessInfo;
import com.taldezo.iam.oauth2.domain.model.resource.OAuth2ResourceResult;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2ValidationResult;
import com.taldezo.iam.oauth2.infrastructure.transfer.documentation.OAuth2ResourceEndpointResponseData;
import com.taldezo.iam.oauth2.infrastructure.validation.AuthorizationServerIdValidator;
import com.taldezo.iam.oauth2.infrastructure.validation.OAuth2ResourceAccess;
import com.taldezo.iam.oauth2.infrastructure.validation.availability.OAuth2ResourceAvailability;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.constraints.Size;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Set;

/**
 * This resource can be used to get OAuth 2.0 resources secured by the OAuth 2.0 authorization server. The access to the
 * resources is based on the access token that is provided as "Authorization: Bearer" header.
 */
@Path("/authorization-servers/{authorizationServerId}/resources/{resourceName}")
public class OAuth2ResourceEndpointResource {

    /**
     * Used only to record that no resource configuration was found for a requested name.
     */
    private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2ResourceEndpointResource.class);
    private final Provider<OAuth2ResourceAvailability> resourceAvailability;
    private final Provider<OAuth2ResourceAccess> accessValidator;
    private final Provider<OAuth2ResourceService> resourceService;
    /**
     * Held directly rather than through a Provider. Only the access validator reads it; the path
     * parameters never reach that validator.
     */
    private final HttpServletRequest request;
    private final Provider<AuthorizationServerIdValidator> authorizationServerIdValidator;

    /**
     * @param resourceAvailability           the helper that checks the valid availability of an OAuth 2.0 resource
     * @param accessValidator                the helper which validates the access to a secured resource
     * @param resourceService                the service that provides the resources that are matching the scope and the
     *                                       user of the validated access token
     * @param request                        the http servlet request from which the access is validated
     * @param authorizationServerIdValidator the helper that checks if the authorization server exists
     */
    @Inject
    public OAuth2ResourceEndpointResource(Provider<OAuth2ResourceAvailability> resourceAvailability,
            Provider<OAuth2ResourceAccess> accessValidator, Provider<OAuth2ResourceService> resourceService,
            HttpServletRequest request, Provider<AuthorizationServerIdValidator> authorizationServerIdValidator) {
        // Storing the providers here resolves nothing. Each one is resolved with get() inside
        // retrieveResource or the handlers.
        this.resourceAvailability = resourceAvailability;
        this.accessValidator = accessValidator;
        this.resourceService = resourceService;
        this.request = request;
        this.authorizationServerIdValidator = authorizationServerIdValidator;
    }

    /**
     * The endpoint that can be use to get an OAuth 2.0 resource.
     *
     * @param authorizationServerId the authorization server ID of the resource
     * @param resourceName the resource name
     * @return The response of the resource.
     */
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Retrieved the OAuth 2.0 resource.",
                    content = @Content(mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(implementation = OAuth2ResourceEndpointResponseData.class))),
            @ApiResponse(responseCode = "401", description = "The access token is missing or invalid.",
                    content = {@Content(mediaType = "application/vnd.api+json",
                            schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(ref = "#/components/schemas/OAuth2ErrorResponse"))}),
            @ApiResponse(responseCode = "404", description =
                    "<div class=\"iam-error-code\"><table>\n" + "<tr>\n" + "<td>-</td>\n"
                            + "<td>No resource endpoint with the specified name available.</td>\n" + "</tr>\n"
                            + "<tr>\n" + "<td>AUTHORIZATION_SERVER_NOT_FOUND</td>\n"
                            + "<td>The authorization server ID does not exist.</td>\n" + "</tr>\n" + "</table>\n"
                            + "</div>\n", content = {@Content(mediaType = "application/vnd.api+json",
                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                    @Content(mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(ref = "#/components/schemas/OAuth2ErrorResponse"))})})

    @GET
    @Operation(tags = "OAuth 2.0/OIDC", summary = "Get resource", description = "Retrieves the specified OAuth 2.0 resource. An access token in the bearer token format must be provided as authorization.\n"
            + "<div class=\"iam-resource-return\">The resource.</div>")
    @Produces(MediaType.APPLICATION_JSON)
    @DisableCsrfFilter
    @RequiresWritableSession
    public Response retrieveResourceUsingGet(@Parameter(description = "The authorization server ID.") @PathParam("authorizationServerId") String authorizationServerId,
            @Parameter(description = "The name to the resource.") @PathParam("resourceName") String resourceName) {
        // The GET variant carries no size constraint on resourceName. An empty or very long name
        // therefore reaches retrieveResource unchecked, apart from the log quoting.
        authorizationServerIdValidator.get().validateAuthorizationServer(authorizationServerId);
        return retrieveResource(resourceName);
    }

    /**
     * The endpoint that can be use to get an OAuth 2.0 resource.
     *
     * @param authorizationServerId the authorization server ID of the resource
     * @param resourceName the resource name
     * @return The response of the resource.
     */
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Retrieved the OAuth 2.0 resource.",
                    content = @Content(mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(implementation = OAuth2ResourceEndpointResponseData.class))),
            @ApiResponse(responseCode = "401", description = "The access token is missing or invalid.",
                    content = @Content(mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))),
            @ApiResponse(responseCode = "404", description =
                    "<div class=\"iam-error-code\"><table>\n" + "<tr>\n" + "<td>-</td>\n"
                            + "<td>No resource endpoint with the specified name available.</td>\n" + "</tr>\n"
                            + "<tr>\n" + "<td>AUTHORIZATION_SERVER_NOT_FOUND</td>\n"
                            + "<td>The authorization server ID does not exist.</td>\n" + "</tr>\n" + "</table>\n"
                            + "</div>\n", content = @Content(mediaType = MediaType.APPLICATION_JSON,
                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")))})
    @POST
    @Operation(tags = "OAuth 2.0/OIDC", summary = "Get resource", description = "Retrieves the specified OAuth 2.0 resource. An access token in the bearer token format must be provided as authorization.\n"
            + "<div class=\"iam-resource-return\">The resource.</div>")
    @Produces(MediaType.APPLICATION_JSON)
    @DisableCsrfFilter
    public Response retrieveResourceUsingPost(@Parameter(description = "The authorization server ID.") @PathParam("authorizationServerId") String authorizationServerId,
            @Parameter(description = "The name to the resource.") @PathParam("resourceName") @Size(min = 1, max = 10_000) String resourceName) {
        // The POST variant constrains resourceName to between 1 and 10_000 characters. Unlike GET,
        // it has no @RequiresWritableSession; after validation both share the same lookup path.
        authorizationServerIdValidator.get().validateAuthorizationServer(authorizationServerId);
        return retrieveResource(resourceName);
    }

    private Response retrieveResource(String resourceName) {
        // isAvailable() takes no argument, so resourceName is used here only for the log message.
        // Which configuration is checked is decided inside the availability helper. The name is
        // passed through logSafeQuote before being logged, because it comes straight from the
        // request path.
        if (!resourceAvailability.get().isAvailable()) {
            LOG.info("No OAuth 2.0 resource configuration for name " + LogUtil.logSafeQuote(resourceName) + " found");
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // Access is validated from the stored servlet request, which carries the bearer token. A
        // failed validation is turned into a response builder by OAuth2ErrorResponse.map, which
        // produces the documented 401 errors.
        Result<OAuth2AccessInfo, OAuth2ValidationResult> accessResult = accessValidator.get().validateAccess(request);
        if (accessResult.isFailure()) {
            return OAuth2ErrorResponse.map(accessResult.getFailure()).build();
        }

        // Calling get() is reached only after isFailure() returned false, so the access info is
        // present here.
        OAuth2AccessInfo accessInfo = accessResult.get();
        // Scopes are passed as a Set, so a scope repeated in the token counts once when matching.
        Set<OAuth2Scope> scopes = accessInfo.getAccessToken().getScopes().scopesAsSet();
        // The user, the scopes and the token's client ID are the three inputs the resource service
        // uses to pick the matching resource.
        PersistentUser user = accessInfo.getValidUser();
        Result<OAuth2ResourceResult, OAuth2ValidationResult> resources = resourceService.get()
                .getMatchingResource(scopes, user, accessInfo.getAccessToken().getClientId());

        // A lookup failure is mapped with the same OAuth2ErrorResponse helper as an access
        // failure.
        if (resources.isFailure()) {
            return OAuth2ErrorResponse.map(resources.getFailure()).build();
        }

        // The resource's map becomes the 200 entity and is serialized to JSON under the
        // application/json type declared on both handlers.
        return Response.ok(resources.get().getMap()).build();
    }
}
