/*
 * Exposes a JAX-RS resource that lets an administrator create, list, read, update, delete, enable
 * and disable a user's generic tokens of one type, and read, place or cancel that user's
 * activation letter order for the type. Every endpoint first turns the userId path segment into a
 * UserId through the resolver, then obtains the GenericTokenService for the tokenType segment, and
 * does all domain work through that service. Each write is checked first (token existence, body
 * ID, attribute validation or order state) before the service changes anything, and each
 * successful change is then recorded in the helpdesk log. Tokens are returned as JSON:API resource
 * objects built by one shared mapping helper that also attaches previous/next relationships.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.user.tokens;

import ch.ergon.restal.jsonapi.document.data.CollectionDocument;
import ch.ergon.restal.jsonapi.document.data.Relationship;
import ch.ergon.restal.jsonapi.document.data.ResourceDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceIdentifier;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;
import ch.ergon.restal.jsonapi.document.request.RequestDocument;

import com.taldezo.iam.admin.api.domain.model.token.generic.ActivationLetterOrderStatus;
import com.taldezo.iam.admin.api.domain.model.token.generic.GenericToken;
import com.taldezo.iam.admin.application.service.token.generic.GenericTokenService;
import com.taldezo.iam.admin.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.admin.infrastructure.factory.TokenServiceFactory;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.GenericTokenActivationLetterOrderStatusDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.GenericTokenDataCollectionDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.GenericTokenDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.service.user.UserIdResolver;
import com.taldezo.iam.admin.infrastructure.transfer.request.user.tokens.GenericTokenDataRequest;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.GenericTokenActivationLetterOrderStatusData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.GenericTokenData;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.application.jsonapi.ResourceIdentifierUtils;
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
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import ma.glasnost.orika.MapperFacade;

/**
 * Resource for retrieving and modifying generic tokens.
 * <p>
 * Generic in the sense that different token services have been defined.
 */
@Path("/users/{userId}/tokens/generic/{tokenType}")
public class GenericTokenResource {
	/**
	 * JSON:API request body used only as the example in addToken's OpenAPI request body
	 * annotation; it documents the API and is not read by any handler.
	 */
	private static final String GENERIC_TOKEN_DATA_REQUEST_EXAMPLE = "{\n" +
			"	\"data\": {\n" +
			"		\"attributes\": {\n" +
			"			\"validTo\": null,\n" +
			"			\"contextData\": {\n" +
			"			  \"mappedTown\": \"Zurich\",\n" +
			"			  \"mappedValid\": true\n" +
			"			},\n" +
			"			\"myData\": \"newValue\"\n" +
			"		  },\n" +
			"	  \"relationships\": {},\n" +
			"	  \"type\": \"user.token.generic\"\n" +
			"	}\n" +
			"}";
	/**
	 * Example single-token response for retrieveToken's OpenAPI description; it shows the shape
	 * mapTokenData produces, with previous and next as to-many relationships whose identifiers
	 * carry type user.token.generic.
	 */
	private static final String GENERIC_TOKEN_DATA_RESP_EXAMPLE = "{\n" +
			"	\"meta\": {\n" +
			"		\"type\": \"jsonapi.metadata.document\",\n" +
			"		\"timestamp\": \"2017-04-05T09:52:50.638+02:00\"\n" +
			"	},\n" +
			"	\"data\": {\n" +
			"		\"type\": \"user.token.generic\",\n" +
			"		\"id\": \"2\",\n" +
			"		\"attributes\": {\n" +
			"			\"generationDate\": \"2017-04-05T09:51:27.636+02:00\",\n" +
			"			\"activationDate\": \"2017-04-05T09:51:27.636+02:00\",\n" +
			"			\"enabled\": true,\n" +
			"			\"contextData\": {\n" +
			"				\"givenname\": \"Max\",\n" +
			"				\"email\": \"user@mail.example\"\n" +
			"			}\n" +
			"		},\n" +
			"		\"relationships\": {\n" +
			"			\"previous\": {\n" +
			"				\"data\": [\n" +
			"					{\n" +
			"						\"type\": \"user.token.generic\",\n" +
			"						\"id\": \"1\"\n" +
			"					}\n" +
			"				]\n" +
			"			},\n" +
			"			\"next\": {\n" +
			"				\"data\": [\n" +
			"					{\n" +
			"						\"type\": \"user.token.generic\",\n" +
			"						\"id\": \"3\"\n" +
			"					}\n" +
			"				]\n" +
			"			}\n" +
			"		}\n" +
			"	}\n" +
			"}\n";

