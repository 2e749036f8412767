/*
 * Serves two endpoints under /oauth2/authorization-servers/{authorizationServerId}/authorize. The
 * POST takes the client's original authorization query string in a JSON body, checks the
 * authorization server ID, and passes the query string to OAuth2AuthorizationService. It then maps
 * the resulting FlowResult into the response. The GET handles prompt=none requests and proceeds
 * only when the servlet request arrived as an internal FORWARD; any other dispatch is logged and
 * answered with 404. A forwarded call hands the request URI to the prompt-none service and replies
 * with a 302 to the location it returns, or 500 when it returns none. Every collaborator,
 * including the current ServletRequest, is a Provider resolved inside the method that uses it.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import com.taldezo.iam.authentication.application.service.oauth2.OAuth2AuthorizationService;
import com.taldezo.iam.authentication.application.service.oauth2.OpenIdConnectPromptNoneAuthorizationService;
import com.taldezo.iam.authentication.infrastructure.transfer.request.OAuth2AuthorizationRequest;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.common.api.infrastructure.annotation.DisableCsrfFilter;
import com.taldezo.iam.common.api.infrastructure.annotation.DisableResponseDelay;
import com.taldezo.iam.common.api.infrastructure.annotation.RequiresWritableSession;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.auth.api.infrastructure.generated.transfer.response.AuthenticationFlowResultDataResourceDocument;
import com.taldezo.iam.oauth2.infrastructure.validation.AuthorizationServerIdValidator;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.DispatcherType;
import jakarta.servlet.ServletRequest;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

/**
 * Handles access to target application from OAuth 2.0/OpenID Connect client.
 */
@Path("/oauth2/authorization-servers/{authorizationServerId}/authorize")
public final class ApplicationAccessByOAuth2AuthorizationResource {

    /**
     * Shared by all instances; used only to record rejected direct calls to the prompt-none
     * endpoint.
     */
    private static final ELogger LOG = ELoggerFactory.getLogger(ApplicationAccessByOAuth2AuthorizationResource.class);

    /**
     * Used only by the POST method, after the authorization server ID has passed validation.
     */
    private final Provider<OAuth2AuthorizationService> oAuth2AuthorizationService;
    private final Provider<FlowResultMapper> mapper;
    /**
     * Used only by the GET method. It yields an optional redirect location that decides between a
     * 302 and a 500 response.
     */
    private final Provider<OpenIdConnectPromptNoneAuthorizationService> promptNoneService;
    /**
     * Supplies the request URI that the prompt-none service receives, so the authorization
     * parameters travel in that URI rather than in a body.
     */
    private final Provider<ExternalUriInfo> uriInfo;
    /**
     * Resolved on each GET so the dispatcher type is read from the request being served at that
     * moment.
     */
    private final Provider<ServletRequest> servletRequest;
    /**
     * Used only by the POST method. Its check must run before the authorization service is called.
     */
    private final Provider<AuthorizationServerIdValidator> authorizationServerIdValidator;

    /**
     * @param mapper                                the mapper to handle the output object
     * @param oAuth2AuthorizationService            the service to handle OAuth 2.0/OpenID Connect access requests
     * @param promptNoneService                     the service to handle <tt>prompt=none</tt> requests
     * @param uriInfo                               the external URI info
     * @param servletRequest                        the servlet request where the endpoint is called
     * @param authorizationServerIdValidator        the authorization server validator
     */
    @Inject
    public ApplicationAccessByOAuth2AuthorizationResource(Provider<FlowResultMapper> mapper,
                                                          Provider<OAuth2AuthorizationService> oAuth2AuthorizationService,
                                                          Provider<OpenIdConnectPromptNoneAuthorizationService> promptNoneService,
                                                          Provider<ExternalUriInfo> uriInfo,
                                                          Provider<ServletRequest> servletRequest,
                                                          Provider<AuthorizationServerIdValidator> authorizationServerIdValidator) {
        // Only stores the six providers; none is resolved here, so construction has no dependency
        // on request state such as the servlet request.
        this.mapper = mapper;
        this.oAuth2AuthorizationService = oAuth2AuthorizationService;
        this.promptNoneService = promptNoneService;
        this.uriInfo = uriInfo;
        this.servletRequest = servletRequest;
        this.authorizationServerIdValidator = authorizationServerIdValidator;
    }

