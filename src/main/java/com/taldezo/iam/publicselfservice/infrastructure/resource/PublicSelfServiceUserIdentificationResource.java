/*
 * Identifies the user for a public self-service flow through two endpoints. A deprecated endpoint
 * accepts only a username, and the current one accepts a username plus a map of user data items.
 * Both feed a private identifyUser, which calls the UserIdentification service and turns its flow
 * result into a response. If the result carries validation step data that is not valid, the
 * validation errors are converted to JSON:API error objects, with identification field names
 * mapped to source pointers, and are sent along with the flow result. Otherwise the flow result is
 * mapped on its own. Every collaborator except the static field mapper is resolved through a
 * provider at request time.
 */
package com.taldezo.iam.publicselfservice.infrastructure.resource;

import ch.ergon.restal.jsonapi.document.error.ErrorData;

import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.domain.model.ValidationStepResultData;
import com.taldezo.iam.flow.shared.application.service.identification.UserIdentification;
import com.taldezo.iam.flow.shared.infrastructure.mapper.UserIdentificationFieldMapper;
import com.taldezo.iam.publicselfservice.api.infrastructure.generated.transfer.response.PublicSelfServiceFlowResultDataResourceDocument;
import com.taldezo.iam.publicselfservice.infrastructure.transfer.request.IdentifyUserRequest;
import com.taldezo.iam.publicselfservice.infrastructure.transfer.request.UserIdentificationRequest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;

/**
 * Public REST API for the user identification. The user here is an actor who wishes to authenticate someone using the public self-service mechanism (a
 * public user).
 */
@Path("/")
public class PublicSelfServiceUserIdentificationResource {

	/**
	 * One static instance shared by all requests. Its only use is to tell the error mapper how
	 * identification field names become error source pointers.
	 */
	private static final UserIdentificationFieldMapper IDENTIFICATION_MAPPER = new UserIdentificationFieldMapper();

	/**
	 * All three collaborators are held as providers, so each request resolves its own instance
	 * rather than fixing one at construction.
	 */
	private final Provider<UserIdentification> userIdentification;
	private final Provider<FlowResultMapper> flowResultMapper;
	/**
	 * Used only on the invalid-validation path in mapToResponse.
	 */
	private final Provider<ValidationToErrorMapper> errorMapper;

	/**
	 * Stores the three providers unchanged; nothing is resolved until a request arrives.
	 */
	@Inject
	public PublicSelfServiceUserIdentificationResource(Provider<UserIdentification> identification, Provider<FlowResultMapper> flowResultMapper,
													   Provider<ValidationToErrorMapper> errorMapper) {
		this.userIdentification = identification;
		this.flowResultMapper = flowResultMapper;
		this.errorMapper = errorMapper;
	}

