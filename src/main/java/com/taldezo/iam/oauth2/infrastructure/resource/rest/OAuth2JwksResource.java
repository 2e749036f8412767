/*
 * Serves the public JWK Set of an authorization server over HTTP GET. After the path ID is passed
 * to the validator, the JWKSetExtractor supplies the key set. An empty set is only logged and is
 * still returned with status 200. The set is serialized to a string, wrapped in a 200 builder and
 * passed through the cache-control service before the response is built. JWKS_EXAMPLE is used only
 * as the OpenAPI example for the 200 response and plays no part in the returned data.
 */
package com.taldezo.iam.oauth2.infrastructure.resource.rest;

import com.taldezo.iam.common.api.infrastructure.annotation.DisableCsrfFilter;
import com.taldezo.iam.common.api.infrastructure.annotation.RequiresWritableSession;
import com.taldezo.iam.common.infrastructure.response.CacheControlResponseHeaderService;
import com.taldezo.iam.common.infrastructure.service.JWKSetExtractor;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.infrastructure.transfer.documentation.OAuth2JwksResponseData;
import com.taldezo.iam.oauth2.infrastructure.validation.AuthorizationServerIdValidator;
import com.nimbusds.jose.jwk.JWKSet;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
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

/**
 * Resource to obtain the JWKS document providing the locally available public keys.
 */
@Path("/authorization-servers/{authorizationServerId}/jwks")
public class OAuth2JwksResource {

    /**
     * Written only when the extracted set has no keys, to record why an empty document is being
     * served.
     */
    private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2JwksResource.class);

    private static final String JWKS_EXAMPLE =
            """
            {
            	"keys" : [
            		{
            			"kty" : "EC",
            			"use" : "sig",
            			"crv" : "P-521",
            			"kid" : "489600a1536e946749ed99e59105018d84713a90",
            			"x" : "AQvgoB_NfBuBOWZE_3ONQUxLRiE02uekRxLgQTfTXZuEvYAOGUWZX2OHAyR-n9jM0gKEyQjArl7OhZEB8aNMmpqo",
            			"y" : "Aftx9XvorV7I7tvfP1doqjzJLnFacSPGYDwNXA1icvGhtObjA1zsUHOQfzP5zeIzC9hSKgqcpdjmrEWipFiN9JTA",
            			"alg":"ES512"
            		},
            		{
            			"kty" : "RSA",
            			"e" : "AQAB",
            			"use" : "sig",
            			"kid" : "729649aacb86a3af49f7bcfeeb2b018d83c410e4",
            			"alg" : "RS256",
            			"n" : "6NWRqi5AuwbjN8-PdkXHmH9Irtr8xlYZmAQtvXVPOX4Q6I_wQA05v2Zwpu8glm_cqHMRPUDywjDMFxCszoeFf9kViQ-bXt-xi-pZyfAo5Nu0KPtu1zaz1vF4aSqXybUV-6xq2L5P2uL_RSScUaJ-cqj09wHya6SXHEtl9WUqqYqcoP2as351PeguktunXxmqjVxfYuXzk6w5KuKunNfT1pgk9Z8hCgmaArHVc9Ane6xlMr4Nkz7hrJoBaoxi7MXBdGitpeBzNQhx5JR1ISN9CIbcsNaY5mJS4j7T6QbUXkNDKQz7cfKQQ5JHYl0gHTxDNvBVXNAXokCZlz_wutHdXw"
            		}
            	]
            }
            """;

    /**
     * Like the other two fields, this is resolved with get() on each request, so the key set is
     * extracted anew per call instead of being captured at construction.
     */
    private final Provider<JWKSetExtractor> jwksSetExtractor;

    private final Provider<CacheControlResponseHeaderService> cacheControlResponseHeaderService;

    private final Provider<AuthorizationServerIdValidator> authorizationServerIdValidator;

    /**
     * Constructs the JWKS resource.
     *
     * @param jwksSetExtractor                       provider holding the extractor to convert the available keys to
     *                                               the public keys in a {@link JWKSet}
     * @param cacheControlResponseHeaderService      provides the cache control header service
     * @param authorizationServerIdValidator         validates the authorization server ID
     */
    @Inject
    public OAuth2JwksResource(final Provider<JWKSetExtractor> jwksSetExtractor,
                              final Provider<CacheControlResponseHeaderService> cacheControlResponseHeaderService,
                              final Provider<AuthorizationServerIdValidator> authorizationServerIdValidator) {

        // Only stores the providers; no key extraction happens until a request arrives.
        this.jwksSetExtractor = jwksSetExtractor;
        this.cacheControlResponseHeaderService = cacheControlResponseHeaderService;
        this.authorizationServerIdValidator = authorizationServerIdValidator;
    }

    /**
     * Returns the JWK Set document of the authorization server (HTTP GET).
     * <br>The available keys as JWK.
     *
     * @param authorizationServerId the first path parameter if this URL has been called, containing the identifier of the authorization server whose JWK to return
     *
     * @return current data about this authorization server as JSON
     */
    @ApiResponses(value = {
        @ApiResponse(responseCode = "200", description = "Retrieved the JWK Set document.",
            content = {
                @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = OAuth2JwksResponseData.class),
                    examples = {
                             @ExampleObject(name = "A JWK Set", value = JWKS_EXAMPLE)
                    })
            }),
        @ApiResponse(responseCode = "404", content = {
                @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "#/components/schemas/OAuth2ErrorResponse"))
            }, description = "<div class=\"iam-error-code\"><table>\n<tr>\n<td>AUTHORIZATION_SERVER_NOT_FOUND</td>\n<td>The authorization server ID does not exist.</td>\n</tr>\n</table>\n</div>\n")
    })
    @GET
    @Operation(description = "Returns the JSON Web Key (JWK) Set document of the authorization server.\n" +
                             "<div class=\"iam-resource-return\">A JWK Set document containing the signing key(s) the RP can use to validate signatures (e.g. ID Token or\n" +
                             " JWT Access Token signatures) from the OP.</div>",
               tags = "Signing Keys",
               summary = "Get JWK Set")
    @Produces(MediaType.APPLICATION_JSON)
    @DisableCsrfFilter
    @RequiresWritableSession
    public Response jwks(@Context final ContainerRequestContext requestContext,
                                      @Parameter(description = "The authorization server ID.") @PathParam("authorizationServerId") final String authorizationServerId) {
        // Runs before key extraction, so the extractor is not reached until the ID check has
        // completed.
        authorizationServerIdValidator.get().validateAuthorizationServer(authorizationServerId);
        // The extractor takes no server ID, so the ID from the path influences only the validation
        // call above.
        final JWKSet jwkSet = jwksSetExtractor.get().getJwkSet();

        // An empty key list is not an error. The code logs it and still returns 200 with a set
        // containing no keys, which clients receive as a keys array with no entries.
        if (jwkSet.getKeys().isEmpty()) {
            LOG.info("Returning empty JWKS response, because 'OpenID Connect ID Token Private Key Signature' is not configured"
                    + " or 'JWT Access Token Format' is not configured or does not use a private key signature.");
        }

        // The same cache-control step as the discovery endpoint. The service gets the unbuilt 200
        // builder and the request context, and must return the builder before build() runs.
        return cacheControlResponseHeaderService.get().setCacheControlHeader(defaultResponse(jwkSet), requestContext).build();
    }

    private static ResponseBuilder defaultResponse(final JWKSet jwkSet) {
        return Response.ok(jwkSet.toString());
    }

}
