/*
 * Exposes REST endpoints under /users/{userId}/account-links that list one user's account links as
 * a JSON:API collection and remove a single link chosen by its provider ID. Both endpoints first
 * turn the raw path string into a UserId through UserIdResolver and then call AccountLinkService.
 * Listing maps every AccountLinkData to UserAccountLinkData with RestMapper. Removal first looks
 * the link up and then unlinks it by its stored id. The service and the resolver are held as
 * Providers and fetched with get() inside each request method, not in the constructor.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.user;

import ch.ergon.restal.jsonapi.document.data.CollectionDocument;

import com.taldezo.iam.admin.application.service.accountlink.AccountLinkService;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.UserAccountLinkDataCollectionDocument;
import com.taldezo.iam.admin.infrastructure.service.user.UserIdResolver;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.UserAccountLinkData;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.mapper.entity.RestMapper;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.domain.model.accountlink.AccountLinkId;
import com.taldezo.iam.common.domain.model.accountlink.persistence.AccountLinkData;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.Collection;
import java.util.Optional;

/**
 * Handles List and Unlink for all AccountLinks for one User.
 */

@Path("/users/{userId}/account-links")
public class UserAccountLinkResource {

	private final Provider<AccountLinkService> accountLinkService;
	private final RestMapper mapper;
	private final Provider<UserIdResolver> userIdResolver;

	@Inject
	public UserAccountLinkResource(Provider<AccountLinkService> accountLinkService, RestMapper restMapper,
			Provider<UserIdResolver> userIdResolver) {
		this.accountLinkService = accountLinkService;
		this.mapper = restMapper;
		this.userIdResolver = userIdResolver;
	}

	@Operation(summary = "List account links", tags = "OAuth 2.0/OIDC", description = "Retrieves account links of the user.\n"
			+ "<div class=\"iam-resource-return\">All account links of the user.</div>")
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "Retrieved account links.", content = {
					@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = UserAccountLinkDataCollectionDocument.class)),
					@Content(mediaType = "application/json", schema = @Schema(implementation = UserAccountLinkDataCollectionDocument.class)) }),
			@ApiResponse(responseCode = "404", description = "The user does not exist.", content = {
					@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
					@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }) })
	@GET
	public Response listAccountLinks(
			@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdStr) {
		// Every later call works with the resolved UserId; the raw path value is not used again.
		UserId userId = userIdResolver.get().resolve(userIdStr);
		Collection<AccountLinkData> accountLinks = accountLinkService.get().accountLinks(userId);
		// Each element's JSON:API id is taken from its provider ID, not its internal id, so the id
		// a client sees in this list is the value the DELETE endpoint expects in its {id} segment.
		CollectionDocument<UserAccountLinkData> doc = mapper.forElements(accountLinks, UserAccountLinkData.class)
				.withIdSupplier(AccountLinkData::getProviderId).toCollection();
		// An empty collection goes down the same path as any other, so the status stays 200.
		return Response.ok().entity(doc).build();
	}

	@Operation(summary = "Remove account link", tags = "OAuth 2.0/OIDC", description = "Removes the account link identified by the provider ID.\n"
			+ "<div class=\"iam-resource-return\">Whether the operation was successful.</div>")
	@Path("/{id}")
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
	@DELETE
	@ApiResponses({ @ApiResponse(responseCode = "204", description = "The account link was removed."),
			@ApiResponse(responseCode = "404", description = "The user or account link was not found.", content = {
					@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
					@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }) })
	public Response remove(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdStr,
			@Parameter(description = "The provider ID of the account link to be removed.") @PathParam("id") String providerId) {
		UserId userId = userIdResolver.get().resolve(userIdStr);
		// The search is scoped to this user plus the provider ID, so the delete can only reach a
		// link that was found for the user in the path.
		Optional<AccountLinkData> link = accountLinkService.get().findLink(userId, providerId);
		if (link.isEmpty()) {
			// A missing link ends the request here, before unlink is ever called; the user's id
			// value feeds the log message.
			return noAccountLinkFound(userId.getValue());
		} else {
			// Unlink is keyed by the internal id of the record just found, wrapped as an
			// AccountLinkId, not by the provider ID from the URL. For example, DELETE
			// /users/alice/account-links/google runs findLink(alice, "google") and then
			// unlink(accountLinkId(link.getId())).
			accountLinkService.get().unlink(AccountLinkId.accountLinkId(link.get().getId()));
			// Success answers 204 with no entity.
			return Response.noContent().build();
		}
	}

	/**
	 * Builds a not-found error response; the text with the quoted user value is passed to log(...)
	 * before the response is built.
	 */
	private Response noAccountLinkFound(String username) {
		return ErrorResponse.notFound()
				.log(String.format("User %s does not have an account link.", LogUtil.quote(username))).build()
				.toResponse();
	}

}
