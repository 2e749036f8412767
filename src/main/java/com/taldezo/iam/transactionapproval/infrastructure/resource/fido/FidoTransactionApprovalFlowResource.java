/*
 * Exposes the FIDO step of a transaction approval as two POST endpoints: one verifies the
 * authenticator's assertion in answer to a challenge handed out earlier in the flow, the other
 * lets the client report that the WebAuthn ceremony failed on its side. Each endpoint turns its
 * JSON request into a domain object: a FidoAuthenticatorUnverifiedAssertionResponse or a
 * FidoClientFailure. It passes that object to a FidoCheck obtained from an injected Provider while
 * the request is handled, then returns what FlowResultMapper builds from the result. The resource
 * holds no state between calls; the assertion is meaningful only after the step that issued the
 * challenge.
 */
package com.taldezo.iam.transactionapproval.infrastructure.resource.fido;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;

import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorUnverifiedAssertionResponse;
import com.taldezo.iam.factor.domain.model.fido.FidoClientFailure;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.shared.application.service.fido.FidoCheck;
import com.taldezo.iam.flow.shared.infrastructure.transfer.request.fido.FidoAuthenticationPublicKeyCredentialRequest;
import com.taldezo.iam.flow.shared.infrastructure.transfer.request.fido.FidoClientFailureRequest;
import com.taldezo.iam.transactionapproval.api.infrastructure.generated.transfer.response.TransactionApprovalFlowResultDataResourceDocument;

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

/**
 * Relative to the application's root path; the assertion-response and failure sub-paths below are
 * appended to it.
 */
@Path("/transaction-approval/fido")
public class FidoTransactionApprovalFlowResource {

	private final FlowResultMapper mapper;
	/**
	 * Held as a Provider so that FidoCheck is resolved by get() during each request rather than
	 * once when the resource is built; the instance returned depends on the service's injection
	 * scope.
	 */
	private final Provider<FidoCheck> fidoAuthentication;

	/**
	 * Constructor injection lets both fields be final and set once before any request is served.
	 */
	@Inject
	public FidoTransactionApprovalFlowResource(FlowResultMapper mapper, Provider<FidoCheck> fidoAuthentication) {
		this.mapper = mapper;
		this.fidoAuthentication = fidoAuthentication;
	}

