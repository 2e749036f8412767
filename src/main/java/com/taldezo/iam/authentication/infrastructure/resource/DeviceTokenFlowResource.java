/*
 * Serves the two device token authentication calls: a POST that issues a challenge for a given
 * token ID and a POST that verifies a JWT signed over that challenge. Both delegate to
 * DeviceTokenAuthentication, fetched from its provider per request, and turn the resulting
 * FlowResult into an HTTP response through FlowResultMapper. A client calls retrieveChallenge
 * first and then checkJwt with a JWT whose challenge claim holds the returned value, as the
 * operation descriptions state. Only the challenge call inspects the result itself, to turn one
 * specific failure into a bare 404.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import com.taldezo.iam.authentication.application.service.devicetoken.DeviceTokenAuthentication;
import com.taldezo.iam.authentication.infrastructure.generated.transfer.response.DeviceTokenChallengeDataResourceDocument;
import com.taldezo.iam.authentication.infrastructure.transfer.request.DeviceTokenResponseCheckRequest;
import com.taldezo.iam.authentication.infrastructure.transfer.response.DeviceTokenChallengeData;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.GenericStepError;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.auth.api.infrastructure.generated.transfer.response.AuthenticationFlowResultDataResourceDocument;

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
import jakarta.validation.constraints.Size;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Optional;

/**
 * Resource for authentication with device tokens.
 */
@Path("/device-token")
public class DeviceTokenFlowResource {

	/**
	 * Shared mapper that converts flow results into responses, either with a typed data payload or
	 * without one.
	 */
	private final FlowResultMapper mapper;
	/**
	 * Resolved through the provider on each request rather than once at construction.
	 */
	private final Provider<DeviceTokenAuthentication> deviceTokenAuthentication;

	/**
	 * Constructor injection; both dependencies are final and assigned once.
	 */
	@Inject
	public DeviceTokenFlowResource(
			FlowResultMapper mapper,
			Provider<DeviceTokenAuthentication> deviceTokenAuthentication) {
		this.mapper = mapper;
		this.deviceTokenAuthentication = deviceTokenAuthentication;
	}

