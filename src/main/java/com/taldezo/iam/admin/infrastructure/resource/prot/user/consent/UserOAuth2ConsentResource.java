/*
 * Lists, for a single user, the OAuth 2.0 authorization servers and the client IDs for which
 * consent decisions are stored. The userId path value goes through a UserIdResolver, and the
 * consent service then returns a map from authorization server ID to client IDs. Each map entry
 * becomes one JSON:API resource object in a collection document, and the collection is returned
 * with status 200. Both collaborators are Providers and are resolved on each call.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.user.consent;

import ch.ergon.restal.jsonapi.document.data.CollectionDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;

import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.oauth2.consent.AuthorizationServerDataCollectionDocument;
import com.taldezo.iam.admin.infrastructure.service.user.UserIdResolver;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.oauth2.consent.AuthorizationServerData;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.domain.service.OAuth2ConsentService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;

@Path("/users/{userId}/oauth2/consent")
public final class UserOAuth2ConsentResource {

	private final Provider<OAuth2ConsentService> consentService;
	private final Provider<UserIdResolver> userIdResolver;

	@Inject
	public UserOAuth2ConsentResource(
			Provider<OAuth2ConsentService> consentService, Provider<UserIdResolver> userIdResolver
	) {
		this.consentService = consentService;
		this.userIdResolver = userIdResolver;
	}

	@GET
	@Path("/authorization-servers/")
	@Operation(
			tags = "OAuth 2.0/OIDC",
			summary = "List OAuth servers",
			description = """
							Retrieves the OAuth 2.0 authorization servers and their respective OAuth 2.0 clients a user has consent decisions stored for.
							<div class="iam-resource-return">A collection document containing the authorization server IDs and their respective client IDs.</div>""")
	@ApiResponses({
			@ApiResponse(
					responseCode = "200",
					description = """
						The response contains a collection of authorization servers with their respective client IDs. This
						collection may be empty if the user has no consents stored.
						""",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(implementation = AuthorizationServerDataCollectionDocument.class)),
							@Content(
									mediaType = "application/json",
									schema = @Schema(implementation = AuthorizationServerDataCollectionDocument.class))
					}),
			@ApiResponse(
					responseCode = "404",
					description = """
								<div class=\"iam-error-code\"><table>
								<tr>
								<td>USER_NOT_FOUND</td>
								<td>The user does not exist.</td>
								</tr>
								</table></div>
								""",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					}) })

	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
	public Response getAuthorizationServers(
			@PathParam("userId") @Parameter(schema = @Schema(type = "string"))
			String userIdParam

	) {
		// The path value is passed to the resolver as-is. This method has no not-found branch of
		// its own.
		UserId userId = userIdResolver.get().resolve(userIdParam);
		// Whenever the lookup returns, the answer is 200. An empty map becomes an empty
		// collection, which matches the documented "may be empty" case.
		return Response.ok(
				prepareGetAuthorizationServersResult(
						consentService.get().findAuthorizationServersAndClientsForUser(userId)))
				.build();
	}

	/**
	 * Each entry maps to one resource object, with the server ID string as its id and the client
	 * ID strings as its attributes. For example, {s1: [c1, c2]} becomes one resource with id "s1"
	 * and clients ["c1", "c2"]. Resources appear in the iteration order of the map the service
	 * returns.
	 */
	private CollectionDocument<AuthorizationServerData> prepareGetAuthorizationServersResult(
			Map<AuthorizationServerId, List<OAuth2ClientId>> authorizationServerInfo
	) {
		CollectionDocument<AuthorizationServerData> document = new CollectionDocument<>();
		authorizationServerInfo.forEach((key, value) -> document.add(
				ResourceObject.builder(key.id(), new AuthorizationServerData(
						value.stream().map(OAuth2ClientId::id).toList())).build()));
		return document;
	}
}