	/**
	 * Only JSON bodies are accepted; qs=0.9 lowers the weight of plain JSON so that clients
	 * accepting both media types equally receive JSON:API.
	 */
	@POST
	@Path("/assertion-response/check")
	@Consumes(APPLICATION_JSON)
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
	@Operation(summary = "Verify response", tags = "FIDO", description = """
		Verify the FIDO authenticator's response.
		<p>The FIDO authenticator's response to the challenge (obtained previously as <a href="#additionalTransactionApprovalAttributes">additional attribute</a>
		with the <tt>FIDO_APPROVAL_ASSERTION_RESPONSE_REQUIRED</tt> next step code) contains information about the FIDO credential
		used for this transaction approval attempt as well as metadata that will be verified by IAM.</p>
		<p>This endpoint cannot verify or guarantee that the user has seen the transaction approval message sent with the challenge.
		The FIDO/WebAuthn standard does currently not offer WYSIWYS (What you see is what you sign).</p>
		<div class="iam-resource-return">Whether the check was successful. If the attribute <tt>nextStep</tt> is present in the response,
		 further steps are required.</div>""")
	@ApiResponses({
		// These responses describe the generated OpenAPI document only; no status is set in the
		// method, so the codes come from the mapper and the service result.
		@ApiResponse(responseCode = "200", description = "Transaction approval successful or further steps required.",
			content = { @Content(mediaType = "application/vnd.api+json",
				schema = @Schema(implementation = TransactionApprovalFlowResultDataResourceDocument.class)),
				@Content(mediaType = APPLICATION_JSON,
					schema = @Schema(implementation = TransactionApprovalFlowResultDataResourceDocument.class)) }),
		@ApiResponse(responseCode = "400", description = "The request was invalid.",
			content = { @Content(mediaType = "application/vnd.api+json",
				schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
				@Content(mediaType = APPLICATION_JSON,
					schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }),
		@ApiResponse(responseCode = "403", description = """
			<div class="iam-error-code"><table>
			<tr>
			<td>FIDO_APPROVAL_FAILED</td>
			<td>The response of the FIDO authenticator to the previously obtained challenge could not be successfully verified.
			As a result, the transaction approval has failed and the flow has been terminated. No retries are possible.</td>
			</tr>
			<tr>
			<td>FIDO_APPROVAL_TIMEOUT</td>
			<td>The response of the FIDO authenticator has timed out.</td>
			</tr>
			</table>
			</div>
			""", content = { @Content(mediaType = "application/vnd.api+json",
			schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
			@Content(mediaType = APPLICATION_JSON,
				schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }) })
	public Response verify(@Parameter(
		description = "Contains the FIDO authenticator's response to the previously obtained challenge."
	) @NotNull @Valid final FidoAuthenticationPublicKeyCredentialRequest request) {

		// @NotNull and @Valid make bean validation reject a missing or invalid body before this
		// point. Each assertion field is copied one to one from the request: the credential id
		// from publicKeyCredential, and authenticator data, signature, user handle and client data
		// JSON from its response object. Nothing is decoded or checked here; the builder only
		// packages the values, and verification happens inside the service.
		var result = fidoAuthentication.get().verify(
			FidoAuthenticatorUnverifiedAssertionResponse.builder()
				.publicKeyCredentialId(request.getPublicKeyCredential().getId())
				.authenticatorData(request.getPublicKeyCredential().getResponse().getAuthenticatorData())
				.signature(request.getPublicKeyCredential().getResponse().getSignature())
				.userHandle(request.getPublicKeyCredential().getResponse().getUserHandle())
				.clientDataJson(request.getPublicKeyCredential().getResponse().getClientDataJSON())
				.build());
		// The mapper alone turns the verification result into the 200 or error response, so this
		// method has no branch of its own.
		return this.mapper.toResponse(result);
	}

	/**
	 * Used when the client could not produce an assertion at all; the body carries a reason code
	 * and a message instead of credential data.
	 */
	@POST
	@Path("/failure/report")
	@Consumes(APPLICATION_JSON)
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
	@Operation(summary = "Report FIDO failure", tags = "FIDO", description = """
		Report a FIDO client failure.<p>Allows the client to report a FIDO failure, resulting in a step failure.</p>
		<div class="iam-resource-return">The status of the flow. If the attribute <tt>nextStep</tt> is present in the response,
		 further steps are required to successfully complete the flow.</div>""")
	@ApiResponses({
		// The 200 case depends on the step's configuration, not on anything in this method, which
		// never branches on the outcome.
		@ApiResponse(responseCode = "200", description = """
			Transaction approval successful or further steps required. This is only possible if "On Failure Gotos" are configured on the step.""",
			content = { @Content(mediaType = "application/vnd.api+json",
				schema = @Schema(implementation = TransactionApprovalFlowResultDataResourceDocument.class)),
				@Content(mediaType = APPLICATION_JSON,
					schema = @Schema(implementation = TransactionApprovalFlowResultDataResourceDocument.class)) }),
		@ApiResponse(responseCode = "400", description = "The request was invalid.",
			content = { @Content(mediaType = "application/vnd.api+json",
				schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
				@Content(mediaType = APPLICATION_JSON,
					schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }),
		@ApiResponse(responseCode = "403", description = """
			<div class="iam-error-code"><table>
			<tr>
			<td>FIDO_APPROVAL_ABORTED</td>
				<td>The FIDO transaction approval has been aborted in the client. Returned if the <tt>reason</tt> in the request was "ABORTED".</td>
			</tr>
			<tr>
				<td>FIDO_APPROVAL_NOT_ALLOWED</td>
				<td>FIDO transaction approval was not allowed in the client. Returned if the <tt>reason</tt> in the request was "NOT_ALLOWED".</td>
			</tr>
			<tr>
				<td>FIDO_WEB_AUTHN_NOT_AVAILABLE</td>
				<td>The browser/client does not support WebAuthn/FIDO. Returned if the <tt>reason</tt> in the request was "NO_WEB_AUTHN".</td>
			</tr>
			<tr>
				<td>FIDO_APPROVAL_FAILED</td>
				<td>Returned if any other error occurred in the client. Returned if the <tt>reason</tt> in the request was "UNKNOWN".</td>
			</tr>
			</table>
			</div>
			""", content = { @Content(mediaType = "application/vnd.api+json",
			schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
			@Content(mediaType = APPLICATION_JSON,
				schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }) })
	public Response handleClientFailure(@Parameter(
		description = "Contains information (name and message) describing the failure."
	) @Valid @NotNull final FidoClientFailureRequest request) {
		// valueOf(name()) maps the request's reason enum to the domain enum by constant name, so
		// each request reason needs a domain constant with exactly the same name or valueOf throws
		// IllegalArgumentException. For example, a request reason NOT_ALLOWED becomes
		// FidoClientFailureReason.NOT_ALLOWED, and the message is passed alongside it as the
		// second constructor argument.
		final var failure = new FidoClientFailure(
			FidoClientFailure.FidoClientFailureReason.valueOf(request.getReason().name()),
			request.getMessage());

		// The result of reporting the failure goes straight to the mapper, which picks the status
		// code and body; this method adds no handling of its own.
		return this.mapper.toResponse(fidoAuthentication.get().reportClientFailure(failure));
	}

}
