/*
 * Serves GET /jwks, publishing the key set used to sign JWTs. The JwksService arrives as an
 * Optional through a Provider. When it is present, its key set is serialised to JSON, wrapped in a
 * 200 response, and given a Cache-Control header by CacheControlResponseHeaderService based on the
 * request context. When it is absent, the endpoint answers 501. The JWKS_EXAMPLE constant only
 * feeds the OpenAPI documentation.
 */
package com.taldezo.iam.login.rest.infrastructure.resource.pub;

import com.taldezo.iam.common.api.infrastructure.annotation.DisableCsrfFilter;
import com.taldezo.iam.common.api.infrastructure.annotation.RequiresWritableSession;
import com.taldezo.iam.common.application.service.JwksService;
import com.taldezo.iam.common.domain.model.jwk.JsonWebKeySet;
import com.taldezo.iam.common.infrastructure.response.CacheControlResponseHeaderService;
import com.taldezo.iam.login.rest.infrastructure.transfer.documentation.JwksResponseData;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.Optional;

@Path("/")
public final class JwksResource {

	private static final String JWKS_EXAMPLE = """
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
	 * Wrapping the service in Optional makes an unconfigured JWKS a normal state, which getJwks
	 * turns into 501 rather than failing at injection time.
	 */
	private final Provider<Optional<JwksService>> jwksService;

	/**
	 * Receives both the response builder and the request context, so the header it sets can depend
	 * on the incoming request.
	 */
	private final Provider<CacheControlResponseHeaderService> cacheControlResponseHeaderService;

	@ApiResponses({ @ApiResponse(responseCode = "200", description = "The JWKS has been returned successfully.",
		content = @Content(mediaType = "application/json", schema = @Schema(
			implementation = JwksResponseData.class),
			examples = @ExampleObject(name = "A JWK Set", value = JWKS_EXAMPLE))),
		@ApiResponse(responseCode = "501", description = "JWKS is not configured.") })
	@GET
	@Operation(description = "Returns the JSON Web Key (JWK) Set document of IAM Loginapp.\n"
		+ "<div class=\"iam-resource-return\">A JWK Set containing all keys used by IAM Loginapp to sign JWTs.</div>",
		tags = { "Signing Keys" }, summary = "Get JWK Set")
	@Path("jwks")
	@Produces("application/json")
	@DisableCsrfFilter
	@RequiresWritableSession
	public Response getJwks(@Context ContainerRequestContext requestContext) {
		// Each map step runs only while the Optional is non-empty. Because Optional.map yields
		// empty when its function returns null, a null key set, JSON string or builder from any
		// step also ends in the 501 branch. The cache-control service must return the builder it
		// was given, or an equivalent one, because that return value is what gets built.
		return jwksService.get()
			.map(JwksService::jsonWebKeySet)
			.map(JsonWebKeySet::toJson)
			.map(Response::ok)
			.map(responseBuilder -> cacheControlResponseHeaderService.get()
				.setCacheControlHeader(responseBuilder, requestContext))
			.map(Response.ResponseBuilder::build)
			.orElseGet(JwksResource::logInfoAndReturnNotImplemented);
	}

	/**
	 * Injected with providers, so the Optional service and the cache-control service are resolved
	 * per request in getJwks rather than at construction.
	 */
	@Inject
	public JwksResource(Provider<Optional<JwksService>> jwksService,
		Provider<CacheControlResponseHeaderService> cacheControlResponseHeaderService) {
		this.jwksService = jwksService;
		this.cacheControlResponseHeaderService = cacheControlResponseHeaderService;
	}

	/**
	 * Reached only through orElseGet, so it is evaluated lazily and only when no JWKS response
	 * could be built.
	 */
	private static Response logInfoAndReturnNotImplemented() {
		// Answers 501 without logging anything.
		return Response.status(Response.Status.NOT_IMPLEMENTED).build();
	}

}
