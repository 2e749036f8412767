/*
 * JAX-RS endpoints under /users/{userId}/authentication-method that let an administrator read a
 * user's authentication method data, set or delete the active and additional active methods, set
 * or cancel a migration to next methods, list the methods the user may get, and add a method.
 * Every handler first turns the raw path segment into a UserId through UserIdResolver and then
 * hands the work to AuthenticationMethodService. Most write handlers ask the service whether the
 * change is allowed before making it; a refusal becomes a 400 ErrorResponse with nothing changed
 * and no helpdesk entry. A successful change is written to the helpdesk log and answered with an
 * empty response. The two read handlers wrap their data in a JSON:API resource document whose self
 * link points at this resource's base path for the user. Services, repository, resolver and URI
 * info are held as Providers and are fetched through get() at the moment they are used.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.user.tokens;

import static com.taldezo.iam.admin.api.domain.model.user.AuthenticationMethods.AuthenticationMethodId.authMethodId;

import ch.ergon.restal.jsonapi.document.data.ResourceDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;

import com.taldezo.iam.admin.api.domain.model.user.AuthenticationMethods.AuthenticationMethodId;
import com.taldezo.iam.admin.api.domain.model.user.ManagedUser;
import com.taldezo.iam.admin.api.domain.service.user.ManagedUserRepository;
import com.taldezo.iam.admin.application.service.authmethod.AuthenticationMethodService;
import com.taldezo.iam.admin.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.admin.domain.model.authmethod.AuthenticationMethod.AddAuthMethodErrorCode;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.UserAuthenticationMethodDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.UserAuthenticationMethodsResourceDocument;
import com.taldezo.iam.admin.infrastructure.service.user.UserIdResolver;
import com.taldezo.iam.admin.infrastructure.transfer.request.user.UserActiveAuthenticationMethodRequest;
import com.taldezo.iam.admin.infrastructure.transfer.request.user.UserAuthenticationMethodMigrationRequest;
import com.taldezo.iam.admin.infrastructure.transfer.request.user.tokens.AuthenticationMethodAddRequest;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.UserAuthenticationMethodData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.UserAuthenticationMethods;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.misc.adapt.Adapter;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.infrastructure.mapper.OrikaMapperUtils;
import com.taldezo.iam.common.infrastructure.resource.Resources;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;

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
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import ma.glasnost.orika.MapperFacade;
import ma.glasnost.orika.MappingContext;

/**
 * Sub-paths below are relative to this base path; /activate and /migrate each serve both a POST
 * and a DELETE, told apart only by the HTTP method.
 */
@Path("/users/{userId}/authentication-method")
public class UserAuthenticationMethodResource {

	/**
	 * URI info is read per request to build the external self links of the read documents.
	 */
	private final Provider<ExternalUriInfo>			uriInfo;
	/**
	 * Orika mapper, used only by retrieve together with a mapping context that carries extra
	 * properties.
	 */
	private final MapperFacade						mapper;
	/**
	 * Receives one entry per successful change, with ${authentee} and ${affectedUser} left as
	 * literal placeholders in the message text.
	 */
	private final HelpdeskLogger					helpdeskLogger;
	/**
	 * Reached through the private authMethodService() helper, except in retrieve, which calls
	 * get() directly.
	 */
	private final Provider<AuthenticationMethodService> authMethodService;
	/**
	 * Used only by retrieve, to load the full user that gets mapped.
	 */
	private final Provider<ManagedUserRepository>	userRepository;
	private final Provider<UserIdResolver>			userIdResolver;

	/**
	 * Constructor injection; the fields are final and set once, so the resource keeps no
	 * per-request state of its own.
	 */
	@Inject
	public UserAuthenticationMethodResource(Provider<ExternalUriInfo> uriInfo, MapperFacade mapper, HelpdeskLogger helpdeskLogger,
			Provider<AuthenticationMethodService> authMethodService, Provider<ManagedUserRepository> userRepository,
			Provider<UserIdResolver> userIdResolver) {
		this.mapper = mapper;
		this.uriInfo = uriInfo;
		this.helpdeskLogger = helpdeskLogger;
		this.authMethodService = authMethodService;
		this.userRepository = userRepository;
		this.userIdResolver = userIdResolver;
	}

