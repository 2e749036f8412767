/*
 * Exposes two POST endpoints under the matrix approval path. A public self-service client uses one
 * to fetch the current matrix or index-list challenge and the other to submit answers to it. The
 * resource holds no state of its own. Each call resolves a MatrixCheck from its provider and
 * delegates to it, then passes the resulting FlowResult to a FlowResultMapper, resolved the same
 * way, to build the HTTP response. The check endpoint flattens the request's key/value answers
 * into a list before delegating. The retrieve endpoint is marked deprecated but still works,
 * returning the challenge as typed data rather than a bare flow result.
 */
package com.taldezo.iam.publicselfservice.infrastructure.resource;

import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.shared.application.service.matrix.MatrixCheck;
import com.taldezo.iam.flow.shared.domain.model.matrix.MatrixChallengeResponse;
import com.taldezo.iam.flow.shared.infrastructure.transfer.request.MatrixChallengeCheckRequest;
import com.taldezo.iam.publicselfservice.api.infrastructure.generated.transfer.response.PublicSelfServiceFlowResultDataResourceDocument;
import com.taldezo.iam.publicselfservice.infrastructure.generated.transfer.PublicSelfServiceMatrixChallengeDataResourceDocument;
import com.taldezo.iam.publicselfservice.infrastructure.transfer.PublicSelfServiceMatrixChallengeData;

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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Path("/approval/matrix")
public final class PublicSelfServicMatrixApprovalResource {

	/**
	 * Held as a provider and resolved on each request rather than once at construction, so the
	 * mapper instance is looked up at call time instead of being fixed when this resource is
	 * built.
	 */
	private final Provider<FlowResultMapper> resultMapper;
	/**
	 * Source of the challenge state and of the answer check. Both endpoints call get() afresh, so
	 * any per-request or per-flow state lives in what the provider returns, not in this resource.
	 */
	private final Provider<MatrixCheck> matrixAuthentication;

	@Inject
	public PublicSelfServicMatrixApprovalResource(final Provider<FlowResultMapper> resultMapper,
			final Provider<MatrixCheck> matrixAuthentication) {
		this.resultMapper = resultMapper;
		this.matrixAuthentication = matrixAuthentication;
	}

	/**
	 * Both endpoints list the JSON:API media type first and give plain JSON a quality-of-source of
	 * 0.9. A client whose Accept header allows both equally therefore receives
	 * application/vnd.api+json, while a client asking only for application/json still gets JSON.
	 */
	@POST
	@Path("challenge/retrieve")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@ApiResponse(responseCode = "200", description = "The challenge has been returned.",
			content = {
					@Content(
							mediaType = "application/vnd.api+json",
							schema = @Schema(implementation = PublicSelfServiceMatrixChallengeDataResourceDocument.class)),
					@Content(
							mediaType = "application/json",
							schema = @Schema(implementation = PublicSelfServiceMatrixChallengeDataResourceDocument.class))
			})
	@Deprecated
	@Operation(
			tags = "Matrix Cards",
			summary = "Get challenges",
			description = "> [!caution]\n> This endpoint is deprecated. The challenges are returned as\n" +
					"<a href=\"#additionalPublicSelfServiceAttributes\">additional attribute</a> with the <tt>MATRIX_RESPONSE_REQUIRED</tt> next step code.\n" +
					"<p>Returns one or more challenges for matrix/index list approval.</p>\n" +
					"<div class=\"iam-resource-return\">A list of one or more matrix coordinates or index list indexes.</div>")
	public Response retrieveChallenge() {
		// Takes no body and only reads the current challenge from MatrixCheck, so which challenge
		// is returned depends wholly on the state behind the provider.
		FlowResult result = matrixAuthentication.get().getCurrentChallenge();
		// Unlike the check endpoint, the mapper is given PublicSelfServiceMatrixChallengeData as
		// the data type, so the result is rendered with that type in the response body.
		return resultMapper.get().toResponseWithData(result, PublicSelfServiceMatrixChallengeData.class);
	}

	@POST
	@Path("check")
	@Consumes("application/json")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "Challenge successfully verified.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class)),
							@Content(
									mediaType = "application/json",
									schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class))
					}),
			@ApiResponse(responseCode = "400", description = "<div class=\"iam-error-code\"><table>\n" +
					"<tr>\n" +
					"<td>MATRIX_RESPONSE_WRONG</td>\n" +
					"<td>One or more responses could not be validated successfully. Retry again.<br>\n" +
					"Since challenge coordinates may change after failed attempts (depending on configuration),\n" +
					"the new ones might have to be requested again.</td>\n" +
					"</tr>\n" +
					"</table>\n" +
					"</div>\n" +
					"<br>Possible next step: <tt>MATRIX_RESPONSE_REQUIRED</tt> (as documented <a href=\"#nextPublicSelfServiceStepCodes\">here</a>).\n",
					content = {
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					}),
			@ApiResponse(responseCode = "403", description = "<div class=\"iam-error-code\"><table>\n" +
					"<tr>\n" +
					"<td>MATRIX_RESPONSE_WRONG</td>\n" +
					"<td>One or more responses could not be validated successfully.</td>\n" +
					"</tr>\n" +
					"<tr>\n" +
					"<td>TOO_MANY_UNANSWERED_CHALLENGES</td>\n" +
					"<td>Too many challenges were requested but not answered. Try again later.</td>\n" +
					"</tr>\n" +
					"</table>\n" +
					"</div>\n" +
					"<br>The current public self-service flow has been aborted.\n" +
					"<br>Possible next step: none.\n",
					content = {
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					})
	})
	@Operation(
			tags = "Matrix Cards",
			summary = "Verify response",
			description = "Verifies the submitted challenge response. Note that unlike identity verification, approval REST calls require an existing user\n" +
					"and cannot prevent username enumeration.\n" +
					"<div class=\"iam-resource-return\">Whether the check was successful. Gives information about the next step required.</div>")
	public Response checkMtanOtp(
			@Parameter(description = "Contains the challenge response(s).")
			@NotNull
			@Valid
			final MatrixChallengeCheckRequest request) {
		// Rebuilds the answers as a list because checkChallengeResponse takes
		// MatrixChallengeResponse objects, not the request's map. The list order follows the map's
		// entry iteration order.
		List<MatrixChallengeResponse> challengeResponses = new ArrayList<>();
		// This dereference depends on the @NotNull constraint on the parameter, which lets Bean
		// Validation reject a missing body before this line runs when validation is active for the
		// resource.
		for (Map.Entry<String, String> entry : request.getChallengeResponse().entrySet()) {
			// Each key becomes the first constructor argument and its value the second. For
			// example, a map of {A1=5, C3=9} yields two responses, (A1, 5) and (C3, 9). An empty
			// map gives an empty list, which is passed on as is.
			challengeResponses.add(new MatrixChallengeResponse(entry.getKey(), entry.getValue()));
		}

		// All answers go to MatrixCheck in a single call, so one FlowResult covers the whole set
		// of submitted responses.
		FlowResult result = matrixAuthentication.get().checkChallengeResponse(challengeResponses);
		// Uses plain toResponse with no data type, so the body carries only the flow result. Any
		// error status, such as the documented 400 or 403, is decided in MatrixCheck or the
		// mapper, not in this method.
		return resultMapper.get().toResponse(result);
	}
}
