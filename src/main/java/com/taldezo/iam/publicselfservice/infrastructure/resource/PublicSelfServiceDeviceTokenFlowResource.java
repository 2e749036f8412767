/*
 * Serves the device token verification step of public self-service under /device-token. A client
 * first fetches a challenge for a device token id, then signs it into a JWT with the device token
 * key and posts that JWT for checking. Both handlers resolve DeviceTokenVerification through its
 * Provider on each call and hand the resulting FlowResult to FlowResultMapper. Only the challenge
 * handler asks the mapper to render result data, typed as
 * PublicSelfServiceDeviceTokenChallengeData. The resource keeps no state of its own between the
 * two calls.
 */
package com.taldezo.iam.publicselfservice.infrastructure.resource;

import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.publicselfservice.api.infrastructure.generated.transfer.response.PublicSelfServiceFlowResultDataResourceDocument;
import com.taldezo.iam.publicselfservice.application.service.DeviceTokenVerification;
import com.taldezo.iam.publicselfservice.infrastructure.generated.transfer.PublicSelfServiceDeviceTokenChallengeDataResourceDocument;
import com.taldezo.iam.publicselfservice.infrastructure.transfer.PublicSelfServiceDeviceTokenChallengeData;
import com.taldezo.iam.publicselfservice.infrastructure.transfer.request.DeviceTokenResponseCheckRequest;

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

/**
 * Both endpoints are POST, including challenge retrieval.
 */
@Path("/device-token")
public class PublicSelfServiceDeviceTokenFlowResource {

	private final FlowResultMapper mapper;
	/**
	 * Resolved with get() in each handler rather than captured at construction, so each request
	 * uses the instance the injector supplies at that time.
	 */
	private final Provider<DeviceTokenVerification> deviceTokenVerification;

	@Inject
	public PublicSelfServiceDeviceTokenFlowResource(FlowResultMapper mapper, Provider<DeviceTokenVerification> deviceTokenVerification) {
		this.mapper = mapper;
		this.deviceTokenVerification = deviceTokenVerification;
	}

	/**
	 * Returns a challenge for the given device token id. Bean Validation checks only the id's
	 * length, 1 to 50 characters, so an empty or 51-character id is rejected before delegation.
	 * Whether a token with that id exists is not checked in this method.
	 */
	@ApiResponse(
			responseCode = "200", description = "A challenge has been returned.",
			content = {
				@Content(
						mediaType = "application/vnd.api+json",
						schema = @Schema(implementation = PublicSelfServiceDeviceTokenChallengeDataResourceDocument.class)
				),
				@Content(
						mediaType = MediaType.APPLICATION_JSON,
						schema = @Schema(implementation = PublicSelfServiceDeviceTokenChallengeDataResourceDocument.class)
				)}
	)
	@Operation(
			tags = "Device Tokens",
			summary = "Get challenge",
			description = """
			Get device token challenge.
			<p>
			Returns a challenge for the device token verification step. The challenge is always returned, even if there is
			no device token for the provided ID, in order to prevent user enumeration.
			</p>
			<p>
			The challenge is a random alphanumeric string. It has to be included in a JWT and signed by the device token key.
			</p>
			<div class="iam-resource-return">A challenge string.</div>"""
	)
	@POST @Path("/{deviceTokenId}/challenge/retrieve")
	@Produces({ "application/vnd.api+json",  "application/json;qs=0.9" })
	public Response retrieveChallenge(@Parameter(description = "The ID of the client device token.")
												@PathParam("deviceTokenId") @Size(min = 1, max = 50) String deviceTokenId) {
		FlowResult flowResult = deviceTokenVerification.get().getChallenge(deviceTokenId);
		// toResponseWithData, unlike the plain toResponse used by checkJwt, tells the mapper which
		// transfer type the result data is rendered as, so the challenge reaches the client in the
		// response body.
		return mapper.toResponseWithData(flowResult, PublicSelfServiceDeviceTokenChallengeData.class);
	}

	@ApiResponses({@ApiResponse(
			responseCode = "200", description = "Device Token successfully verified.",
			content = {
					@Content(schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class), mediaType = "application/vnd.api+json"),
					@Content(schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class), mediaType = MediaType.APPLICATION_JSON)}
	),
	@ApiResponse(responseCode = "403",
			description = 	"<div class=\"iam-error-code\"><table>\n" +
									"<tr>\n" +
									"<td>DEVICE_TOKEN_VERIFICATION_FAILED</td>\n"+
									"<td>\n" +
										"Device token verification failed for one of the following reasons:\n" +
										"\t\t\t<ul>\n " +
											"\t\t\t\t<li>Signature on JWT is wrong</li>\n " +
											"\t\t\t\t<li>Signed wrong challenge</li>\n " +
											"\t\t\t\t<li>Challenge expired</li>\n " +
											"\t\t\t\t<li>Device token expired</li>\n " +
										"\t\t\t\t<li>Device token disabled</li>\n" +
										"\t\t\t</ul>\n" +
										"\t\t</td>\n" +
									"\t</tr>\n" +
							"</table>\n" +
							"</div>\n" +
							"<br>Possible next step: none.\n",
			content = {
					@Content(schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"),  mediaType = "application/vnd.api+json"),
					@Content(schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"), mediaType = MediaType.APPLICATION_JSON)})
	})
	@Operation(
			tags = "Device Tokens",
			summary = "Verify JWT",
			description = """
			Verify device token JWT.
			<p>
			Verifies the submitted JWT. The JWT must contain at least the following claims:
			<ul>
			<li>"challenge": The challenge.</li>
			</ul>
			It must be signed by the device token key using the same algorithm as in the device token creation process.
			</p>
			<div class="iam-resource-return">Whether the check was successful.</div>"""
	)
	@POST
	@Path("/check")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({ "application/vnd.api+json",  "application/json;qs=0.9" })
	public Response checkJwt(@Parameter(description = "The JWT to be verified.")
								@NotNull @Valid DeviceTokenResponseCheckRequest request) {
		// Only the raw JWT string is passed on; no device token id accompanies it, so the check
		// works from the JWT's contents and whatever the verification service holds.
		FlowResult flowResult = deviceTokenVerification.get().checkJwt(request.getJwt());
		// Plain toResponse is used because a successful check returns no data of its own, only the
		// flow result.
		return mapper.toResponse(flowResult);
	}
}
