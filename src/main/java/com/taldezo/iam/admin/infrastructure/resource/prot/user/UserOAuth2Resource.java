/*
 * Lets an administrator delete all OAuth 2.0 tokens of one user. The path parameter is resolved to
 * a UserId through UserIdResolver, OAuth2AdminService clears the tokens and reports how many there
 * were, and the HelpdeskLogger records that count. The response is an empty 204.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.user;

import com.taldezo.iam.admin.application.service.user.OAuth2AdminService;
import com.taldezo.iam.admin.infrastructure.service.user.UserIdResolver;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

/**
 * The single DELETE handler acts on every OAuth 2.0 token of the user at once; no token-level path
 * exists here.
 */
@Path("/users/{userId}/tokens/oauth2")
@SuppressWarnings("squid:S3752")
public class UserOAuth2Resource {

	private final Provider<OAuth2AdminService> oauth2Service;
	private final HelpdeskLogger helpdeskLogger;
	private final Provider<UserIdResolver> userIdResolver;


	@Inject
	public UserOAuth2Resource(Provider<OAuth2AdminService> oauth2Service, HelpdeskLogger helpdeskLogger,
			Provider<UserIdResolver> userIdResolver) {
		this.oauth2Service = oauth2Service;
		this.helpdeskLogger = helpdeskLogger;
		this.userIdResolver = userIdResolver;
	}

	@DELETE
	@Operation(summary = "Delete OAuth tokens", tags = "OAuth 2.0/OIDC",
			description = "Deletes the user's OAuth 2.0 Tokens." +
					"\n<div class=\"iam-resource-return\">Information about whether the OAuth 2.0 Tokens have been deleted successfully.</div>")
	@Consumes("application/json")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@ApiResponse(responseCode = "204", description = "The tokens have been deleted successfully.")
	@ApiResponse(responseCode = "404", description = "The user does not exist.", content = {
			@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
			@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
	})
	public Response deleteOAuth2Tokens(
			@PathParam("userId") @Parameter(schema = @Schema(type = "string")) final String userIdParam
	) {
		final UserId userId = userIdResolver.get().resolve(userIdParam);
		// The returned count is used only for the helpdesk message. A user with no tokens gives 0,
		// which is still logged and still answered with 204.
		final int numberOfOAuth2Tokens = oauth2Service().clearAllOAuth2TokensForUser(userId);
		// The %d argument receives the token count, for example "deleted all 3 OAuth 2.0 Tokens".
		// The ${authentee} and ${affectedUser} placeholders are handed to the helpdesk logger as
		// written.
		helpdeskLogger.log(userId, "Administrator ${authentee} deleted all %d OAuth 2.0 Tokens for user ${affectedUser}.", numberOfOAuth2Tokens);
		return Response.status(Status.NO_CONTENT).build();
	}

	/**
	 * Fetches the service from its provider on each call instead of holding one instance in the
	 * resource.
	 */
	private OAuth2AdminService oauth2Service() {
		return oauth2Service.get();
	}
}