	/**
	 * The 204 case documented here comes from the hasAuthMethodsBlock check in retrieve; qs=0.9 on
	 * plain JSON makes the JSON:API media type win when a client accepts both equally.
	 */
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "The response contains data on the authentication method.", content = {
					@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = UserAuthenticationMethodDataResourceDocument.class)),
					@Content(mediaType = "application/json", schema = @Schema(implementation = UserAuthenticationMethodDataResourceDocument.class))
			}),
			@ApiResponse(responseCode = "204", description = "If the user has neither an active authentication method nor an\nauthentication method migration.\n"),
			@ApiResponse(responseCode = "404", description = "The user does not exist.", content = {
					@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
					@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
			}),
	})
	@GET
	@Operation(summary = "Get auth method data", description = "Retrieves the authentication method data of a user.\n"
			+ "<div class=\"iam-resource-return\">Response containing the user's authentication method data or an error document.</div>", tags = { "Authentication Methods" })
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response retrieve(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam) {
		// The resolved id serves three purposes here: loading the user, acting as the JSON:API
		// resource id, and filling the self link.
		UserId userId = userIdResolver.get().resolve(userIdParam);
		ManagedUser user = userRepository.get().getById(userId);

		// A fresh context per request, so the property set next does not leak into other mappings.
		MappingContext mappingContext = OrikaMapperUtils.initMappingContext();
		// The additional active keys travel to the mapping under this property name; any mapping
		// code that reads them must use exactly the same string.
		mappingContext.setProperty("additionalActiveAuthMethodKeys", authMethodService.get().getAdditionalActiveAuthMethodKeys());
		// The user is adapted to PersistentUser first, so the mapper configuration from
		// PersistentUser to UserAuthenticationMethodData is the one that applies.
		UserAuthenticationMethodData entity = mapper.map(Adapter.adapt(user).to(PersistentUser.class),
				UserAuthenticationMethodData.class, mappingContext);
		// When the mapped data has no authentication methods block, the answer is 204 with no body
		// rather than an empty document.
		if (entity.hasAuthMethodsBlock()) {
			ResourceDocument<UserAuthenticationMethodData> document = ResourceObject
					.builder(userId.getValue(), entity)
					.linkSelf(Resources.uri(uriInfo.get(), UserAuthenticationMethodResource.class).build(userId))
					.document();
			return Response.ok(document).build();
		} else {
			return Response.noContent().build();
		}
	}

	@ApiResponses(value = {
			@ApiResponse(responseCode = "204", description = "The user's active authentication method has been set."),
			@ApiResponse(responseCode = "400", description = "The request was invalid or the requested authentication method is not allowed.", content = {
					@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
					@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
			}),
			@ApiResponse(responseCode = "404", description = "The user does not exist.", content = {
					@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
					@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
			}),
	})
	@POST
	@Operation(summary = "Set active method", description = "Sets a user's active authentication method.\n"
			+ "<div class=\"iam-resource-return\">An empty response or an error document.</div>", tags = { "Authentication Methods" })
	@Consumes("application/json")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Path("/activate")
	public Response setActiveMethod(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
			@Parameter(description = "Contains the user's new active authentication method.") @NotNull @Valid UserActiveAuthenticationMethodRequest request) {
		// The id is resolved before the method check, so the user id is looked up even for
		// requests that are later refused.
		UserId userId = userIdResolver.get().resolve(userIdParam);

		// The string from the request becomes an AuthenticationMethodId through the authMethodId
		// factory; a refusal returns 400 before anything is written.
		if (!authMethodService().isAllowedAsActive(userId, authMethodId(request.getMethod()))) {
			return ErrorResponse.badRequest()
					.log("The authMethod '" + request.getMethod() + "' is not allowed.")
					.build().toResponse();
		}

		// The same conversion is done a second time; the service gets the same user and method id
		// that were just checked.
		authMethodService().setAuthMethod(userId, authMethodId(request.getMethod()));
		// Logged only after setAuthMethod returns, so a refused request or an exception leaves no
		// helpdesk entry.
		helpdeskLogger.log(userId, "Administrator ${authentee} set a new authentication method for user ${affectedUser}.");
		return Response.noContent().build();
	}

	/**
	 * x-internal is carried as an extension into the generated OpenAPI description of this
	 * operation.
	 */
	@ApiResponses(value = {
			@ApiResponse(responseCode = "204", description = "The user's additional active authentication method has been set."),
			@ApiResponse(responseCode = "400", description = "The request was invalid or the requested authentication method is not allowed.", content = {
					@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
					@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
			}),
			@ApiResponse(responseCode = "404", description = "The user does not exist.", content = {
					@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
					@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
			}),
	})
	@POST
	@Operation(summary = "Set additional method", description = "Sets an additional active authentication method.\n"
			+ "<div class=\"iam-resource-return\">An empty response or an error document.</div>",
			extensions = { @Extension(properties = { @ExtensionProperty(name = "x-internal", value = "true") }) },
			tags = { "Authentication Methods" })
	@Consumes("application/json")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Path("/activate/{authMethodKey}")
	public Response setAdditionalActiveMethod(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
			@Parameter(description = "The identifier of the additional auth method property.") @PathParam("authMethodKey") String authMethodKey,
			@Parameter(description = "Contains the user's new active authentication method.") @NotNull @Valid UserActiveAuthenticationMethodRequest request) {
		UserId userId = userIdResolver.get().resolve(userIdParam);

		// Both checks must pass. Because || short-circuits, the key is only checked when the
		// method itself is allowed, and the single error message names both because the response
		// does not say which one failed.
		if (!authMethodService().isAllowedAsActive(userId, authMethodId(request.getMethod()))
				|| !authMethodService().isValidAdditionalAuthMethodKey(authMethodKey)) {
			return ErrorResponse.badRequest()
					.log("The authMethod '" + request.getMethod() + "' is not allowed or " + authMethodKey + " is not valid.")
					.build().toResponse();
		}

		// The key from the path is passed unchanged, so it picks which additional slot receives
		// the method.
		authMethodService().activateAdditionalAuthMethod(userId, authMethodKey, authMethodId(request.getMethod()));
		// The key is concatenated into the helpdesk text, so the entry records which additional
		// slot changed.
		helpdeskLogger.log(userId, "Administrator ${authentee} set a new additional authentication method (" + authMethodKey + ") for user ${affectedUser}.");
		return Response.noContent().build();
	}

	@ApiResponses(value = {
			@ApiResponse(responseCode = "204", description = "The user's active authentication method has been deleted."),
			@ApiResponse(responseCode = "404", description = "The user does not exist.", content = {
					@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
					@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
			}),
	})
	@DELETE
	@Operation(summary = "Delete active method", description = "Delete a user's active authentication method.\n"
			+ "<div class=\"iam-resource-return\">An empty response or an error document.</div>", tags = { "Authentication Methods" })
	@Consumes("application/json")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Path("/activate")
	public Response deleteAuthenticationMethod(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam) {
		// Unlike the other DELETE with a key, this one makes no permission or validity check
		// before deleting.
		UserId userId = userIdResolver.get().resolve(userIdParam);

		// Removes the user's active method; a failure inside the service ends the request before
		// the helpdesk entry is written.
		authMethodService().deleteAuthMethod(userId);
		helpdeskLogger.log(userId, "Administrator ${authentee} deleted authentication method for user ${affectedUser}.");
		return Response.noContent().build();
	}

	@ApiResponses(value = {
			@ApiResponse(responseCode = "204", description = "The user's additional active authentication method has been deleted."),
			@ApiResponse(responseCode = "400", description = "The request was invalid or the supplied authentication method is invalid.", content = {
					@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
					@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
			}),
			@ApiResponse(responseCode = "404", description = "The user does not exist.", content = {
					@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
					@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
			}),
	})
	@DELETE
	@Operation(summary = "Delete additional method", description = "Delete a user's additional active authentication method for the given identifier.\n"
			+ "<div class=\"iam-resource-return\">An empty response or an error document.</div>",
			extensions = { @Extension(properties = { @ExtensionProperty(name = "x-internal", value = "true") }) },
			tags = { "Authentication Methods" })
	@Consumes("application/json")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Path("/activate/{authMethodKey}")
	public Response deleteAdditionalAuthenticationMethod(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
			@Parameter(description = "The identifier of the additional auth method property.") @PathParam("authMethodKey") String authMethodKey) {
		// Only the key is validated here; there is no method body to check.
		UserId userId = userIdResolver.get().resolve(userIdParam);
		// An invalid key gives 400 and leaves the user's additional methods unchanged.
		if (!authMethodService().isValidAdditionalAuthMethodKey(authMethodKey)) {
			return ErrorResponse.badRequest()
					.log("" + authMethodKey + " is not valid identifier for an additional auth method.")
					.build().toResponse();
		}
		// Deletes whatever method is stored under this key for the user.
		authMethodService().deleteAdditionalAuthMethod(userId, authMethodKey);
		helpdeskLogger.log(userId, "Administrator ${authentee} deleted additional authentication method (" + authMethodKey + ") for user ${affectedUser}.");
		return Response.noContent().build();
	}

	@ApiResponses(value = {
			@ApiResponse(responseCode = "204", description = "The user's authentication method migration has been set."),
			@ApiResponse(responseCode = "400", description = "The request was invalid or at least one of the supplied authentication methods is not allowed.", content = {
					@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
					@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
			}),
			@ApiResponse(responseCode = "404", description = "The user does not exist.", content = {
					@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
					@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
			}),
	})
	@POST
	@Operation(summary = "Set method migration", description = "Sets a user's authentication method migration.\n"
			+ "<div class=\"iam-resource-return\">An empty response or an error document.</div>", tags = { "Authentication Methods" })
	@Consumes("application/json")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Path("/migrate")
	public Response setMigrationMethod(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
			@Parameter(description = "Contains the user's new authentication method migration.") @NotNull @Valid UserAuthenticationMethodMigrationRequest request) {
		// The request carries only method strings and an optional end date; both are turned into
		// domain values below.
		UserId userId = userIdResolver.get().resolve(userIdParam);
		// Collecting into a Set removes duplicates, so a request with next methods a, b, a yields
		// a set of two ids. The ids are built with the constructor here instead of the
		// authMethodId factory used by the other handlers.
		Set<AuthenticationMethodId> nextMethods = request.getNextMethods().stream()
				.map(AuthenticationMethodId::new)
				.collect(Collectors.toSet());

		// The whole set is judged at once; if any one method is refused, none of the migration is
		// stored.
		if (!authMethodService().isAllowedAsNext(userId, nextMethods)) {
			// The log text prints the set as it is rendered by toString, so its order can differ
			// from the order in the request.
			return ErrorResponse.badRequest()
					.log("At least one of the auth methods in '" + nextMethods + "' is not allowed.")
					.build().toResponse();
		}

		// A missing migrateUntil becomes an empty Optional, so the service tells "no end date"
		// apart from a given date.
		authMethodService().migrateTo(userId, Optional.ofNullable(request.getMigrateUntil()), nextMethods);
		helpdeskLogger.log(userId, "Administrator ${authentee} set a new authentication method migration for user ${affectedUser}.");
		return Response.noContent().build();
	}

	@ApiResponses(value = {
			@ApiResponse(responseCode = "204", description = "The user's next authentication method has been deleted."),
			@ApiResponse(responseCode = "404", description = "The user does not exist.", content = {
					@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
					@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
			}),
	})
	@DELETE
	@Operation(summary = "Delete next methods", description = "Delete a user's next authentication methods and the migration date.\n"
			+ "<div class=\"iam-resource-return\">An empty response or an error document.</div>", tags = { "Authentication Methods" })
	@Consumes("application/json")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Path("/migrate")
	public Response resetMigration(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam) {
		// No validation step; cancelling is sent straight to the service.
		UserId userId = userIdResolver.get().resolve(userIdParam);

		// Clears the user's next methods and migration date in one call, as the operation
		// description states.
		authMethodService().resetMigration(userId);
		helpdeskLogger.log(userId, "Administrator ${authentee} cancelled the authentication method migration for user ${affectedUser}.");
		return Response.noContent().build();
	}

	/**
	 * x-internal marks this listing as internal in the generated OpenAPI description.
	 */
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "The response contains data about the authentication methods.", content = {
					@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = UserAuthenticationMethodsResourceDocument.class)),
					@Content(mediaType = "application/json", schema = @Schema(implementation = UserAuthenticationMethodsResourceDocument.class))
			}),
			@ApiResponse(responseCode = "404", description = "The user does not exist.", content = {
					@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
					@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
			}),
	})
	@GET
	@Operation(summary = "List auth methods", description = "Retrieve the authentication methods of a user.\n"
			+ "<div class=\"iam-resource-return\">Response containing the user's authentication method data or an error document.</div>",
			extensions = { @Extension(properties = { @ExtensionProperty(name = "x-internal", value = "true") }) },
			tags = { "Authentication Methods" })
	@Path("allowed")
	@Consumes("application/json")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response getAuthenticationMethods(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam) {
		// The path "allowed" has no leading slash; JAX-RS still resolves it below the class path.
		UserId userId = userIdResolver.get().resolve(userIdParam);

		// Each of the three lists is taken from its own service call and reduced to plain
		// identifier strings in the order the service returns them.
		List<String> active = identifiersOf(authMethodService().getPossibleActiveAuthMethods(userId));
		List<String> addable = identifiersOf(authMethodService().getPossibleNewAuthMethods(userId));
		List<String> next = identifiersOf(authMethodService().getPossibleNextAuthMethods(userId));
		// The three lists go into their own fields of the response, so one method can appear in
		// more than one list.
		UserAuthenticationMethods methods = UserAuthenticationMethods.builder().active(active).addable(addable).next(next).build();

		// The self link is the same base path used by retrieve, not the allowed sub-path.
		ResourceDocument<UserAuthenticationMethods> document = ResourceObject.builder(userId.getValue(), methods)
				.linkSelf(Resources.uri(uriInfo.get(), UserAuthenticationMethodResource.class).build(userId)).document();
		return Response.ok(document).build();
	}

	/**
	 * Only plain JSON is declared here; the 200 case documented for this operation has no response
	 * body.
	 */
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "If the authentication method was added to the user."),
			@ApiResponse(responseCode = "400", description = "If the authentication method is not allowed to be added to the user.", content = {
					@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
			}),
			@ApiResponse(responseCode = "404", description = "The user or authentication method does not exist.", content = {
					@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
			}) })
	@POST
	@Operation(summary = "Add auth method", description = "Add an authentication method to the user.\n"
			+ "<div class=\"iam-resource-return\">Response containing the user's authentication method data or an error document.</div>",
			extensions = { @Extension(properties = { @ExtensionProperty(name = "x-internal", value = "true") }) },
			tags = { "Authentication Methods" })
	@Path("add")
	@Produces("application/json")
	@Consumes("application/json")
	public Response addAuthenticationMethod(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
			@Parameter(description = "The authentication method to add.") @NotNull @Valid AuthenticationMethodAddRequest add) {
		// No separate permission check comes before the add; the service both decides and performs
		// it, and reports a refusal through the returned code.
		UserId userId = userIdResolver.get().resolve(userIdParam);
		// An empty Optional means the method was added, while a present code means it was not and
		// gives the reason.
		Optional<AddAuthMethodErrorCode> errorCode = authMethodService().addAuthenticationMethod(userId, authMethodId(add.getMethod()));
		if (errorCode.isPresent()) {
			return ErrorResponse.badRequest()
					.errorCode(() -> errorCode.get().name())
					.log(String.format("Authentication method %s could not be added: %s", LogUtil.quote(add.getMethod()), errorCode.get()))
					.build().toResponse();
		}
		// This entry uses the logger's format-argument form, filling %s with the quoted method,
		// while the ${...} placeholders stay literal.
		helpdeskLogger.log(userId, "Administrator ${authentee} added authentication method %s to user ${affectedUser}.", LogUtil.quote(add.getMethod()));
		// Success here is 200 without a body, where the other write handlers answer 204.
		return Response.ok().build();
	}

	/**
	 * For each method it takes the configured id and then its string, keeping the input order; an
	 * empty input gives an empty list.
	 */
	private List<String> identifiersOf(List<AuthenticationMethod> authMethods) {
		return authMethods.stream().map(AuthenticationMethod::getConfiguredId).map(AuthenticationMethodId::getId).collect(Collectors.toList());
	}

	/**
	 * Each call fetches the service from the provider anew, so handlers that call it twice make
	 * two get() calls.
	 */
	private AuthenticationMethodService authMethodService() {
		return authMethodService.get();
	}
}
