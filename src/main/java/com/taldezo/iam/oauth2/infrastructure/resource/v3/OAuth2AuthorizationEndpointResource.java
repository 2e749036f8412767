/*
 * Handles a GET on a per-server authorization path by checking the authorization server ID taken
 * from the path, asking the authorization endpoint service for a redirect target for that server,
 * and answering with an HTTP 302 whose Location header carries that URI. Both collaborators are
 * held as providers and resolved only inside the request method, so validation always runs before
 * the service is consulted. If validation ends with an exception, no redirect is looked up or
 * built. The OpenAPI annotations on the method only describe the operation for generated
 * documentation and do not change what it returns.
 */
package com.taldezo.iam.oauth2.infrastructure.resource.v3;

import com.taldezo.iam.common.api.infrastructure.annotation.RequiresWritableSession;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.application.service.authorization.OAuth2AuthorizationEndpointService;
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
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.util.List;

/**
 * Resource for the OAuth 2.0 authorization endpoint.
 */
@Path("/{authorizationServerId}/authorize")
public class OAuth2AuthorizationEndpointResource {

   /**
    * The service is fetched through get() inside each request rather than held directly, so the
    * instance is obtained at request time under whatever scope the container gives it.
    */
   private final Provider<OAuth2AuthorizationEndpointService> authorizationEndpointService;
   private final Provider<AuthorizationServerIdValidator> authorizationServerIdValidator;

   /**
    * The constructor only stores the providers without calling them, so no collaborator is
    * resolved when the resource itself is created.
    */
   @Inject
   public OAuth2AuthorizationEndpointResource(
         Provider<OAuth2AuthorizationEndpointService> authorizationEndpointService,
         Provider<AuthorizationServerIdValidator> authorizationServerIdValidator) {
      this.authorizationEndpointService = authorizationEndpointService;
      this.authorizationServerIdValidator = authorizationServerIdValidator;
   }

   /**
    * Validates the authorization server and redirects to the configured UI.
    *
    * @param parameters the request data
    * @return the final redirection to the login UI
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
               + "The authorization endpoint that will redirect to the configured application UI.\n"
               + "<div class=\"iam-docu\">\n"
               + "<table>\n"
               + "<tr><th>Use-Case</th><th>Format</th><th>RFC Reference</th></tr>\n"
               + "<tr><td>OAuth 2.0 / OpenID Connect: Authorization Code Grant</td><td>Authorization Request</td>"
               + "<td>see <a href=\"https://www.rfc-editor.org/rfc/rfc6749#section-4.1.1\" target=\"_blank\">RFC 6749, "
               + "Chapter 4.1.1</a></td></tr>\n"
               + "</table>\n"
               + "</div>",
         extensions = {@Extension(properties = {
               @ExtensionProperty(name = "x-internal",
                     value = "true")})},
         tags = "OAuth 2.0/OIDC", summary = "Redirect to UI")
   @Produces(MediaType.TEXT_HTML)
   @RequiresWritableSession
   public Response authorizationEndpoint(
         @Parameter(description = "The authorization server ID.") @PathParam("authorizationServerId")
         String authorizationServerId,
         @Parameter(description = "Refer to the referenced RFCs in the use-case table above to see which query " +
               "parameters must be provided.") @QueryParam("parameters")
         List<String> parameters) {

      // This call runs first and its return value is ignored, so the method goes on only if it
      // returns normally. An unknown or malformed ID therefore never reaches the service lookup
      // below.
      authorizationServerIdValidator.get().validateAuthorizationServer(authorizationServerId);

      // The raw path string is wrapped in an AuthorizationServerId before the service call. The
      // returned URI is used unchanged as the Location header value.
      URI redirectUri = authorizationEndpointService.get()
            .authorizationEndpointRedirect(AuthorizationServerId.authorizationServerId(authorizationServerId));

      // FOUND is status 302, which makes the browser follow the Location header to the returned
      // URI. No body is built; only the content type of the empty response is set.
      return Response.status(Response.Status.FOUND)
            .header(HttpHeaders.LOCATION, redirectUri)
            .type(MediaType.TEXT_PLAIN)
            .build();
   }
}