	// Note: Most of the documentation is copied to endpoint below user/identify
	/*
	 * API documentation
	 */
	@Deprecated
	@Operation(tags = {"User"}, summary = "Identify by username", description = """
			> [!caution]
			> This endpoint is deprecated. Use <tt>/public/self-service/user/identify/</tt> instead.

			> [!important]
			> <strong>CAPTCHA</strong>: When protection is enabled, a challenge is included in the previous response.
			<p>Identifies the user.</p>
			<div class="iam-resource-return">Whether the user has been successfully identified. The attribute <tt>nextStep</tt>
			 in the response indicates the next step required for the public self-service.</div>"""
	)
	@ApiResponse(responseCode = "200", description = """
			A user that is eligible for a public self-service has been successfully identified. Further steps
			required. Note that this may also be returned when a public self-service restriction is violated if feedback for said
			restriction is disabled.
			""",
			content = {
					@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class)),
					@Content(mediaType = "application/json", schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class))
			})
	@ApiResponse(responseCode = "403", description = """
			<div class="iam-error-code"><table>
			<tr>
			<td>USER_NOT_FOUND</td>
			<td>The specified user could not be found.</td>
			</tr>
			<tr>
			<td>USER_INVALID</td>
			<td>The specified user is invalid.</td>
			</tr>
			<tr>
			<td>USER_LOCKED</td>
			<td>The specified user is locked.</td>
			</tr>
			<tr>
			<td>CAPTCHA_CHECK_FAILED</td>
			<td>The CAPTCHA could not be validated successfully. Retry with a correctly solved CAPTCHA.</td>
			</tr>
			</table>
			</div>
			<br>The current public self-service flow has been aborted.
			<br>Possible next step: none.
			""",
			content = {
					@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
					@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
			})
	@POST
	@Path("username/identify")
	@Consumes("application/json")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response identifyUserDeprecated(@Parameter(description = "Contains the username.") @NotNull @Valid IdentifyUserRequest request) {
		// The deprecated request carries no user data, so null is passed as the data map. The
		// service therefore receives null, not an empty map, for username-only identification.
		return identifyUser(request.getUsername(), null);
	}

	/*
	 * API documentation
	 */
	@Operation(tags = {"User"}, summary = "Identify user", description = """
			> [!important]
			> <strong>CAPTCHA</strong>: When protection is enabled, a challenge is included in the previous response.
			<p>Identifies the user based on their username or the provided user data items.</p>
			<div class="iam-resource-return">Whether the user has been successfully identified. The attribute <tt>nextStep</tt>
			 in the response indicates the next step required for the public self-service.</div>"""
	)
	@ApiResponse(responseCode = "200", description = """
			A user that is eligible for a public self-service has been successfully identified. Further steps
			required. Note that this may also be returned when a public self-service restriction is violated if feedback for said
			restriction is disabled.
			""",
			content = {
					@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class)),
					@Content(mediaType = "application/json", schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class))
			})
	@ApiResponse(responseCode = "400", description = """
			<div class="iam-error-code"><table>
			<tr>
			<td>VALIDATION_FAILED</td>
			<td>The provided username is invalid or the user data could not be validated successfully by at least one of the context data item validators.
			See <a href="#validationFailures">validation failures</a> for detail codes.</td>
			</tr>
			</table>
			</div>
			<br>Possible next step: USERNAME_REQUIRED or USER_DATA_REQUIRED.
			""",
			content = {
					@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
					@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
			})
	@ApiResponse(responseCode = "403", description = """
			<div class="iam-error-code"><table>
			<tr>
			<td>USER_NOT_FOUND</td>
			<td>The specified user could not be found.</td>
			</tr>
			<tr>
			<td>USER_INVALID</td>
			<td>The specified user is invalid.</td>
			</tr>
			<tr>
			<td>USER_LOCKED</td>
			<td>The specified user is locked.</td>
			</tr>
			<tr>
			<td>CAPTCHA_CHECK_FAILED</td>
			<td>The CAPTCHA could not be validated successfully. Retry with a correctly solved CAPTCHA.</td>
			</tr>
			</table>
			</div>
			<br>The current public self-service flow has been aborted.
			<br>Possible next step: none.
			""",
			content = {
					@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
					@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
			})
	@POST
	@Path("user/identify")
	@Consumes("application/json")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response identifyUser(@Parameter(description = "Contains the username.") @NotNull @Valid UserIdentificationRequest request) {
		// Username and data come straight from the request. The data map is forwarded as the
		// request holds it, so a client that omits it produces the same call as the deprecated
		// endpoint.
		return identifyUser(request.getUsername(), request.getData());
	}

	/**
	 * Shared path for both public endpoints: identification followed by response mapping, with no
	 * other handling in between.
	 */
	private Response identifyUser(String username, Map<String, String> userData) {
		// The returned flow result carries the next step, and may carry validation step data when
		// the submitted username or data fail validation.
		FlowResult flowResult = userIdentification.get().identifyUser(username, userData);
		return mapToResponse(flowResult);
	}

	/**
	 * Chooses between the plain mapping and the mapping with error objects, based solely on the
	 * validation data in the flow result.
	 */
	private Response mapToResponse(FlowResult flowResult) {
		// A result without ValidationStepResultData counts as valid, so outcomes from steps that
		// run no validation go straight to the plain mapping.
		ValidationResult validationResult = flowResult.data(ValidationStepResultData.class).map(ValidationStepResultData::result)
				.orElse(ValidationResult.valid());
		// Only a non-valid result reaches the error branch; a valid result, present or defaulted,
		// skips it.
		if (validationResult.isNotValid()) {
			// Map to corresponding REST error objects
			List<ErrorData> errorData = errorMapper.get().withFieldToSourcePointerMapper(IDENTIFICATION_MAPPER)
					.toErrorData(validationResult.getErrors());
			// The error objects are passed alongside the flow result, so the response keeps the
			// flow's next step while listing each failed field with its source pointer.
			return flowResultMapper.get().toResponse(flowResult, errorData);
		}
		// Reached when validation passed or no validation data was present. The mapper then
		// derives the response from the flow result alone, including restriction or lock outcomes.
		return flowResultMapper.get().toResponse(flowResult);
	}
}