	/**
	 * Example body for updateToken's OpenAPI description, with context data entries set explicitly
	 * to null, which the operation description documents as the way to delete a property.
	 */
	private static final String TOKEN_ADD_WITH_NULL_VALUES_EXAMPLE = "{\n" +
			"	\"data\": {\n" +
			"	  \"attributes\": {\n" +
			"		\"validTo\": null,\n" +
			"		\"contextData\": {\n" +
			"		  \"mappedTown\": null,\n" +
			"		  \"mappedValid\": null\n" +
			"		},\n" +
			"		\"myData\": \"newValue\"\n" +
			"	  },\n" +
			"	  \"relationships\": {},\n" +
			"	  \"type\": \"user.token.generic\"\n" +
			"	}\n" +
			"}\n";

	/**
	 * Relationship key under which mapTokenData lists the IDs of the tokens that follow a token.
	 */
	private static final String RELATIONSHIP_NEXT = "next";

	/**
	 * Relationship key for the single token that a token follows, if it has one.
	 */
	private static final String RELATIONSHIP_PREVIOUS = "previous";

	/**
	 * Example name shown for the updateToken request body example in the OpenAPI description.
	 */
	private static final String GENERIC_TOKEN_DATA_REQ_NAME = "Generic token data";

	/**
	 * Fetched with get() on every request rather than once; tokenService() asks it for the service
	 * matching the tokenType path segment.
	 */
	private final Provider<TokenServiceFactory> tokenServiceFactory;

	/**
	 * Receives one audit message per successful change, keyed by the resolved UserId, with the
	 * ${authentee} and ${affectedUser} placeholders left as literal text in the message.
	 */
	private final HelpdeskLogger helpdeskLogger;

	/**
	 * Supplies the external base URI from which addToken builds the Location and self link of a
	 * new token; fetched with get() when needed.
	 */
	private final Provider<ExternalUriInfo> uriInfo;

	/**
	 * Orika mapper; in this class it only turns the domain activation letter order status into its
	 * transfer object.
	 */
	private final MapperFacade mapper;

	/**
	 * Turns a failed attribute validation into a JSON:API error response, used by addToken and
	 * updateToken.
	 */
	private final ValidationToErrorMapper errorMapper;

	/**
	 * Converts the raw userId path segment into a UserId at the start of every endpoint, fetched
	 * with get() on each call.
	 */
	private final Provider<UserIdResolver> userIdResolver;


	/**
	 * Constructor injection; every collaborator is stored as given in a final field, and the
	 * Provider-wrapped ones are only resolved when an endpoint runs.
	 */
	@Inject
	public GenericTokenResource(final Provider<TokenServiceFactory> tokenServiceFactory,
								final HelpdeskLogger helpdeskLogger,
								final MapperFacade mapper,
								final Provider<ExternalUriInfo> uriInfo,
								final ValidationToErrorMapper errorMapper,
								final Provider<UserIdResolver> userIdResolver) {
		this.tokenServiceFactory = tokenServiceFactory;
		this.helpdeskLogger = helpdeskLogger;
		this.mapper = mapper;
		this.uriInfo = uriInfo;
		this.errorMapper = errorMapper;
		this.userIdResolver = userIdResolver;
	}

