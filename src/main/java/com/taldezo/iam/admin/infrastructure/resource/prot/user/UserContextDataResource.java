/*
 * Serves GET and PATCH on /users/{userId}/context-data, which read and update a user's context
 * data fields and return them as one JSON:API resource object with a self link. Both methods
 * resolve the path string to a UserId, answer with filteredContextData() of the user loaded
 * through UserAdminService, and write a HelpdeskLogger entry. PATCH also checks editability,
 * unwraps the request attributes, converts date values in place, and passes the map to
 * UserAdminService. If validation fails, it returns an error response before any logging or
 * reload. Most collaborators are Providers fetched with get() inside each call.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.user;

import ch.ergon.restal.jsonapi.document.data.ResourceObject;
import ch.ergon.restal.jsonapi.document.request.RequestDocument;

import com.taldezo.iam.admin.application.service.user.UserAdminService;
import com.taldezo.iam.admin.domain.model.user.UserSpecificSettings;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.UserContextDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.mapper.prot.ContextDataDateConverter;
import com.taldezo.iam.admin.infrastructure.service.user.UserIdResolver;
import com.taldezo.iam.admin.infrastructure.transfer.request.user.UserContextDataRequest;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.UserContextData;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.application.exception.RequestDocumentAttributesMissingException;
import com.taldezo.iam.common.infrastructure.resource.Resources;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;

@Path("/users/{userId}/context-data")
public class UserContextDataResource {

	/**
	 * The example name and body are used only as OpenAPI annotation values. Annotations accept
	 * only compile-time constant Strings, which is why they are static final literals.
	 */
	private static final String USER_CONTEXT_DATA_REQ_EXAMPLE_NAME = "User context data";
	private static final String USER_CONTEXT_DATA_REQ_EXAMPLE = "{\n"
			+ "\t\"data\": {\n"
			+ "\t  \"attributes\": {\n"
			+ "\t\t\"birthdate\": null,\n"
			+ "\t\t\"company\": null,\n"
			+ "\t\t\"surname\": \"Newsurname\",\n"
			+ "\t\t\"self_registered\": false,\n"
			+ "\t\t\"valid\": true,\n"
			+ "\t\t\"inactivity_reminder_sent_date\": \"2021-10-27\",\n"
			+ "\t\t\"self_registration_date\": \"2021-08-15\",\n"
			+ "\t\t\"salutation\": \"\",\n"
			+ "\t\t\"language\": \"en\",\n"
			+ "\t\t\"mtan_number\": null\n"
			+ "\t  },\n"
			+ "\t  \"relationships\": {},\n"
			+ "\t  \"type\": \"user.context-data\"\n"
			+ "\t}\n"
			+ "}";

	/**
	 * Used only to build the self link of the returned resource object.
	 */
	private final Provider<ExternalUriInfo> uriInfo;
	private final Provider<UserAdminService> userService;
	/**
	 * Consulted only by PATCH, before the request body is read.
	 */
	private final Provider<UserSpecificSettings> settings;
	/**
	 * Converts date values inside the context data map in place, ahead of the service call.
	 */
	private final Provider<ContextDataDateConverter> dateConverter;
	private final HelpdeskLogger helpdeskLogger;
	private final ValidationToErrorMapper errorMapper;
	private final Provider<UserIdResolver> userIdResolver;

	@Inject
	public UserContextDataResource(Provider<ExternalUriInfo> uriInfo, Provider<UserAdminService> userService,
			Provider<UserSpecificSettings> settings, Provider<ContextDataDateConverter> dateConverter,
			HelpdeskLogger helpdeskLogger, ValidationToErrorMapper errorMapper,
			Provider<UserIdResolver> userIdResolver) {
		this.uriInfo = uriInfo;
		this.userService = userService;
		this.settings = settings;
		this.dateConverter = dateConverter;
		this.helpdeskLogger = helpdeskLogger;
		this.errorMapper = errorMapper;
		this.userIdResolver = userIdResolver;
	}

	@PATCH
	@Consumes({ "application/vnd.api+json", "application/json" })
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
	@Operation(summary = "Update user context data", description = "Updates selective context data fields of this user.\n"
			+ "Permission settings from 'Access Control' apply.\n"
			+ "If profile items have been defined on a context data field,\n"
			+ "the validation of the profile does also apply.\n"
			+ "<div class=\"iam-resource-return\">The context data fields after applying the update or an error document.</div>", tags = {
					"User Context Data" })
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "The response contains the context data fields of this user.", content = {
					@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = UserContextDataResourceDocument.class)),
					@Content(mediaType = "application/json", schema = @Schema(implementation = UserContextDataResourceDocument.class)) }),
			@ApiResponse(responseCode = "403", description = "The user is not editable.", content = {
					@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
					@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }),
			@ApiResponse(responseCode = "404", description = "The user does not exist.", content = {
					@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
					@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }) })
	public Response updateContextData(
			@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdStr,
			@NotNull @Valid @RequestBody(description = "The document containing the attributes that should be updated. "
					+ "Omitted attributes are left unchanged. "
					+ "See example for details.", content = {
							@Content(mediaType = "application/vnd.api+json", examples = @ExampleObject(name = USER_CONTEXT_DATA_REQ_EXAMPLE_NAME, value = USER_CONTEXT_DATA_REQ_EXAMPLE)),
							@Content(mediaType = "application/json", examples = @ExampleObject(name = USER_CONTEXT_DATA_REQ_EXAMPLE_NAME, value = USER_CONTEXT_DATA_REQ_EXAMPLE)) }) RequestDocument<UserContextDataRequest> document) {
		// Resolved before the editability check, so everything below works with the UserId.
		UserId userId = userIdResolver.get().resolve(userIdStr);

		// The return value, if any, is ignored, so this step can stop the update only by throwing,
		// and it does so before the body is touched.
		settings.get().failIfUserNotEditable();
		// Unwraps the request document to its attributes object; no field value is read before
		// this.
		UserContextDataRequest contextData = RequestDocumentAttributesMissingException.checkAttributesPresent(document);
		// The map holds only the fields the client sent, so fields left out are not passed to the
		// update.
		Map<String, Object> values = contextData.getValues();
		// The converter's result is not captured, so the conversion must happen in the same map
		// object that the service receives next. For example, a "self_registration_date" string is
		// converted here before updateContextData sees it.
		dateConverter.get().transformDates(values);
		// On success the Result carries a list of strings that goes into the helpdesk message; on
		// failure it carries the validator errors.
		Result<List<String>, List<ValidatorError>> result = userService.get().updateContextData(userId, values);
		if (result.isFailure()) {
			// Validator errors become the HTTP response through the JSON:API attribute mapping.
			// Returning here means a failed update writes no helpdesk entry and skips the reload.
			return errorMapper.withJsonApiAttributesMapper().mapToResponse(result.getFailure());
		}
		// result.get() fills the %s; ${authentee} and ${affectedUser} are passed as literal text
		// to HelpdeskLogger.
		helpdeskLogger.log(userId, "Administrator ${authentee} updated context-data %s of user ${affectedUser}.",
				result.get());

		// The user is reloaded after the update, so the response shows the stored state, not the
		// values the client submitted.
		UserAdminService.AdminappUser u = userService.get().loadUser(userId.getValue());

		UserContextData resultUser = new UserContextData();
		// Only filteredContextData() goes into the response, the same data GET returns, not the
		// full submitted map.
		resultUser.setValues(u.filteredContextData());
		// The resource object's id is the user's id value, and its self link is this resource's
		// URI template filled with the userId.
		return Response
				.ok(ResourceObject.builder(userId.getValue(), resultUser)
						.linkSelf(Resources.uri(uriInfo.get(), UserContextDataResource.class).build(userId))
						.document())
				.build();
	}

	@GET
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
	@Operation(summary = "Get user context data", description = "Get configured context data fields of this user.\n"
			+ "Permission settings from 'Access Control' apply.\n"
			+ "<div class=\"iam-resource-return\">The context data fields.</div>", tags = { "User Context Data" })
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "The response contains the context data fields of this user.", content = {
					@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = UserContextDataResourceDocument.class)),
					@Content(mediaType = "application/json", schema = @Schema(implementation = UserContextDataResourceDocument.class)) }),
			@ApiResponse(responseCode = "404", description = "The user does not exist.", content = {
					@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
					@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }) })
	public Response getContextData(
			@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdStr) {
		UserId userId = userIdResolver.get().resolve(userIdStr);
		// The access entry is written before the context data is loaded.
		helpdeskLogger.log(userId, "Administrator ${authentee} retrieved context-data of user ${affectedUser}.");
		// Builds the same document shape as PATCH: resource id from the user's id value plus a
		// self link to this resource.
		return Response.ok(ResourceObject.builder(userId.getValue(), retrieveFilteredContextData(userId.getValue()))
				.linkSelf(Resources.uri(uriInfo.get(), UserContextDataResource.class).build(userId)).document())
				.build();
	}

	/**
	 * Takes the user's id value (passed as the username argument), loads the user and wraps only
	 * its filtered context data. PATCH builds the same object inline.
	 */
	private UserContextData retrieveFilteredContextData(String username) {
		UserAdminService.AdminappUser user = userService.get().loadUser(username);
		UserContextData userContextData = new UserContextData();
		userContextData.setValues(user.filteredContextData());
		return userContextData;
	}

}
