/*
 * Exposes one POST endpoint that lets a public self-service client poll whether an SSI
 * presentation has been received and verified. Each call looks up the Ssi service through its
 * provider and passes it the queryOnly flag. The service returns a flow result, and the shared
 * FlowResultMapper turns it into the HTTP response. The resource holds only its two injected
 * collaborators and keeps no state of its own between calls.
 */
package com.taldezo.iam.publicselfservice.infrastructure.resource;

import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.publicselfservice.api.infrastructure.generated.transfer.response.PublicSelfServiceFlowResultDataResourceDocument;
import com.taldezo.iam.ssi.application.service.Ssi;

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
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

/**
 * EXPERIMENTAL endpoint of the public REST API for the SSI. Provides functionality of polling for presentation verification.
 */
@Path("/ssi")
public class PublicSelfServiceSsiResource {

	/**
	 * Injected directly rather than through a provider, so one mapper instance serves the resource
	 * for its whole lifetime. It alone decides the status code and body of every poll response.
	 */
	private final FlowResultMapper mapper;
	/**
	 * A provider defers lookup of the Ssi service to request time, so the service's scope can
	 * differ from this resource's scope.
	 */
	private final Provider<Ssi> ssi;

	/**
	 * Constructor injection keeps both collaborators final and set before any request is handled.
	 */
	@Inject
	public PublicSelfServiceSsiResource(FlowResultMapper mapper, Provider<Ssi> ssi) {
		this.mapper = mapper;
		this.ssi = ssi;
	}

	/*
	 * API documentation
	 */
	@Operation(tags = {"SSI"}, summary = "Poll presentation", description = """
			> [!warning]
			> <strong>EXPERIMENTAL</strong>: This endpoint is under active development and subject to change. Avoid using it in production clients.
			<p>Allows polling whether the presentation has been received and verified.</p>
			<div class="iam-resource-return">The proof verification status.
			 The attribute <tt>nextStep</tt> defines the next flow step (can be the current step, if further polling is required).</div>"""
			, extensions = {@Extension(properties = {@ExtensionProperty(name = "x-scalar-stability", value = "experimental")})}
	)
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = """
					Verification not yet completed (retry later), public self-service successful or further steps required.
					<br>Possible next step: <tt>SSI_PROOF_VERIFICATION_REQUIRED</tt> (as documented <a href="#nextPublicSelfServiceStepCodes">here</a>).
					""",
					content = {
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class)),
							@Content(mediaType = "application/json", schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class))
					}),
			@ApiResponse(responseCode = "403", description = """
					<div class="iam-error-code"><table>
					<tr>
					<td>SSI_VERIFICATION_FAILED</td>
					<td>The SSI verification has failed.</td>
					</tr>
					</table>
					</div>
					<br>The current public self-service flow has been aborted.
					""",
					content = {
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					})
	})
	@POST
	@Path("/verification/poll")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response pollProofVerification(@Parameter(description = """
			Whether the final result should be returned (optional, default <tt>false</tt>). See <a href="#pollingEndpoints">polling endpoints</a> for details.""")
										  @QueryParam("queryOnly") boolean queryOnly) {
		// JAX-RS maps an absent primitive boolean query parameter to false, so a poll without
		// queryOnly behaves as queryOnly=false. The returned flow result may name the current step
		// again, which means the client must keep polling, or it may end the flow.
		FlowResult flowResult = ssi.get().pollProofVerification(queryOnly);
		// No status handling happens here: success, retry-later and failed verification all go
		// through the same mapper call.
		return mapper.toResponse(flowResult);
	}

}
