/*
 * Exposes the three POST endpoints of a FIDO credential registration step under
 * /fido/registration. One endpoint retrieves a registration challenge for a display name. One
 * submits the authenticator's attestation response for verification, and one reports a failure the
 * client hit. Each handler turns its request body into a domain input and passes it to a
 * FidoRegistration instance fetched from its Provider on that call. The FlowResultMapper then
 * turns the returned FlowResult into the HTTP response. Only challenge retrieval branches on the
 * result, sending validation failures to a separate mapper. The status codes in the annotations
 * are documentation and are not set by this class.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import com.taldezo.iam.authentication.infrastructure.generated.transfer.response.FidoRegistrationAuthenticationChallengeDataResourceDocument;
import com.taldezo.iam.authentication.infrastructure.transfer.response.FidoRegistrationAuthenticationChallengeData;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorUnverifiedAttestationResponse;
import com.taldezo.iam.factor.domain.model.fido.FidoClientFailure;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.GenericStepError;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.auth.api.infrastructure.generated.transfer.response.AuthenticationFlowResultDataResourceDocument;
import com.taldezo.iam.flow.infrastructure.mapper.ValidationResultMapper;
import com.taldezo.iam.flow.shared.application.service.fido.FidoRegistration;
import com.taldezo.iam.flow.shared.infrastructure.transfer.request.fido.FidoRegistrationAuthenticatorResponseRequest;
import com.taldezo.iam.flow.shared.infrastructure.transfer.request.fido.FidoRegistrationChallengeRequest;
import com.taldezo.iam.flow.shared.infrastructure.transfer.request.fido.FidoRegistrationClientFailureRequest;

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
import jakarta.ws.rs.core.Response;

import java.util.Collections;
import java.util.Set;

import lombok.NonNull;

@Path("/fido/registration")
public final class FidoRegistrationAuthenticationFlowResource {

	/**
	 * Resolved through get() inside each handler, not once in the constructor, so each request
	 * asks the injector for the FidoRegistration it should use; the lifetime of that instance is
	 * decided by the injector's scope.
	 */
	private final Provider<FidoRegistration> fidoRegistration;

	/**
	 * Shared by all three handlers to turn a FlowResult into a Response; only challenge retrieval
	 * uses the variant that also takes a payload class.
	 */
	private final FlowResultMapper mapper;

	private final Provider<ValidationResultMapper> stepErrorResultMapper;

	@Inject
	public FidoRegistrationAuthenticationFlowResource(@NonNull Provider<FidoRegistration> fidoRegistration,
	                                                  @NonNull FlowResultMapper mapper,
	                                                  Provider<ValidationResultMapper> stepErrorResultMapper) {
		this.fidoRegistration = fidoRegistration;
		this.mapper = mapper;
		this.stepErrorResultMapper = stepErrorResultMapper;
	}

	/**
	 * The 400 entry documents the VALIDATION_FAILED branch below; the 200 and 403 responses both
	 * come out of the generic mapper.
	 */
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "Challenge successfully generated. Possible next steps: <tt>FIDO_REGISTRATION_ATTESTATION_RESPONSE_REQUIRED</tt> (as documented <a href=\"#nextAuthStepCodes\">here</a>).",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(implementation = FidoRegistrationAuthenticationChallengeDataResourceDocument.class)),
							@Content(mediaType = "application/json",
									schema = @Schema(implementation = FidoRegistrationAuthenticationChallengeDataResourceDocument.class))
					}),
			@ApiResponse(responseCode = "400", description = "<div class=\"iam-error-code\"><table>\n" +
					"<tr>\n" +
					"<td>VALIDATION_FAILED</td>\n" +
					"<td>The supplied display name is invalid. See <a href=\"#validationFailures\">validation failures</a> for detail codes.</td>\n" +
					"</tr>\n" +
					"</table>\n" +
					"</div>\n" +
					"<br>Possible next steps: <tt>FIDO_REGISTRATION_CHALLENGE_RETRIEVAL_REQUIRED</tt> (as documented <a href=\"#nextAuthStepCodes\">here</a>).\n",
					content = { @Content(mediaType = "application/vnd.api+json",
							schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }),
			@ApiResponse(responseCode = "403",
					description = "The current authentication flow has been aborted.",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }) })
	@Operation(
			tags = "FIDO",
			summary = "Get FIDO challenge",
			description = """
					Retrieve FIDO challenge.
					<p>This challenge contains information that need to be passed to the FIDO authenticator
					in order to create and register a new credential.</p>
					<div class="iam-resource-return">Challenge to be passed to the FIDO authenticator</div>""")
	@POST
	@Path("/challenge/retrieve")
	@Consumes("application/json")
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9"})
	public Response createRegistrationChallenge(@Parameter(description = "Contains the display name of the registered FIDO credential.\n" +
					"<p>Note that rules specified for the Nickname Profile of the PRECIS FreeformClass (see " +
					"<a href=\"https://tools.ietf.org/html/rfc8266#section-2.3\">RFC8266 - Section 2.3</a>) will be enforced.\n" +
					"Certain characters may therefore be replaced (e.g., white-space will be trimmed) or the input may be deemed invalid.</p>")
									@Valid FidoRegistrationChallengeRequest request) {
		// The display name is forwarded exactly as received. Any rejection of it comes back as an
		// error inside the FlowResult, not as an exception.
		String displayName = request.getDisplayName();
		FlowResult result = fidoRegistration.get().retrieveRegistrationChallenge(displayName);

		// isPresent is checked before get, so a successful result with an empty error never throws
		// NoSuchElementException. For example, an error of VALIDATION_FAILED goes to the
		// validation mapper, which documents the detail codes. Any other error, or no error at
		// all, falls through to the generic data mapping on the next branch.
		if (result.error().isPresent() && result.error().get().equals(GenericStepError.VALIDATION_FAILED)) {
			return stepErrorResultMapper.get().toValidationResponse(result);
		}
		// Passing the challenge data class tells the mapper which payload type to render, so a
		// successful result carries the challenge the client hands to its authenticator.
		return mapper.toResponseWithData(result, FidoRegistrationAuthenticationChallengeData.class);
	}

	/**
	 * The 403 codes listed here are produced by the verification in FidoRegistration.verify; this
	 * handler only forwards the result it returns.
	 */
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "Registration is successfully completed. Authentication successful or further steps required.",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
							@Content(mediaType = "application/json",
									schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class))
					}),
			@ApiResponse(responseCode = "400", description = "The request was invalid.",
					content = { @Content(mediaType = "application/vnd.api+json",
							schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }),
			@ApiResponse(responseCode = "401", description = "Invalid or missing authentication.",
					content = { @Content(mediaType = "application/vnd.api+json",
							schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }),
			@ApiResponse(responseCode = "403", description = "<div class=\"iam-error-code\"><table>\n" +
					"<tr>\n" +
					"<td>FIDO_REGISTRATION_ATTESTATION_INVALID</td>\n" +
					"<td>The attestation object supplied by the FIDO authenticator could not be successfully verified.\n" +
					"This can happen if the issuer CA is not present in the keystore or if the authenticator does not provide an assertion object.</td>\n" +
					"</tr>\n" +
					"<tr>\n" +
					"<td>FIDO_REGISTRATION_FAILED</td>\n" +
					"<td>The response of the FIDO authenticator to the previously obtained challenge could not be successfully verified.</td>\n" +
					"</tr>\n" +
					"<tr>\n" +
					"<td>FIDO_REGISTRATION_TIMEOUT</td>\n" +
					"<td>The response of the FIDO authenticator has timed out.</td>\n" +
					"</tr>\n" +
					"</table>\n" +
					"</div>\n" +
					"<br>As a result, the registration failed and the flow has been terminated. No retries are possible.\n",
					content = { @Content(mediaType = "application/vnd.api+json",
							schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }) })
	@Operation(
			tags = "FIDO",
			summary = "Verify Authenticator response",
			description = """
					Verify FIDO authenticator's response.
					<p>The FIDO authenticator's response to the previously obtained challenge (<tt>POST /fido/registration/challenge/retrieve</tt>)
					contains information about the newly created FIDO credential as well as metadata that will be verified by IAM.</p>
					<div class="iam-resource-return">Status of registration</div>""")
	@POST
	@Path("/attestation-response/check")
	@Consumes("application/json")
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9"})
	public Response verify(@Parameter(description = "Contains the FIDO authenticator's response to the previously obtained challenge")
	                                   @NotNull @Valid FidoRegistrationAuthenticatorResponseRequest request) {
		// Transports are read once so that a null list can be swapped for an empty set when the
		// domain object is built. The getter chain assumes the nested credential and response
		// objects are present.
		Set<String> transports = request.getPublicKeyCredential().getResponse().getTransports();
		// Bundles the credential id, clientDataJSON and attestation object into an unverified
		// attestation, so checking them is left entirely to verify. If the request carries no
		// transports, an empty set is passed instead of null.
		FlowResult result = fidoRegistration.get().verify(
				FidoAuthenticatorUnverifiedAttestationResponse.builder()
						.publicKeyCredentialId(request.getPublicKeyCredential().getId())
						.clientDataJson(request.getPublicKeyCredential().getResponse().getClientDataJSON())
						.attestationObject(request.getPublicKeyCredential().getResponse().getAttestationObject())
						.transports(transports != null ? transports : Collections.emptySet())
						.build());

		// No payload class is given, so the generic flow result is rendered. That result is either
		// the next step or one of the documented registration errors.
		return mapper.toResponse(result);
	}

	/**
	 * A 200 is only documented when failure gotos are configured on the step. Otherwise each
	 * reported reason ends in the matching 403 error code.
	 */
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "Authentication successful or further steps required. This is only possible if \"On Failure Gotos\" are configured on the step.",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
							@Content(mediaType = "application/json",
									schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class))
					}),
			@ApiResponse(responseCode = "400", description = "The request was invalid.",
					content = { @Content(mediaType = "application/vnd.api+json",
							schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }),
			@ApiResponse(responseCode = "403", description = "<div class=\"iam-error-code\"><table>\n" +
					"<tr>\n" +
					"\t<td>FIDO_REGISTRATION_ABORTED</td>\n" +
					"\t<td>The FIDO credential registration has been aborted in the client. Returned if the <tt>reason</tt> in the request is \"ABORTED\".</td>\n" +
					"</tr>\n" +
					"<tr>\n" +
					"\t<td>FIDO_REGISTRATION_NOT_ALLOWED</td>\n" +
					"\t<td>FIDO credential registration was not allowed in the client. Returned if the <tt>reason</tt> in the request is \"NOT_ALLOWED\".</td>\n" +
					"</tr>\n" +
					"<tr>\n" +
					"\t<td>FIDO_REGISTRATION_NOT_SUPPORTED</td>\n" +
					"\t<td>The browser/client could not find a FIDO credential that fulfills the registration requirements. Returned if the <tt>reason</tt> in the request is \"NOT_SUPPORTED\".</td>\n" +
					"</tr>\n" +
					"<tr>\n" +
					"\t<td>FIDO_WEB_AUTHN_NOT_AVAILABLE</td>\n" +
					"\t<td>The browser/client does not support WebAuthn/FIDO. Returned if the <tt>reason</tt> in the request is \"NO_WEB_AUTHN\".</td>\n" +
					"</tr>\n" +
					"<tr>\n" +
					"\t<td>FIDO_REGISTRATION_FAILED</td>\n" +
					"\t<td>Returned if any other error occurred in the client. Returned if the <tt>reason</tt> in the request is \"UNKNOWN\".</td>\n" +
					"</tr>\n" +
					"</table>\n" +
					"</div>\n",
					content = { @Content(mediaType = "application/vnd.api+json",
							schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }) })
	@Operation(
			tags = "FIDO",
			summary = "Report FIDO failure",
			description = """
					Report a FIDO client failure during registration\s.<p>Allows the client to report a FIDO failure, resulting in a step failure.</p>
					<div class="iam-resource-return">The status of the flow. If the attribute <tt>nextAuthStep</tt> is present in the response,
					 further steps are required to successfully authenticate. If the attribute is missing, the user is
					 successfully authenticated.</div>""")
	@POST
	@Path("/failure/report")
	@Consumes("application/json")
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9"})
	public Response handleClientFailure(@Parameter(description = "Contains information (reason and message) describing the failure.")
	                                            @Valid @NotNull FidoRegistrationClientFailureRequest request) {
		// The request's reason is converted by constant name. For example, a reason of ABORTED
		// becomes FidoClientFailureReason.valueOf("ABORTED"). A request constant with no
		// same-named domain constant makes valueOf throw IllegalArgumentException. The message is
		// passed through unchanged.
		FidoClientFailure failure = new FidoClientFailure(
				FidoClientFailure.FidoClientFailureReason.valueOf(request.getReason().name()),
				request.getMessage());
		// The failure report goes straight to the flow and its result is mapped with the same
		// generic mapping as the attestation check.
		return mapper.toResponse(fidoRegistration.get().reportClientFailure(failure));
	}
}