	/**
	 * Creates a token for the user. Attributes are validated by the type's service before anything
	 * is stored, so an invalid body yields an error response and neither a token nor a log entry.
	 * On success the answer is 201 with the new token's URI as the Location header and as the
	 * document's self link. The JSON media type is offered with qs=0.9, so JSON:API is preferred
	 * when a client accepts both.
	 */
	@ApiResponses(value =
			{@ApiResponse(responseCode = "201", description = "Generic token created.",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(implementation = GenericTokenDataResourceDocument.class)),
							@Content(mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(implementation = GenericTokenDataResourceDocument.class))
					}),
					@ApiResponse(responseCode = "400", description = "The request was invalid or token not added " +
							"because max token count reached.",
							content = {
									@Content(mediaType = "application/vnd.api+json",
											schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
									@Content(mediaType = MediaType.APPLICATION_JSON,
											schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
							})})
	@Operation(description = "Creates a new generic token of the given type.\n" +
			"<p>\n" +
			"Note that the attributes referring to the token attributes listed below cannot be supplied upon\n" +
			"creation or update. They are managed by the system and / or dedicated REST URIs.\n" +
			"<ul>\n" +
			"<li>generation date</li>\n" +
			"<li>first usage date</li>\n" +
			"<li>latest usage date</li>\n" +
			"<li>total usages</li>\n" +
			"<li>enabled / active</li>\n" +
			"<li>activation date</li>\n" +
			"</ul>\n" +
			"</p>\n"
			+ "<div class=\"iam-resource-return\">The created token.</div>",
			summary = "Create generic token",
			tags = "Generic Tokens")
	@POST
	@Consumes({"application/vnd.api+json", MediaType.APPLICATION_JSON})
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response addToken(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) final String userIdParam,
							 @PathParam("tokenType") final String tokenType,
							 @RequestBody(description = "Attributes of the token to be created.",
									 content = {@Content(mediaType = "application/vnd.api+json",
											 examples = @ExampleObject(name = "Token with null values",
													 value = GENERIC_TOKEN_DATA_REQUEST_EXAMPLE)),
											 @Content(mediaType = MediaType.APPLICATION_JSON,
													 examples = @ExampleObject(name = "Token with null values",
															 value = GENERIC_TOKEN_DATA_REQUEST_EXAMPLE))
											 })
							 @NotNull @Valid final RequestDocument<GenericTokenDataRequest> requestDocument) {
		// The resolved value is what goes into the Location URI below via userId.getValue(), not
		// the raw path segment.
		final UserId userId = userIdResolver.get().resolve(userIdParam);
		// The service is chosen per request from the path, so one resource class serves every
		// generic token type.
		final GenericTokenService tokenService = tokenService(tokenType);
		// A body whose data has no attributes becomes an empty map here instead of being rejected;
		// whether that is acceptable is left to validateAttributes.
		final Map<String, Object> attributes = getAttributes(requestDocument);
		final ValidationResult validation = tokenService.validateAttributes(attributes);
		if (!validation.isValid()) {
			// Returns the errors through the JSON:API attributes variant of the error mapper; at
			// this point nothing has been created or logged.
			return errorMapper.withJsonApiAttributesMapper().mapToResponse(validation.getErrors());
		}
		// The returned token supplies the ID used for both the resource URI and the response body,
		// so the ID is only known after this call.
		final GenericToken token = tokenService.addToken(userId, attributes);
		// Logged only after addToken returns, so a failing creation leaves no helpdesk entry; the
		// token type from the path is passed through LogUtil.quote before being joined in.
		helpdeskLogger.log(userId, "Administrator ${authentee} added a new generic token of type " +
				LogUtil.quote(tokenType) + " to user ${affectedUser}.");
		// build() fills the path template variables in order, userId then tokenType; e.g. user
		// value 42, type abc and token ID 7 give a URI ending in users/42/tokens/generic/abc/7.
		final URI resourceUri = Resources.uri(uriInfo.get(), GenericTokenResource.class)
				.path(token.getTokenId()).build(userId.getValue(), tokenType);
		// The same URI object is used for the Location header and the body's self link, so the two
		// always agree.
		return Response.created(resourceUri)
				.entity(mapTokenData(token).linkSelf(resourceUri).document())
				.build();
	}

	/**
	 * Extracts the raw attribute map from a request document; shared by addToken and updateToken
	 * so both treat a missing attributes object the same way.
	 */
	private Map<String, Object> getAttributes(final RequestDocument<GenericTokenDataRequest> requestDocument) {
		// A data element without attributes yields an immutable empty map instead of null.
		if (requestDocument.getDataAttributes() == null) {
			return Collections.emptyMap();
		}
		// Otherwise the attribute values are passed on as parsed, including keys explicitly set to
		// null.
		return requestDocument.getDataAttributes().getValues();
	}

	/**
	 * Lists every token of the type for the user as a JSON:API collection document; when the
	 * service returns an empty list the answer is still 200 with an empty collection.
	 */
	@ApiResponses(value =
			{@ApiResponse(responseCode = "200", description = "Retrieved all generic tokens.",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(implementation = GenericTokenDataCollectionDocument.class)),
							@Content(mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(implementation = GenericTokenDataCollectionDocument.class))
					}),
					@ApiResponse(responseCode = "404", description = "The user does not exist.",
							content = {
									@Content(mediaType = "application/vnd.api+json",
											schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
									@Content(mediaType = MediaType.APPLICATION_JSON,
											schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
							})})
	@Operation(description = "Retrieves all generic tokens of the given type for the specified user.\n" +
			"<div class=\"iam-resource-return\">A collection document with all generic tokens of the user.</div>",
			summary = "List generic tokens",
			tags = "Generic Tokens")
	@GET
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response retrieveTokens(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) final String userIdParam,
								   @Parameter(description = "The type of this token.")
								   @PathParam("tokenType") final String tokenType) {

		final UserId userId = userIdResolver.get().resolve(userIdParam);
		final GenericTokenService tokenService = tokenService(tokenType);
		// The service returns the user's tokens for this type; the response keeps the list order.
		final List<GenericToken> tokens = tokenService.getTokens(userId);
		// A collection document holds resource objects, so each token is built with build() below
		// instead of being wrapped in its own document.
		final CollectionDocument<GenericTokenData> document = new CollectionDocument<>();
		// Entries get their previous/next relationships from mapTokenData but no self link, unlike
		// the document returned by addToken.
		tokens.forEach(token -> document.add(mapTokenData(token).build()));
		return Response.ok(document).build();
	}

	/**
	 * Returns one token as a resource document, including its previous/next relationships, or a
	 * 404 error document when the service finds no token with that ID for the user.
	 */
	@ApiResponses(value =
			{@ApiResponse(responseCode = "200", description = "Retrieved the specified token.",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(implementation = GenericTokenDataResourceDocument.class),
									examples = @ExampleObject(name = "Generic token", value = GENERIC_TOKEN_DATA_RESP_EXAMPLE)),
							@Content(mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(implementation = GenericTokenDataResourceDocument.class),
									examples = @ExampleObject(name = "Generic token", value = GENERIC_TOKEN_DATA_RESP_EXAMPLE))
					}),
					@ApiResponse(responseCode = "404", description = "The user does not exist or there is no token with this ID.",
							content = {
									@Content(mediaType = "application/vnd.api+json",
											schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
									@Content(mediaType = MediaType.APPLICATION_JSON,
											schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
							})})
	@Operation(description = "Retrieves a specific generic token by ID.\n"
			+ "<div id=\"tokenRelationship\">\n"
			+ "<p>\n"
			+ "Tokens can be related by a 'previous'/'next' relationship. I.e. a token can be succeeded by\n"
			+ "another token (e.g. after expiration). This relationship (if available) is expressed by\n"
			+ "a \"relationships\" element within \"data\". The \"relationships\" element can contain a \"next\"\n"
			+ "and/or \"previous\" element that refer to one or many token resource(s). See example response for more details.\n"
			+ "</p>\n"
			+ "</div>\n"
			+ "<div class=\"iam-resource-return\">The requested generic token.</div>",
			summary = "Get specific token",
			tags = "Generic Tokens")
	@GET
	@Path("{tokenId}")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response retrieveToken(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) final String userIdParam,
								  @Parameter(description = "The ID of the requested token.") @PathParam("tokenId") final String tokenId,
								  @Parameter(description = "The type of the requested token.") @PathParam("tokenType") final String tokenType) {
		final UserId userId = userIdResolver.get().resolve(userIdParam);
		final GenericTokenService tokenService = tokenService(tokenType);
		// Lookup goes through the type's service with both user and token ID; an empty Optional is
		// the only not-found signal handled here.
		final Optional<GenericToken> token = tokenService.findToken(userId, tokenId);
		if (token.isEmpty()) {
			// The 404 is built without a detail message or log text.
			return ErrorResponse.notFound().build().toResponse();
		}
		// Unlike addToken, no self link is attached to this single-token document.
		final ResourceDocument<GenericTokenData> document = mapTokenData(token.get()).document();
		return Response.ok(document).build();
	}

	/**
	 * Deletes a token after confirming it exists, so an unknown ID is answered with 404 instead of
	 * being handed to deleteToken; success returns 204 with no body.
	 */
	@ApiResponses(value = {
			@ApiResponse(responseCode = "204", description = "The token has been deleted."),
			@ApiResponse(responseCode = "404", description = "The user does not exist or there is no token with this ID.",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					})})
	@Operation(description = "Deletes a user's generic token.\n" +
			"<div class=\"iam-resource-return\">An empty response</div>",
			summary = "Delete generic token",
			tags = "Generic Tokens")
	@DELETE
	@Path("{tokenId}")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response deleteToken(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) final String userIdParam,
								@Parameter(description = "The ID of the token to be deleted.") @PathParam("tokenId") final String tokenId,
								@Parameter(description = "The type of the token to be deleted.") @PathParam("tokenType") final String tokenType) {
		final UserId userId = userIdResolver.get().resolve(userIdParam);
		final GenericTokenService tokenService = tokenService(tokenType);
		// Runs before the delete so a missing token yields 404 and neither a service change nor a
		// log entry.
		if (tokenService.findToken(userId, tokenId).isEmpty()) {
			return ErrorResponse.notFound().build().toResponse();
		}
		// Only reached for a token that findToken just returned for this user and type.
		tokenService.deleteToken(userId, tokenId);
		// Token ID and type come straight from the request path and are passed through
		// LogUtil.quote before being joined into the message.
		helpdeskLogger.log(userId, "Administrator ${authentee} deleted generic token " + LogUtil.quote(tokenId) +
				" of type " + LogUtil.quote(tokenType) + " from user ${affectedUser}.");
		return Response.noContent().build();
	}

	/**
	 * Enables a token through POST on the enable sub-path; the DELETE on the same path in
	 * disableToken reverses it, so the enabled state is handled as a sub-resource. A missing token
	 * yields 404, success 204 with no body.
	 */
	@ApiResponses(value = {
			@ApiResponse(responseCode = "204", description = "The token has been enabled."),
			@ApiResponse(responseCode = "400", description = "The request was invalid.",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					}),
			@ApiResponse(responseCode = "404", description = "The user does not exist or there is no token with this ID.",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					})})
	@Operation(description = "Enables a generic token.\n<div class=\"iam-resource-return\">An empty response.</div>",
			summary = "Enable generic token",
			tags = "Generic Tokens")
	@POST
	@Path("{tokenId}/enable")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response enableToken(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) final String userIdParam,
								@Parameter(description = "The ID of the requested token.") @PathParam("tokenId") final String tokenId,
								@Parameter(description = "The type of the token to be enabled.")
								@PathParam("tokenType") final String tokenType) {
		final UserId userId = userIdResolver.get().resolve(userIdParam);
		final GenericTokenService tokenService = tokenService(tokenType);
		// Checked first so a missing token yields 404 with no service change and no log entry.
		if (tokenService.findToken(userId, tokenId).isEmpty()) {
			return ErrorResponse.notFound().build().toResponse();
		}
		// The service call returns nothing here; the response carries no token data, only the 204
		// status.
		tokenService.enableToken(userId, tokenId);
		// Written after the service call returns, so the log records only enables that did not
		// throw.
		helpdeskLogger.log(userId, "Administrator ${authentee} enabled generic token " + LogUtil.quote(tokenId) +
				" of type " + LogUtil.quote(tokenType) + " of user ${affectedUser}.");
		return Response.noContent().build();
	}

	/**
	 * Mirror of enableToken on the same path with DELETE: the same existence check, 404 and 204
	 * handling, but it calls disableToken and logs a disable entry.
	 */
	@ApiResponses(value = {
			@ApiResponse(responseCode = "204", description = "The token has been disabled."),
			@ApiResponse(responseCode = "404", description = "The user does not exist or there is no token with this ID.",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					})})
	@Operation(description = "Disables a generic token.\n<div class=\"iam-resource-return\">An empty response.</div>",
			summary = "Disable generic token",
			tags = "Generic Tokens")
	@DELETE
	@Path("{tokenId}/enable")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response disableToken(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) final String userIdParam,
								 @Parameter(description = "The ID of the token to be disabled.")
								 @PathParam("tokenId") final String tokenId,
								 @Parameter(description = "The type of the token to be disabled.")
								 @PathParam("tokenType") final String tokenType) {
		final UserId userId = userIdResolver.get().resolve(userIdParam);
		final GenericTokenService tokenService = tokenService(tokenType);
		// Existence is checked before disabling, exactly as in enableToken, so both directions
		// report a missing token with 404.
		if (tokenService.findToken(userId, tokenId).isEmpty()) {
			return ErrorResponse.notFound().build().toResponse();
		}
		// Only reached for a token that findToken returned for this user and type.
		tokenService.disableToken(userId, tokenId);
		// Token ID and type from the path are quoted before being joined into the audit text.
		helpdeskLogger.log(userId, "Administrator ${authentee} disabled generic token " + LogUtil.quote(tokenId) +
				" of type " + LogUtil.quote(tokenType) + " of user ${affectedUser}.");
		return Response.noContent().build();
	}

	/**
	 * Partially updates a token. The checks run in a fixed order: body ID against path ID (400),
	 * token existence (404), attribute validation (error document), and only then the update, so a
	 * rejected request never reaches updateToken or the helpdesk log. Success returns 200 with the
	 * updated token as a resource document.
	 */
	@ApiResponses(value =
			{@ApiResponse(responseCode = "200", description = "The token was updated successfully. The " +
					"complete updated token is returned.",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(implementation = GenericTokenDataResourceDocument.class)),
							@Content(mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(implementation = GenericTokenDataResourceDocument.class))
					}),
					@ApiResponse(responseCode = "404", description = "The user does not exist or there is no token with this ID.",
							content = {
									@Content(mediaType = "application/vnd.api+json",
											schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
									@Content(mediaType = MediaType.APPLICATION_JSON,
											schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
							})})
	@Operation(description = "Updates properties on a generic token.\n" +
			"To delete a property, explicitly set it to <tt>null</tt>.\n"
			+ "<p>\n"
			+ "Note that the attributes referring to the token attributes listed below cannot be supplied upon\n"
			+ "creation or update. They are managed by the system and / or dedicated REST URIs.\n"
			+ "<ul>\n"
			+ "<li>generation date</li>\n"
			+ "<li>first usage date</li>\n"
			+ "<li>latest usage date</li>\n"
			+ "<li>total usages</li>\n"
			+ "<li>enabled / active</li>\n"
			+ "<li>activation date</li>\n"
			+ "</ul>\n"
			+ "</p>\n"
			+ "<div class=\"iam-resource-return\">The updated token or an error document.</div>",
			summary = "Update token properties",
			tags = "Generic Tokens")
	@PATCH
	@Path("{tokenId}")
	@Consumes({"application/vnd.api+json", MediaType.APPLICATION_JSON})
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response updateToken(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) final String userIdParam,
								@Parameter(description = "The ID of the token to update.") @PathParam("tokenId") final String tokenId,
								@NotNull @Valid @RequestBody(description = "The document containing the attributes that should be updated. Omitted attributes are left unchanged. See example for details",
										content = {@Content(mediaType = "application/vnd.api+json",
												examples = @ExampleObject(name = GENERIC_TOKEN_DATA_REQ_NAME,
														value = TOKEN_ADD_WITH_NULL_VALUES_EXAMPLE)),
												@Content(mediaType = MediaType.APPLICATION_JSON,
														examples = @ExampleObject(name = GENERIC_TOKEN_DATA_REQ_NAME,
																value = TOKEN_ADD_WITH_NULL_VALUES_EXAMPLE))}) final RequestDocument<GenericTokenDataRequest> request,
								@Parameter(description = "The type of the token.") @PathParam("tokenType") final String tokenType) {

		final UserId userId = userIdResolver.get().resolve(userIdParam);
		final GenericTokenService tokenService = tokenService(tokenType);
		// The body must repeat the token ID from the URL: path ID 5 with body ID 6, or with no
		// body ID, is rejected with 400 before any lookup, so here a nonexistent token gets 400
		// rather than 404 when the IDs disagree.
		if ((request.getData().getId() == null) || (!request.getData().getId().equals(tokenId))) {
			return ErrorResponse.badRequest()
					.log("Inconsistent ID in URL and body.")
					.build()
					.toResponse();
		}
		// Existence is checked before validation, so an unknown token yields 404 even when its
		// attributes would also be invalid.
		if (tokenService.findToken(userId, tokenId).isEmpty()) {
			return ErrorResponse.notFound().build().toResponse();
		}
		// Only the supplied attributes are passed on; per the operation description, omitted
		// attributes stay unchanged and explicit nulls delete a property, which is left to the
		// service.
		final Map<String, Object> attributes = getAttributes(request);
		// Uses the same validateAttributes call as creation, so add and update accept the same
		// attribute rules.
		final ValidationResult validation = tokenService.validateAttributes(attributes);
		if (!validation.isValid()) {
			return errorMapper.withJsonApiAttributesMapper().mapToResponse(validation.getErrors());
		}
		// The response is built from the token returned by updateToken rather than from a second
		// findToken call.
		final GenericToken token = tokenService.updateToken(userId, tokenId, attributes);
		helpdeskLogger.log(userId, "Administrator ${authentee} updated token with id " + LogUtil.quote(tokenId) +
				" of type " + LogUtil.quote(tokenType) + " for user ${affectedUser}.");
		// Status 200 with the document, but without a self link or Location header, unlike
		// addToken.
		return Response.ok().entity(mapTokenData(token).document()).build();
	}

	/**
	 * Reports the user's activation letter order status for this token type; it takes no token ID
	 * and answers 200 with whatever status the service returns.
	 */
	@ApiResponses(value = {@ApiResponse(responseCode = "200", description = "Retrieved the activation letter order " +
			"status.",
			content = {
					@Content(mediaType = "application/vnd.api+json",
							schema =
							@Schema(implementation = GenericTokenActivationLetterOrderStatusDataResourceDocument.class)),
					@Content(mediaType = MediaType.APPLICATION_JSON,
							schema =
							@Schema(implementation = GenericTokenActivationLetterOrderStatusDataResourceDocument.class))
			}),
			@ApiResponse(responseCode = "404", description = "The user does not exist.",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					})})
	@Operation(description = "Retrieves the activation letter order status.\n"
			+ "<div class=\"iam-resource-return\">The activation letter order status.</div>",
			summary = "Check order status",
			tags = "Generic Tokens")
	@GET
	@Path("activation-letters/order")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response retrieveActivationLetterOrderStatus(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) final String userIdParam,
														@Parameter(description = "The type of the token.")
														@PathParam("tokenType") final String tokenType) {
		final UserId userId = userIdResolver.get().resolve(userIdParam);
		final GenericTokenService tokenService = tokenService(tokenType);
		// The status is requested per user and token type; no check against individual tokens is
		// made.
		final ActivationLetterOrderStatus status = tokenService.getActivationLetterOrderStatus(userId);
		// The domain status is copied into its transfer type by the Orika mapper before being
		// wrapped in a document.
		final GenericTokenActivationLetterOrderStatusData orderData = mapper.map(status,
				GenericTokenActivationLetterOrderStatusData.class);
		// The resource ID is derived from the transfer object by ResourceIdentifierUtils rather
		// than taken from the domain status.
		final ResourceDocument<GenericTokenActivationLetterOrderStatusData> document = ResourceObject.builder(
				ResourceIdentifierUtils.getIdFor(orderData), orderData).document();
		return Response.ok(document).build();
	}

	/**
	 * Orders a new activation letter only when none is currently ordered; an existing order yields
	 * 400 with a logged reason and leaves the order untouched. Success returns 204.
	 */
	@ApiResponses(value =
			{@ApiResponse(responseCode = "204", description = "A new activation letter has been ordered."),
					@ApiResponse(responseCode = "400", description = "An activation letter is already ordered.",
							content = {
									@Content(mediaType = "application/vnd.api+json",
											schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
									@Content(mediaType = MediaType.APPLICATION_JSON,
											schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
							}),
					@ApiResponse(responseCode = "404", description = "The user does not exist.",
							content = {
									@Content(mediaType = "application/vnd.api+json",
											schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
									@Content(mediaType = MediaType.APPLICATION_JSON,
											schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
							})})
	@Operation(description = "Orders a new activation letter.\n<div class=\"iam-resource-return\">An empty response.</div>",
			summary = "Order activation letter",
			tags = "Generic Tokens")
	@POST
	@Path("activation-letters/order")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response orderActivationLetter(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) final String userIdParam,
										  @Parameter(description = "The type of the token.")
										  @PathParam("tokenType") final String tokenType) {
		final UserId userId = userIdResolver.get().resolve(userIdParam);
		final GenericTokenService tokenService = tokenService(tokenType);
		// The status is read first so the already-ordered case is rejected before
		// orderNewActivationLetter runs.
		final ActivationLetterOrderStatus status = tokenService.getActivationLetterOrderStatus(userId);
		if (status.isOrdered()) {
			// The log text goes to the server log through the error builder; the client receives a
			// plain 400 error document.
			return ErrorResponse.badRequest()
					.log("Activation letter is already ordered.")
					.build()
					.toResponse();
		}
		// Only reached when the status reported no open order.
		tokenService.orderNewActivationLetter(userId);
		// Records the order for the resolved user; the token type is quoted before being joined
		// into the message.
		helpdeskLogger.log(userId, "Administrator ${authentee} ordered a new activation letter for user " +
				"${affectedUser} and type " + LogUtil.quote(tokenType) + ".");
		return Response.noContent().build();
	}

	/**
	 * Inverse of orderActivationLetter: cancels only when an order exists, otherwise answers 400,
	 * and returns 204 after cancelling.
	 */
	@ApiResponses(value =
			{@ApiResponse(responseCode = "204", description = "The order has been cancelled."),
					@ApiResponse(responseCode = "400", description = "No activation letter is currently ordered.",
							content = {
									@Content(mediaType = "application/vnd.api+json",
											schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
									@Content(mediaType = MediaType.APPLICATION_JSON,
											schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
							}),
					@ApiResponse(responseCode = "404", description = "The user does not exist.",
							content = {
									@Content(mediaType = "application/vnd.api+json",
											schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
									@Content(mediaType = MediaType.APPLICATION_JSON,
											schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
							})})
	@Operation(description = "Cancels the order of an activation letter.\n"
			+ "<div class=\"iam-resource-return\">An empty response.</div>",
			summary = "Cancel letter order",
			tags = "Generic Tokens")
	@DELETE
	@Path("activation-letters/order")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response unorderActivationLetter(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) final String userIdParam,
											@Parameter(description = "The type of the token.")
											@PathParam("tokenType") final String tokenType) {
		final UserId userId = userIdResolver.get().resolve(userIdParam);
		final GenericTokenService tokenService = tokenService(tokenType);
		final ActivationLetterOrderStatus status = tokenService.getActivationLetterOrderStatus(userId);
		// With no open order there is nothing to cancel, so the request is refused before
		// cancelActivationLetterOrder is called.
		if (!status.isOrdered()) {
			return ErrorResponse.badRequest()
					.log("No activation letter is currently ordered.")
					.build()
					.toResponse();
		}
		// Only reached when the status reported an open order.
		tokenService.cancelActivationLetterOrder(userId);
		// Logged after the cancellation returns, with the token type quoted into the message.
		helpdeskLogger.log(userId, "Administrator ${authentee} cancelled the ordered activation letter for user " +
				"${affectedUser} and type " + LogUtil.quote(tokenType) + ".");
		return Response.noContent().build();
	}

	/**
	 * Builds the JSON:API resource object for a token: ID from getTokenId, attributes from the
	 * token's mapped attributes, plus previous and next relationships. It returns the builder, not
	 * a finished object, so each caller picks the final form: build() for collection entries,
	 * document() for single responses, or linkSelf(...).document() in addToken.
	 */
	private ResourceObject.Builder<GenericTokenData> mapTokenData(final GenericToken token) {
		// The transfer data is created from the token's mapped attributes, so the response shows
		// those values.
		final GenericTokenData data = GenericTokenData.genericTokenData(token.getMappedAttributes());
		final ResourceObject.Builder<GenericTokenData> builder = ResourceObject.builder(token.getTokenId(), data);
		// The optional single predecessor becomes a list of zero or one ID so the same to-many
		// helper handles both directions; e.g. previous ID 1 becomes a previous relationship with
		// one identifier, while an absent one adds no previous key at all.
		addTokenRelationships(token.getPreviousTokenId().isPresent()
				? Collections.singletonList(token.getPreviousTokenId().get()) : Collections.emptyList(), builder,
				RELATIONSHIP_PREVIOUS);
		// Successor IDs are already a list; e.g. [3, 4] produce a next relationship with two
		// identifiers in that order, and an empty list adds no next key.
		addTokenRelationships(token.getNextTokenIds(), builder, RELATIONSHIP_NEXT);
		return builder;
	}

	/**
	 * Adds a to-many relationship under the given name pointing to the given token IDs. The list
	 * must be non-null; an empty list is how a caller expresses that there are no related tokens.
	 */
	private void addTokenRelationships(final List<String> tokenIds,
									   final ResourceObject.Builder<GenericTokenData> builder,
									   final String identifier) {

		// A to-many relationship is used even for the single previous token, matching the array
		// form shown in the response example.
		final Relationship.ToManyRelationship tokenRelationship = new Relationship.ToManyRelationship();

		// Each ID becomes an identifier of type user.token.generic, the same type used in the
		// documented examples; the stream keeps the input order.
		final List<ResourceIdentifier> ris = tokenIds.stream().map(nextTokenId -> {
			final ResourceIdentifier ri = new ResourceIdentifier();
			ri.setId(nextTokenId);
			ri.setType("user.token.generic");
			return ri;
		}).collect(Collectors.toList());

		// The relationship is filled before the emptiness check; with no entries it is simply
		// dropped and never reaches the builder.
		tokenRelationship.setData(ris);
		// only add the relationship if there are related tokens
		if (!ris.isEmpty()) {
			builder.withRelationship(identifier, tokenRelationship);
		}
	}

	/**
	 * Maps the tokenType path segment to a TokenType and asks the factory for its service. Every
	 * endpoint calls this right after resolving the user, so whatever these two calls do with an
	 * unsupported type happens before any token operation.
	 */
	private GenericTokenService tokenService(final String tokenType) {
		return tokenServiceFactory.get().getServiceForType(AuthenticationMethod.TokenType.tokenType(tokenType));
	}
}
