/*
 * Serves GET /my/self, returning the authenticated user as a JSON:API resource document. The
 * identity from PrincipalInfo is looked up in the UserStore as a PersistentUser, and that user's
 * name is passed to UserSelfInformationService to load a User with its configured context data.
 * The Orika mapper turns the PersistentUser into UserData. The User's context items are then
 * copied into a key-value map on that UserData, and the document's resource ID is the
 * PersistentUser's name.
 */
package com.taldezo.iam.login.rest.infrastructure.resource.prot;

import ch.ergon.restal.jsonapi.document.data.ResourceDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;

import com.taldezo.iam.common.api.domain.model.contextdata.ContextDataItem;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.common.api.infrastructure.annotation.RequiresWritableSession;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.login.rest.infrastructure.generated.transfer.shared.response.my.UserDataResourceDocument;
import com.taldezo.iam.login.rest.infrastructure.service.user.UserSelfInformationService;
import com.taldezo.iam.login.rest.infrastructure.transfer.shared.response.my.UserData;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Map;

import ma.glasnost.orika.MapperFacade;

@Path("/my/self")
public class UserSelfResource {

	/**
	 * Despite its name, this provides the UserSelfInformationService, the source of the User whose
	 * context data is returned.
	 */
	private final Provider<UserSelfInformationService> contextDataService;

	/**
	 * Maps the PersistentUser (not the context-data User) onto UserData; which fields are copied
	 * depends on the mapper's configuration.
	 */
	private final MapperFacade mapper;

	private final Provider<UserStore> userStore;

	private final Provider<PrincipalInfo> principalInfo;

	@Inject
	public UserSelfResource(MapperFacade mapper, Provider<UserSelfInformationService> contextDataService,
		Provider<UserStore> userStore, Provider<PrincipalInfo> principalInfo) {
		this.contextDataService = contextDataService;
		this.mapper = mapper;
		this.userStore = userStore;
		this.principalInfo = principalInfo;
	}

	@ApiResponses({ @ApiResponse(responseCode = "200", description = "Retrieved the authenticated user.",
		content = { @Content(mediaType = "application/vnd.api+json", schema = @Schema(
			implementation = UserDataResourceDocument.class)),
			@Content(mediaType = "application/json", schema = @Schema(implementation = UserDataResourceDocument.class)) }),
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
					+ "/components/schemas/ErrorDocumentResponse")) }) })
	@Operation(description = "Retrieves the authenticated user.\n"
		+ "<div class=\"iam-resource-return\">The available information about the authenticated user.</div>",
		tags = { "User" }, summary = "Get user")
	@GET
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
	@RequiresWritableSession
	public Response retrieveSelf() {
		// The user is loaded by name, and only its context data is used later; the other UserData
		// fields come from the PersistentUser.
		User self = contextDataService.get().loadUserWithConfiguredContextData(authenticatedUser().getName());
		var userData = convertToUserData(self);

		// The resource ID is the same name that was used for the context-data lookup, so the
		// document ID and the loaded data refer to one user.
		ResourceDocument<UserData> document = ResourceObject.builder(authenticatedUser().getName(), userData)
			.document();
		return Response.ok(document).build();
	}

	private UserData convertToUserData(User self) {
		// authenticatedUser() performs its own store lookup here, separate from the calls in
		// retrieveSelf.
		var userData = mapper.map(authenticatedUser(), UserData.class);
		return addContextDataToUserData(self, userData);
	}

	private UserData addContextDataToUserData(User self, UserData userData) {
		// A HashMap keeps one value per key, so a later item with the same key overwrites an
		// earlier one; items ("a",1) then ("a",2) give {a=2}. With no items the map stays empty
		// rather than null.
		Map<String, Object> contextData = new HashMap<>();
		for (ContextDataItem<?> contextDataItem : self.getContextData().getItems()) {
			contextData.put(contextDataItem.getKey(), contextDataItem.getValue());
		}
		userData.setContextData(contextData);
		return userData;
	}

	private PersistentUser authenticatedUser() {
		// Resolves the authenticated identity from PrincipalInfo and loads the matching
		// PersistentUser from the UserStore by that identity's ID.
		return userStore.get().getByIdentity(principalInfo.get().tryGetAuthenticatedIdentity().id());
	}

}
