/*
 * Serves administrator REST endpoints for one user's matrix cards under
 * /users/{userId}/tokens/matrix: listing, generating and deleting cards, reading and resetting
 * usage, and reading, placing and cancelling a card order. Every handler first turns the raw
 * userId path string into a UserId through UserIdResolver. It then calls MatrixCardAdminService,
 * which hands back the user's MatrixCards aggregate, and uses RestMapper to turn that aggregate,
 * or one card from it, into a JSON:API document. The service, the current administrator and the
 * resolver are held as Providers and fetched on each request. The generate, delete, order and
 * cancel handlers write a helpdesk log entry only after the service call has returned without
 * throwing.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.user.tokens;

import ch.ergon.restal.jsonapi.document.data.CollectionDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceDocument;

import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.admin.application.service.matrixcard.MatrixCardAdminService;
import com.taldezo.iam.admin.domain.model.token.matrixcard.MatrixCard;
import com.taldezo.iam.admin.domain.model.token.matrixcard.MatrixCards;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.MatrixCardDataCollectionDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.MatrixCardDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.MatrixCardOrderDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.MatrixCardUsageDataCollectionDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.MatrixCardUsageDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.service.user.UserIdResolver;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.MatrixCardData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.MatrixCardOrderData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.MatrixCardUsageData;
import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.mapper.entity.RestMapper;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.domain.model.identity.DefaultStringIdentity;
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
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

@Path("/users/{userId}/tokens/matrix")
public class UserMatrixTokenResource {

	/**
	 * Regular expression for the matrixCardId path segment: one or more digits. A request such as
	 * DELETE .../cards/abc does not match the path template, so it never reaches delete, and the
	 * identity built there always comes from a numeric string.
	 */
	private static final String ID = "[0-9]+";

	/**
	 * Every use goes through service(), so each call site gets the instance from the provider
	 * rather than one kept since construction.
	 */
	private final Provider<MatrixCardAdminService> service;
	/**
	 * Only the administrator's name is read, and it is passed into the delete and order service
	 * calls.
	 */
	private final Provider<CurrentAdministrator> administrator;
	private final RestMapper mapper;
	/**
	 * Messages carry ${authentee} and ${affectedUser} placeholders that this class never fills in;
	 * it passes only the UserId, plus extra %s arguments where the message has them.
	 */
	private final HelpdeskLogger helpdeskLogger;
	private final Provider<UserIdResolver> userIdResolver;

	/**
	 * Only stores the injected dependencies; no provider is called here, so resolver, service and
	 * administrator are first fetched when a request arrives.
	 */
	@Inject
	public UserMatrixTokenResource(
			final Provider<MatrixCardAdminService> service,
			final Provider<CurrentAdministrator> administrator,
			final RestMapper mapper,
			final HelpdeskLogger helpdeskLogger,
			final Provider<UserIdResolver> userIdResolver
	) {
		this.service = service;
		this.administrator = administrator;
		this.mapper = mapper;
		this.helpdeskLogger = helpdeskLogger;
		this.userIdResolver = userIdResolver;
	}

	@GET
	@Path("/cards")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Operation(
			summary = "List matrix cards",
			tags = "Matrix Cards",
			description = """
					Retrieves all matrix cards of the user.
					<div class="iam-resource-return">A collection document with all matrix cards of the user.</div>""",
			extensions = @Extension(properties = {@ExtensionProperty(name = "x-internal", value = "true")})
	)
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "Retrieved matrix cards.",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(implementation = MatrixCardDataCollectionDocument.class)),
							@Content(mediaType = "application/json",
									schema = @Schema(implementation = MatrixCardDataCollectionDocument.class))}
			),
			@ApiResponse(responseCode = "404", description = "The user does not exist.",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							),
							@Content(mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							)
					}
			)
	})
	public Response getAll(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) final String userIdParam) {
		// The path parameter is documented as a plain string schema, so this class does no format
		// checking of its own and leaves that to the resolver; this call comes before any service
		// call in every handler.
		UserId userId = userIdResolver.get().resolve(userIdParam);

		MatrixCards matrixCards = service().get(userId);
		// Maps every card returned by getAllMatrixCards into one collection document; the
		// aggregate itself is not exposed here, unlike the usage and order endpoints.
		CollectionDocument<MatrixCardData> document = mapper.forEntities(matrixCards.getAllMatrixCards(), MatrixCardData.class)
				.toCollection();
		return Response.ok(document).build();
	}

	@POST
	@Path("/cards")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Operation(
			summary = "Generate matrix card",
			tags = "Matrix Cards",
			description = """
					Generate a matrix card. Currently, a user may only
					have up to two matrix cards at the same time.
					<div class="iam-resource-return">the generated matrix card.</div>""",
			extensions = @Extension(properties = {@ExtensionProperty(name = "x-internal", value = "true")})
	)
	@ApiResponses({
			@ApiResponse(responseCode = "201", description = "If the matrix card was generated.",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(implementation = MatrixCardDataResourceDocument.class)),
							@Content(mediaType = "application/json",
									schema = @Schema(implementation = MatrixCardDataResourceDocument.class))}
			),
			@ApiResponse(responseCode = "403", description = "If attempting to generate more than 2 matrix cards for a user.",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							),
							@Content(mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							)
					}
			),
			@ApiResponse(responseCode = "404", description = "The user does not exist.",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							),
							@Content(mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							)
					}
			)
	})
	public Response generate(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) final String userIdParam) {
		UserId userId = userIdResolver.get().resolve(userIdParam);

		// generate returns the whole updated aggregate rather than the new card, so the card to
		// send back is picked out of it below.
		MatrixCards matrixCards = service().generate(userId);
		// Comes after generate, so an exception from the service leaves no helpdesk entry claiming
		// a card was generated.
		helpdeskLogger.log(userId, "Administrator ${authentee} generated a matrix card for user ${affectedUser}.");

		// Returns the next card when one exists, otherwise the current card. Because orElse
		// receives its argument already evaluated, getCurrentCard() must hold a card whenever this
		// line runs, whether or not a next card exists; otherwise Optional.get throws
		// NoSuchElementException.
		MatrixCard card = matrixCards.getNextCard()
				.orElse(matrixCards.getCurrentCard().get());

		ResourceDocument<MatrixCardData> document = mapper.forEntity(card, MatrixCardData.class).toResourceDocument();
		// Answers 201 with the card document as body and sets no Location header.
		return Response.status(Response.Status.CREATED).entity(document).build();
	}

	@DELETE
	@Path("/cards/{matrixCardId: " + ID + "}")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Operation(
			summary = "Delete matrix card",
			tags = "Matrix Cards",
			description = """
					Deletes a user's matrix card.
					<div class="iam-resource-return">An empty response</div>""",
			extensions = @Extension(properties = {@ExtensionProperty(name = "x-internal", value = "true")})
	)
	@ApiResponses({
			@ApiResponse(responseCode = "204", description = "The matrix card has been deleted."),
			@ApiResponse(responseCode = "404", description = "The user or its matrix card does not exist.",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							),
							@Content(mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							)
					}
			)
	})
	public Response delete(
			@PathParam("userId") @Parameter(schema = @Schema(type = "string")) final String userIdParam,
			@Parameter(description = "The ID of the matrix card to be deleted.")
			@PathParam("matrixCardId") final String matrixCardIdParam
	) {
		UserId userId = userIdResolver.get().resolve(userIdParam);

		// Loads the user's cards first so the requested id can be checked against this user's
		// cards before anything is deleted.
		MatrixCards matrixCards = service().get(userId);
		// Wraps the digit-only string from the path as a MatrixCard identity with no numeric
		// parsing, so a very long digit string cannot overflow here.
		Identity<MatrixCard> matrixCardId = DefaultStringIdentity.identity(matrixCardIdParam, MatrixCard.class);
		// An id that exists but belongs to another user's cards fails this check too, because
		// membership is tested on this user's aggregate only.
		if (!matrixCards.hasCardWithId(matrixCardId)) {
			// Uses ErrorResponse to build the error, whereas getOrder answers its 404 with a bare
			// status and no error document.
			return ErrorResponse.notFound().build().toResponse();
		}
		// The deletion request carries the target user, the card id and the acting administrator's
		// name; the service is fetched again here, so the check above and this call use separate
		// provider lookups.
		service().delete(new MatrixCardAdminService.MatrixCardDeletion(userId, matrixCardId, administrator.get().getName()));

		// LogUtil.quote formats the card id before it is put into the %s slot of the message.
		helpdeskLogger.log(userId, "Administrator ${authentee} deleted matrix card %s of user ${affectedUser}.",
				LogUtil.quote(matrixCardId));

		// Answers 204 with no body.
		return Response.noContent().build();
	}

	@GET
	@Path("/usage")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Operation(
			summary = "Get usage info",
			tags = "Matrix Cards",
			description = """
					Retrieves usage information about matrix cards.
					<div class="iam-resource-return">Matrix card usage information of the user.</div>""",
			extensions = @Extension(properties = {@ExtensionProperty(name = "x-internal", value = "true")})
	)
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "Retrieved matrix card usage information.",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(implementation = MatrixCardUsageDataResourceDocument.class)),
							@Content(mediaType = "application/json",
									schema = @Schema(implementation = MatrixCardUsageDataResourceDocument.class))}
			),
			@ApiResponse(responseCode = "404", description = "The user does not exist.",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							),
							@Content(mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							)
					}
			)
	})
	public Response getUsage(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) final String userIdParam) {
		UserId userId = userIdResolver.get().resolve(userIdParam);

		MatrixCards matrixCards = service().get(userId);
		// Maps the whole MatrixCards aggregate, not a single card, into the usage document.
		ResourceDocument<MatrixCardUsageData> document = mapper.forEntity(matrixCards, MatrixCardUsageData.class)
				.toResourceDocument();
		return Response.ok(document).build();
	}

	@POST
	@Path("/usage/reset-unanswered-challenges")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Operation(
			summary = "Reset card challenges",
			tags = "Matrix Cards",
			description = """
					Resets unanswered matrix card challenges.
					<div class="iam-resource-return">Matrix card usage information of the user.</div>""",
			extensions = @Extension(properties = {@ExtensionProperty(name = "x-internal", value = "true")})
	)
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "If the reset was successful and returning the updated matrix card usage.",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(implementation = MatrixCardUsageDataCollectionDocument.class)),
							@Content(mediaType = "application/json",
									schema = @Schema(implementation = MatrixCardUsageDataCollectionDocument.class))}
			),
			@ApiResponse(responseCode = "404", description = "The user does not exist.",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							),
							@Content(mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							)
					}
			)
	})
	public Response resetUnansweredChallenges(@PathParam("userId") @Parameter(schema = @Schema(type = "string"))
											  final String userIdParam) {
		UserId userId = userIdResolver.get().resolve(userIdParam);

		// The reset returns the updated aggregate, which goes through the same usage mapping as
		// getUsage, so the response shows usage after the reset. Unlike the other changing
		// endpoints, this one writes no helpdesk entry.
		MatrixCards matrixCards = service().resetUnansweredChallenges(userId);
		ResourceDocument<MatrixCardUsageData> document = mapper.forEntity(matrixCards, MatrixCardUsageData.class)
				.toResourceDocument();
		return Response.ok(document).build();
	}

	@GET
	@Path("/order")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Operation(
			summary = "Get card order",
			tags = "Matrix Cards",
			description = """
					Get the matrix card order.
					<div class="iam-resource-return">information about the order.</div>""",
			extensions = @Extension(properties = {@ExtensionProperty(name = "x-internal", value = "true")})
	)
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "If an order exists.",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(implementation = MatrixCardOrderDataResourceDocument.class)),
							@Content(mediaType = "application/json",
									schema = @Schema(implementation = MatrixCardOrderDataResourceDocument.class))}
			),
			@ApiResponse(responseCode = "404", description = "The user or the order do not exist.",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							),
							@Content(mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							)
					}
			)
	})
	public Response getOrder(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) final String userIdParam) {
		UserId userId = userIdResolver.get().resolve(userIdParam);

		MatrixCards matrixCards = service().get(userId);
		// With no order present the handler stops with a plain 404 and no body, so the order
		// mapping below only ever sees an aggregate whose order is set.
		if (matrixCards.getOrder().isEmpty()) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}

		// The order document is built from the aggregate rather than from the order value that was
		// checked above.
		ResourceDocument<MatrixCardOrderData> document = mapper.forEntity(matrixCards, MatrixCardOrderData.class)
				.toResourceDocument();
		return Response.ok(document).build();
	}

	@POST
	@Path("/order")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Operation(
			summary = "Order matrix card",
			tags = "Matrix Cards",
			description = """
					Order a matrix card.
					<div class="iam-resource-return">information about the order.</div>""",
			extensions = @Extension(properties = {@ExtensionProperty(name = "x-internal", value = "true")})
	)
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "If the matrix card was ordered.",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(implementation = MatrixCardOrderDataResourceDocument.class)),
							@Content(mediaType = "application/json",
									schema = @Schema(implementation = MatrixCardOrderDataResourceDocument.class))}
			),
			@ApiResponse(responseCode = "404", description = "The user does not exist.",
					content = {
							@Content(mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							),
							@Content(mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							)
					}
			)
	})
	public Response order(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) final String userIdParam) {
		UserId userId = userIdResolver.get().resolve(userIdParam);
		// The administrator's name is passed into the order so the service can record who placed
		// it; the updated aggregate comes back for the response.
		MatrixCards matrixCards = service().order(userId, administrator.get().getName());

		// Logged only after order returned, so a failing order leaves no entry.
		helpdeskLogger.log(userId, "Administrator ${authentee} ordered a matrix card for user ${affectedUser}.");

		// Answers 200 rather than 201, even though a new order was placed.
		ResourceDocument<MatrixCardOrderData> document = mapper.forEntity(matrixCards, MatrixCardOrderData.class).toResourceDocument();
		return Response.ok(document).build();
	}

	@DELETE
	@Path("/order")
	@Operation(
			summary = "Cancel card order",
			tags = "Matrix Cards",
			description = """
					Cancel a matrix card order.
					<div class="iam-resource-return">Response with status code.</div>""",
			extensions = @Extension(properties = {@ExtensionProperty(name = "x-internal", value = "true")})
	)
	@ApiResponse(responseCode = "200", description = "If the matrix card order was canceled.")
	public Response cancelOrder(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) final String userIdParam) {
		UserId userId = userIdResolver.get().resolve(userIdParam);

		// Any result of cancelOrder is ignored; success is reported only through the 200 status
		// below.
		service().cancelOrder(userId);

		// The entry is written only if cancelOrder returned without throwing.
		helpdeskLogger.log(userId, "Administrator ${authentee} canceled the matrix card order of user ${affectedUser}.");

		return Response.ok().build();
	}

	/**
	 * Fetches the service from its provider on every call, so each handler line that calls
	 * service() does a fresh lookup instead of reusing a field value.
	 */
	private MatrixCardAdminService service() {
		return service.get();
	}
}
