/*
 * Starts registration of a new device token within an authentication flow, answering POST
 * /device-token/registration/start. The handler turns the optional serial and label into Optional
 * values and passes them, with the public JWK, to AuthDeviceTokenRegistration. It renders the
 * returned FlowResult through ValidationResultMapper rather than the plain flow mapper. The class
 * shares the /device-token root with DeviceTokenFlowResource, but the sub-paths differ, so the two
 * classes split the routes between them. According to the operation description, persisting the
 * token is left to later flow steps.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import com.taldezo.iam.authentication.application.service.devicetoken.AuthDeviceTokenRegistration;
import com.taldezo.iam.authentication.infrastructure.transfer.request.DeviceTokenRegistrationRequest;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.auth.api.infrastructure.generated.transfer.response.AuthenticationFlowResultDataResourceDocument;
import com.taldezo.iam.flow.infrastructure.mapper.ValidationResultMapper;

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
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Optional;

/**
 * Resource for device token registration.
 */
@Path("/device-token")
public class DeviceTokenRegistrationAuthFlowResource {

	/**
	 * Held as a provider and resolved on each call, like the registration service.
	 */
	private final Provider<ValidationResultMapper> validationResultMapper;
	/**
	 * Provider for the registration service; get() is called once per request.
	 */
	private final Provider<AuthDeviceTokenRegistration> registration;

	/**
	 * Both arguments are providers, so constructing the resource resolves neither service.
	 */
	@Inject
	public DeviceTokenRegistrationAuthFlowResource(Provider<ValidationResultMapper> validationResultMapper,
			Provider<AuthDeviceTokenRegistration> registration) {
		this.validationResultMapper = validationResultMapper;
		this.registration = registration;
	}

	/**
	 * The 400 case covers rejected JWK attributes such as a wrong key type or length; it reaches
	 * the client through the mapped FlowResult, since this method throws nothing itself.
	 */
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "Device token registration successfully started.",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(implementation =
											AuthenticationFlowResultDataResourceDocument.class)),
							@Content(mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(implementation =
											AuthenticationFlowResultDataResourceDocument.class)) }),
			@ApiResponse(responseCode = "400",
					description = "The supplied attributes could not be validated (wrong key type, wrong key length, or missing attribute).",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }) })
	// @formatter:off
	@Operation(
		tags = { "Device Tokens" },
		summary = "Start token registration",
		description =
			"Starts a device token registration during an authentication flow.\n" +
			"<p>\n" +
			"Register a new device token by providing a JSON Web Key (JWK) public key and" +
			" optionally a label and/or a serial ID of the device.\n" +
			"The device token is only persisted if a subsequent \"Apply Changes Step\"\n" +
			"with an \"Apply Device Token Registration\" handler is configured.\n" +
			"</p>\n" +
			"<p>\n" +
			"The public key is represented as specified in JWK (RFC7517). Currently elliptic curve signatures (keys of type \"EC\")" +
			" are supported.<br/>\n" +
			"The following attributes are expected in the public key attribute (according to the JWK specification):\n" +
			"<ul>\n" +
			"<li>\"crv\" - the elliptic curve. Supported values are:\n" +
			"<ul>\n" +
			"<li>\"P-256\": for ES256 signatures</li>\n" +
			"<li>\"P-256K\": for ES256K signatures</li>\n" +
			"<li>\"P-384\": for ES384 signatures</li>\n" +
			"<li>\"P-521\": for ES512 signatures</li>\n" +
			"</ul>\n" +
			"Please note: During registration all four values are always allowed, but for the other use cases of device tokens" +
			" (e.g. authentication)\n" +
			"it is possible to restrict (in the IAM configuration) which curves are allowed.</li>\n" +
			"<li>\"x\" - the x coordinate of the base point.</li>\n" +
			"<li>\"y\" - the y coordinate of the base point.</li>\n" +
			"<li>\"kty\" - the key type - must be \"EC\"</li>\n" +
			"<li>\"kid\" - a key identifier (optional)</li>\n" +
			"</ul>\n" +
			"</p>\n" +
			"<div class=\"iam-resource-return\">If the attribute <tt>nextAuthStep</tt> is present in the response, further steps are required.\n" +
			" If the attribute is missing, the registration has been successfully completed.</div>"
	)
	//@formatter:on
	@POST
	@Path("/registration/start")
	@Consumes({ "application/vnd.api+json",
		MediaType.APPLICATION_JSON })
	@Produces({ "application/vnd.api+json",
		MediaType.APPLICATION_JSON + ";qs=0.9" })
	public Response registerDeviceToken(
			@Parameter(description = "A request to start a registration for a new device token (public key, optionally label and serial).")
			@NotNull @Valid DeviceTokenRegistrationRequest request) {
		// Serial and label may be absent from the request, so null becomes Optional.empty(); the
		// public JWK is passed as is. Example: a request with only publicJwk set calls the service
		// with two empty Optionals and the key.
		final FlowResult flowResult = registration.get().registerDeviceToken(
				Optional.ofNullable(request.getSerial()),
				Optional.ofNullable(request.getLabel()),
				request.getPublicJwk());

		// The validation-oriented mapper renders both a started registration and a rejected key
		// from the same FlowResult; the status code is chosen there, not in this method.
		return validationResultMapper.get().toValidationResponse(flowResult);
	}
}