    /**
     * Documentation only. The 403 entry lists two distinct error codes. It also notes that an
     * invalid request may carry a clientRedirectUri that the browser should follow back to the
     * client. None of this text affects what the method returns.
     */
    @ApiResponses({
            @ApiResponse(responseCode = "200",
                         description = "Authorization is complete. The response contains the <tt>X-Forward-URL</tt> header " +
                                       "with the URI pointing\nback to the OAuth 2.0/OpenID Connect client with the authorization response.\n",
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
                                       "<td>A flow is already in progress. To start a new flow, " +
                                       "the running flow must first be terminated.</td>\n" +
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
                         description = "Access to this target application cannot be granted.<br>\n" +
                                       "<div class=\"iam-error-code\"><table>\n" +
                                       "\t<tr>\n" +
                                       "\t\t<td>OAUTH2_AUTHORIZATION_SERVER_INVALID_AUTHORIZATION_REQUEST</td>\n" +
                                       "\t\t<td>The OAuth 2.0/OpenID Connect authorization request could not be validated.<br>\n" +
                                       "\t\tIn some cases, the response contains an additional attribute <tt>clientRedirectUri</tt>.\n" +
                                       "\t\tIf present, the browser should be redirected to this URI pointing back to the OAuth 2.0/OpenID Connect client,\n" +
                                       "\t\twhich also contains some information about the error.</td>\n" +
                                       "\t</tr>\n" +
                                       "\t<tr>\n" +
                                       "\t\t<td>OAUTH2_AUTHORIZATION_SERVER_REAUTHENTICATION_REQUIRED</td>\n" +
                                       "\t\t<td>The OpenID Connect authentication request requires the user to be re-authenticated. The current user\n" +
                                       "\t\tsession has to be deauthenticated (using <span class=\"httpMethod small DELETE\">DELETE</span><tt>\n" +
                                       "\t\t/public/authentication/</tt>) first, before calling this endpoint with this OpenID Connect authentication\n" +
                                       "\t\trequest.</td>\n" +
                                       "\t</tr>\n" +
                                       "</table>\n" +
                                       "</div>\n" + "<br>" +
                                       "Possible next step: none.\n",
                         content = {
                                 @Content(mediaType = "application/vnd.api+json",
                                          schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                                 @Content(mediaType = "application/json",
                                          schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                         }),
            @ApiResponse(responseCode = "404",
                         description = "<div class=\"iam-error-code\"><table>\n" +
                                       "<tr>\n" +
                                       "<td>AUTHORIZATION_SERVER_NOT_FOUND</td>\n" +
                                       "<td>The authorization server ID does not exist.</td>\n" +
                                       "</tr>\n" +
                                       "</table>\n" +
                                       "</div>\n",
                         content = {
                                 @Content(mediaType = "application/vnd.api+json",
                                          schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                                 @Content(mediaType = "application/json",
                                          schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                         })
    })
    @Operation(
            description = "Initiates an OAuth 2.0 Authorization Code Grant/OpenID Connect Authorization Code Flow given " +
                          "the original query string.\n" +
                          "If successful, the corresponding authentication flow is started. If not, a redirect URI " +
                          "back to the client\nmay be returned with an error.\n" +
                          "<p>\n" +
                          "Retrieving information about ongoing flows can be done by calling\n" +
                          "<tt><span class=\"httpMethod small GET\">GET</span>/public/flow/</tt>.\n" +
                          "</p>\n" +
                          "<div class=\"iam-resource-return\">A success response without next step if the request was validated and the user is authorized to access the\n" +
                          " OAuth 2.0/OpenID Connect client or an error response if further steps are required." + "<br>\n" +
                          " For OpenID Connect authentication requests containing UI locales, the locales are matched against the configured\n" +
                          " locales. The first matching and therefore valid locale will be reflected in the attribute <tt>uiLocale</tt>\n" +
                          " in the response. The attribute <tt>uiLocale</tt> is missing if either no UI locales were requested or none of\n" +
                          " the requested locales are valid, hence the UI should keep its current locale.</div>",
            tags = "OAuth 2.0/OIDC",
            summary = "Initiate OAuth flow"
    )
    @POST
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Consumes("application/json")
    @DisableResponseDelay
    public Response access(@Parameter(description = "The authorization server ID.")
                           @PathParam("authorizationServerId")
                                   String authorizationServerId,
                           @Parameter(description = "Contains the query string containing all authorization parameters")
                           @NotNull
                           @Valid
                                   OAuth2AuthorizationRequest request) {
        // Runs first so that an unusable server ID stops the request before any flow is started.
        // Its result, if any, is not used, so a rejection has to surface as an exception from this
        // call. The @NotNull on the body means request is never null by the time this line runs.
        authorizationServerIdValidator.get().validateAuthorizationServer(authorizationServerId);
        // Only the raw query string is passed on; the authorization server ID from the path is not
        // handed to the service. Parsing and checking the individual OAuth 2.0/OpenID Connect
        // parameters happens inside the service.
        FlowResult result = oAuth2AuthorizationService.get().access(request.getQueryString());
        // Resolved after the service returns; the mapper turns both completed and incomplete flows
        // into their HTTP responses.
        return mapper.get().toResponse(result);
    }

    @GET
    @DisableResponseDelay
    @DisableCsrfFilter
    @RequiresWritableSession
    public Response accessWithPromptNone(@PathParam("authorizationServerId")
                                                 String authorizationServerId) {
        // only reachable through an internal forward, never by a direct client call
        if (servletRequest.get().getDispatcherType() != DispatcherType.FORWARD) {
            // A client that calls the GET directly gets a REQUEST dispatch type. It is then logged
            // here and told the endpoint does not exist, so the endpoint cannot be told apart from
            // an unknown path.
            LOG.info("Authorization endpoint for 'prompt=none' cannot be called directly, returning 'not found'.");
            // Returns before any service is resolved, so direct calls never reach the prompt-none
            // logic.
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // When the Optional holds a location, the result is a 302 with that Location header and a
        // text/plain type. When it is empty, orElseGet supplies Response.serverError, giving a
        // 500. build is applied to whichever builder was chosen. For example, a forwarded call for
        // which the service yields a redirect URI back to the client becomes a 302 to that URI,
        // with no body content set here.
        return promptNoneService.get().accessWithPromptNone(uriInfo.get().getRequestUri())
                .map(location -> Response.status(Response.Status.FOUND).location(location).type("text/plain"))
                .orElseGet(Response::serverError)
                .build();
    }
}
