/*
 * Serves the check-session path of an authorization server. It checks the server ID from the path,
 * asks the check-session service whether OpenID Connect session management is enabled for that
 * server, and then answers either 404 with an empty body or 302 with a Location header holding the
 * service's check-session redirect. The validator and service are providers resolved per request.
 * The order matters: validation comes first, the enablement check second, and the redirect lookup
 * runs only when that check passes. The OpenAPI annotations only document the operation and do not
 * affect the response.
 */
package com.taldezo.iam.oauth2.infrastructure.resource.v3;

import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.application.service.authorization.OAuth2CheckSessionEndpointService;
import com.taldezo.iam.oauth2.infrastructure.validation.AuthorizationServerIdValidator;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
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
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/**
 * Resource for the OpenID Connect check-session endpoint.
 */
@Path("/{authorizationServerId}/check-session")
public class OAuth2CheckSessionEndpointResource {

   /**
    * get() is called twice on a successful request, once for the enablement check and once for the
    * redirect lookup. The two calls are therefore not guaranteed to reach the same service
    * instance.
    */
   private final Provider<OAuth2CheckSessionEndpointService> checkSessionEndpointService;
   private final Provider<AuthorizationServerIdValidator> authorizationServerIdValidator;

   /**
    * The constructor stores the providers without calling them, so no collaborator is resolved at
    * construction time.
    */
   @Inject
   public OAuth2CheckSessionEndpointResource(
         Provider<OAuth2CheckSessionEndpointService> checkSessionEndpointService,
         Provider<AuthorizationServerIdValidator> authorizationServerIdValidator) {
      this.checkSessionEndpointService = checkSessionEndpointService;
      this.authorizationServerIdValidator = authorizationServerIdValidator;
   }

   /**
    * Handle the check session endpoint.
    *
    * @param authorizationServerId the authorization server id
    * @return the response containing the location to the check session URI, or 404 if session management is not
    * enabled
    */
   @ApiResponses(value = {
         @ApiResponse(responseCode = "302",
               description = "The request was processed successfully and the response contains the destination url " +
                     "in the location header.",
               content = @Content(mediaType = MediaType.TEXT_HTML)),
         @ApiResponse(responseCode = "400",
               description = "An error has occurred and the response body may contain an error object.",
               content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                     @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "#/components/schemas/OAuth2ErrorResponse"))}),
         @ApiResponse(responseCode = "404",
               description = "<div class=\"iam-error-code\"><table>\n" +
                     "<tr>\n" +
                     "<td>AUTHORIZATION_SERVER_NOT_FOUND</td>\n" +
                     "<td>The authorization server ID does not exist.</td>\n" +
                     "</tr>\n" +
                     "</table>\n" +
                     "</div>\n",
               content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                     @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "#/components/schemas/OAuth2ErrorResponse"))})
   })
   @GET
   @Operation(
         description = ""
               + "The check-session endpoint that will redirect to the configured application UI.\n"
               + "<div class=\"iam-docu\">\n"
               + "<table>\n"
               + "<tr><th>Use-Case</th><th>Format</th><th>Specification Reference</th></tr>\n"
               + "<tr><td>OAuth 2.0 / OpenID Connect: OP iframe endpoint </td><td>OP iframe</td>"
               + "<td>see <a href=\"https://openid.net/specs/openid-connect-session-1_0.html#OPiframe\" " +
               "target=\"_blank\">OpenID Connect Session Management 1.0, Chapter 3.2</a></td></tr>\n"
               + "</table>\n"
               + "</div>",
         extensions = {@Extension(properties = {
               @ExtensionProperty(name = "x-internal",
                     value = "true")})},
         tags = "OAuth 2.0/OIDC",
         summary = "Check session")
   @Produces(MediaType.TEXT_HTML)
   public Response checkSessionEndpoint(
         @Parameter(description = "The authorization server ID.") @PathParam("authorizationServerId")
         String authorizationServerId) {

      // Its return value is not used, and the rest of the method runs only if this call returns
      // normally. The session-management check and the redirect lookup therefore never see an ID
      // that failed validation.
      authorizationServerIdValidator.get().validateAuthorizationServer(authorizationServerId);

      // For example, a valid server without session management gets a bare 404 here with no error
      // body, unlike the error documents described in the annotations above.
      if (!checkSessionEndpointService.get()
            .hasOpenIDConnectSessionManagement(AuthorizationServerId.authorizationServerId(authorizationServerId))) {
         return Response.status(Response.Status.NOT_FOUND).build();
      }

      // The ID string is wrapped again into an AuthorizationServerId for the redirect lookup. The
      // resulting URI goes straight into the Location header of a 302 with no body.
      return Response.status(Response.Status.FOUND)
            .header(HttpHeaders.LOCATION, checkSessionEndpointService.get()
                  .checkSessionRedirect(AuthorizationServerId.authorizationServerId(authorizationServerId)))
            .type(MediaType.TEXT_PLAIN)
            .build();
   }
}