	/**
	 * The documented 404 is produced only by the NO_VALID_TOKEN branch below; as the description
	 * notes, whether that failure occurs for unauthenticated callers depends on the service and
	 * its configuration.
	 */
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "A challenge has been returned.", content = {
					@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation =
							DeviceTokenChallengeDataResourceDocument.class)),
					@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation =
							DeviceTokenChallengeDataResourceDocument.class)) }),
			@ApiResponse(responseCode = "404", description =
					"No device token with the specified ID found (only if the user is authenticated or fail on "
							+
							"challenge retrieval is enabled).", content = {
									@Content(mediaType = "application/vnd.api+json", schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
									@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }) })
	// @formatter:off
	@Operation(
		tags = { "Device Tokens" },
		summary = "Get challenge",
		description =
			"Get device token challenge.\n" +
			"<p>\n" +
			"Returns a challenge for the device token authentication step.\n" +
			"</p>\n" +
			"<p>\n" +
			"The challenge is a random alphanumeric string. It has to be included in a " +
			"JWT and signed by the device token key.\n" +
			"</p>\n" +
			"<p>\n" +
			"Note that, by default a challenge is <b>always</b> issued (status code 200)" +
			" for users who are not authenticated, regardless of whether the device ID is known. This is done to prevent\n" +
			"enumeration attacks. The retrieval for unauthenticated users can be configured to fail (status code 404) if " +
			"the device ID is unknown.\n" +
			"</p>\n" +
			"<div class=\"iam-resource-return\">A challenge string.</div>"
	)
	//@formatter:on
	@POST
	@Produces({ "application/vnd.api+json", MediaType.APPLICATION_JSON + ";qs=0.9" })
	@Path("/{deviceTokenId}/challenge/retrieve")
	public Response retrieveChallenge(
			@Parameter(description = "The ID of the client device token.")
			@PathParam("deviceTokenId") @Size(min = 1, max = 50) String deviceTokenId) {

		// The service decides between issuing a challenge and failing; a failed result has its
		// error examined below before any mapping happens.
		FlowResult result = deviceTokenAuthentication.get().getChallenge(deviceTokenId);
		if (result.isFailed()) {
			// special case: an unknown device token is reported using HTTP code 404
			Optional<StepError> error = result.error();
			// Identity comparison against the NO_VALID_TOKEN constant. A failed result with no
			// error, or with any other error, falls through to the generic mapping. Example: a
			// failure carrying NO_VALID_TOKEN yields a 404 with no body, while a failure carrying
			// any other error goes to mapper.toResponse.
			if (error.isPresent() && error.get() == GenericStepError.NO_VALID_TOKEN) {
				return Response.status(Response.Status.NOT_FOUND).build();
			}
			// All other failures keep the standard error shape that the mapper produces.
			return mapper.toResponse(result);
		}
		// On success the result's data is rendered as DeviceTokenChallengeData, the challenge
		// payload returned with status 200.
		return mapper.toResponseWithData(result, DeviceTokenChallengeData.class);
	}

	/**
	 * The 403 table lists the verification failures the service reports; this method passes every
	 * outcome through the mapper unchanged.
	 */
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "Authentication successful or further steps required.",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(implementation =
											AuthenticationFlowResultDataResourceDocument.class)),
							@Content(mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(implementation =
											AuthenticationFlowResultDataResourceDocument.class)) }),
			@ApiResponse(responseCode = "403", description = ""
					+ "<div class=\"iam-error-code\"><table>\n"
					+ "<tr>\n"
					+ "<td>DEVICE_TOKEN_VERIFICATION_FAILED</td>\n"
					+ "<td>\n"
					+ "Device token verification failed for one of the following reasons:\n"
					+ "\t\t\t<ul>\n "
					+ "\t\t\t\t<li>Signature on JWT is wrong</li>\n "
					+ "\t\t\t\t<li>Signed wrong challenge</li>\n "
					+ "\t\t\t\t<li>Challenge expired</li>\n "
					+ "\t\t\t\t<li>Device token expired</li>\n "
					+ "\t\t\t\t<li>Device token disabled</li>\n"
					+ "\t\t\t</ul>\n"
					+ "\t\t</td>\n"
					+ "\t</tr>\n"
					+ "</table>\n"
					+ "</div>\n"
					+ "<br>Possible next step: none.\n",
					content = {
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(
									ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(
									ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }) })
	// @formatter:off
	@Operation(
		tags = { "Device Tokens" },
		summary = "Verify JWT",
		description =
			"Verify device token JWT.\n" +
			"<p>\n" +
			"Verifies the submitted JWT. The JWT must contain at least the following claims:\n" +
			"<ul>\n" +
			"<li>\"challenge\": The challenge.</li>\n" +
			"</ul>\n" +
			"It must be signed by the device token key using the same algorithm as in the device " +
			"token creation process.\n" +
			"</p>\n" +
			"<div class=\"iam-resource-return\">Whether the check was successful.</div>"
	)
	//@formatter:on
	@POST
	@Path("/check")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({ "application/vnd.api+json", MediaType.APPLICATION_JSON + ";qs=0.9" })
	public Response checkJwt(
			@Parameter(description = "The JWT to be verified.")
			@NotNull @Valid DeviceTokenResponseCheckRequest request) {

		// Only the JWT string is taken from the request object; the signature, challenge and
		// expiry checks are all left to the service.
		var result = deviceTokenAuthentication.get().checkJwt(request.getJwt());
		// Unlike retrieveChallenge, no failure is special-cased and no data type is attached, so
		// success and every error go through the same mapping.
		return mapper.toResponse(result);
	}
}
