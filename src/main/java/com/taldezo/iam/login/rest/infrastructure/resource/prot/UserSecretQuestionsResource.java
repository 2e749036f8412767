/*
 * Handles POST /my/secret-questions/{questionId}/answer for the signed-in user. The principal's
 * name becomes a UserId, which is combined with the path question ID and the request's answer into
 * a SecretQuestionAnswer. The login service validates that answer, and the answer is stored only
 * if validation passes. Both outcomes go to the helpdesk logger; failures become 400 for conflicts
 * or unrecognised errors and 404 for not-found. The service and principal are not held as
 * instances but fetched from their Providers at call time.
 */
package com.taldezo.iam.login.rest.infrastructure.resource.prot;

import com.taldezo.iam.authentication.domain.service.secretquestions.SecretQuestionsLoginService;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.common.domain.model.token.secretquestions.SecretQuestionAnswer;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.login.rest.infrastructure.logger.ProtectedHelpdeskLogger;
import com.taldezo.iam.login.rest.infrastructure.transfer.shared.request.AcceptSecretQuestionAnswerRequest;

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
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.security.Principal;

@Path("/my/secret-questions")
public class UserSecretQuestionsResource {

	/**
	 * Used only on the two 400 branches of answerQuestion; the success and 404 paths write only to
	 * the helpdesk logger.
	 */
	private static final ELogger LOG = ELoggerFactory.getLogger(UserSecretQuestionsResource.class);

	/**
	 * Read through getService on each use, so answerQuestion calls get() twice: once for
	 * validateAnswer and once for setAnswer.
	 */
	private final Provider<SecretQuestionsLoginService> secretQuestionsServiceProvider;

	private final ProtectedHelpdeskLogger helpdeskLogger;

	/**
	 * Its getName() is taken as the user ID value in authenticatedUser.
	 */
	private final Provider<Principal> principalProvider;

	@Inject
	public UserSecretQuestionsResource(Provider<SecretQuestionsLoginService> serviceProvider,
		ProtectedHelpdeskLogger logger, Provider<Principal> principalProvider) {
		secretQuestionsServiceProvider = serviceProvider;
		helpdeskLogger = logger;
		this.principalProvider = principalProvider;
	}

	@ApiResponses({ @ApiResponse(responseCode = "204", description = "The question has been answered."),
		@ApiResponse(responseCode = "400", description = "If another question already has the same answer but this is "
			+ "forbidden in the configuration.",
			content = { @Content(mediaType = "application/vnd.api+json",
				schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
				@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#"
					+ "/components/schemas/ErrorDocumentResponse")) }),
		@ApiResponse(responseCode = "401", description = "Invalid or missing authentication.",
			content = { @Content(mediaType = "application/vnd.api+json",
				schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
				@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#"
					+ "/components/schemas/ErrorDocumentResponse")) }),
		@ApiResponse(responseCode = "403",
			description = "Access to the requested service is forbidden. Authentication will not help.",
			content = { @Content(mediaType = "application/vnd.api+json",
				schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
				@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#"
					+ "/components/schemas/ErrorDocumentResponse")) }),
		@ApiResponse(responseCode = "404",
			description = "The question ID or the user do not exist or cannot be retrieved with the current "
				+ "configuration.",
			content = { @Content(mediaType = "application/vnd.api+json",
				schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
				@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#"
					+ "/components/schemas/ErrorDocumentResponse")) }) })
	@Operation(description = "Allows the user to set the answer for a single Secret Question.\n"
		+ "<div class=\"iam-resource-return\">a Response containing a status code.</div>", tags = { "Secret Questions" },
		summary = "Set answer")
	@POST
	@Consumes("application/json")
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
	@Path("{questionId}/answer")
	public Response answerQuestion(
		@Parameter(description = "The question ID of the Secret Question whose answer should be set.") @PathParam("questionId") String questionId,
		@Parameter(description = "Contains the question's answer.") @NotNull @Valid AcceptSecretQuestionAnswerRequest request) {
		// The path's questionId is passed on as the answer's questionResourceKey, and the user ID
		// comes from the principal, not from the request body.
		SecretQuestionAnswer answer = getAnswerFromRequest(authenticatedUser(), questionId, request);
		// Validation runs before setAnswer, and setAnswer is reached only when isValid() is true,
		// so a rejected answer is never handed to the service for storage here.
		ValidationResult validation = getService().validateAnswer(answer);
		if (validation.isValid()) {
			getService().setAnswer(answer);
			// Only the question ID goes into the helpdesk log; the answer text itself is never
			// written there.
			helpdeskLogger.log("User set a new answer for secret question '%s'.", questionId);
			return Response.noContent().build();
		} else {
			// The failure description from the validation result is appended so helpdesk can see
			// why the answer was rejected.
			helpdeskLogger.log("User failed to set a new answer for secret question '%s': %s", questionId,
				validation.getFailure());
			// CONFLICT is checked before NOT_FOUND, so a result carrying both errors yields 400,
			// not 404.
			if (validation.contains(GenericError.CONFLICT)) {
				LOG.info("The answer is a duplicate of another answer");
				return ErrorResponse.badRequest().build().toResponse();
			} else if (validation.contains(GenericError.NOT_FOUND)) {
				return ErrorResponse.notFound().build().toResponse();
			} else {
				// Any failure that is neither CONFLICT nor NOT_FOUND falls through to a generic
				// 400.
				LOG.info("The answer for this question ID could not be set");
				return ErrorResponse.badRequest().build().toResponse();
			}
		}
	}

	/**
	 * userId.getValue() turns the principal-derived UserId back into its raw value for the
	 * builder, so the stored user ID equals the principal name.
	 */
	private SecretQuestionAnswer getAnswerFromRequest(UserId userId, String questionId,
		AcceptSecretQuestionAnswerRequest request) {
		return SecretQuestionAnswer.builder().userId(userId.getValue()).answer(request.getAnswer())
			.questionResourceKey(questionId).build();
	}

	private SecretQuestionsLoginService getService() {
		return secretQuestionsServiceProvider.get();
	}

	private UserId authenticatedUser() {
		// Wraps the principal's name in a UserId; the same name is later unwrapped again in
		// getAnswerFromRequest.
		return UserId.userId(principalProvider.get().getName());
	}

}
