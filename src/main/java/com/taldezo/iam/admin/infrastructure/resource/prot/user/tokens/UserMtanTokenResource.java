/*
 * Serves a user's mTAN tokens over JAX-RS under /users/{userId}/tokens/mtan. The endpoints list,
 * add, read, update, relabel and delete tokens, change a token's phone number, send plain SMS and
 * one-time passwords, verify those passwords, and read, generate, order or cancel IAK letters.
 * Every endpoint first turns the userId path segment into a UserId through UserIdResolver, then
 * builds a params object for MtanTokenService, then maps the result into a JSON:API document using
 * the Orika mapper or the builders inherited from AbstractUserMtanTokenResource. Token-level
 * endpoints pass their path item ID through extractMtanNumberId before it reaches the service.
 * Adding, relabelling, deleting and the three IAK actions always write a helpdesk entry after the
 * service call returns; update and phone-number change write one only when the service supplies
 * it.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.user.tokens;

import static com.taldezo.iam.base.misc.log.LogUtil.quote;
import static com.taldezo.iam.common.application.exception.RequestDocumentAttributesMissingException.checkAttributesPresent;

import ch.ergon.restal.jsonapi.document.data.CollectionDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;
import ch.ergon.restal.jsonapi.document.request.RequestDocument;

import com.taldezo.iam.admin.application.service.token.mtan.MtanTokenService;
import com.taldezo.iam.admin.application.service.token.mtan.MtanTokenService.AlteredPhoneNumberResult;
import com.taldezo.iam.admin.application.service.token.mtan.MtanTokenService.ChangeLabelParams;
import com.taldezo.iam.admin.application.service.token.mtan.MtanTokenService.ChangePhoneNumberParams;
import com.taldezo.iam.admin.application.service.token.mtan.MtanTokenService.DeleteMtanItemParams;
import com.taldezo.iam.admin.application.service.token.mtan.MtanTokenService.MtanItemParams;
import com.taldezo.iam.admin.application.service.token.mtan.MtanTokenService.SendSmsParams;
import com.taldezo.iam.admin.application.service.token.mtan.OneTimePasswordService;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.MtanTokenOtpDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.UserIakDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.UserMtanTokenDataCollectionDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.UserMtanTokenDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.service.user.UserIdResolver;
import com.taldezo.iam.admin.infrastructure.transfer.request.user.tokens.MtanSendRequest;
import com.taldezo.iam.admin.infrastructure.transfer.request.user.tokens.MtanTokenAddRequest;
import com.taldezo.iam.admin.infrastructure.transfer.request.user.tokens.MtanTokenChangeLabelRequest;
import com.taldezo.iam.admin.infrastructure.transfer.request.user.tokens.MtanTokenChangePhoneNumberRequest;
import com.taldezo.iam.admin.infrastructure.transfer.request.user.tokens.MtanTokenSendOtpRequest;
import com.taldezo.iam.admin.infrastructure.transfer.request.user.tokens.MtanTokenSendSmsRequest;
import com.taldezo.iam.admin.infrastructure.transfer.request.user.tokens.MtanTokenUpdateRequest;
import com.taldezo.iam.admin.infrastructure.transfer.request.user.tokens.MtanTokenVerifyOtpRequest;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.MtanTokenOtpData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.UserIakData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.UserMtanTokenData;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;
import com.taldezo.iam.base.misc.data.OptionalBoolean;
import com.taldezo.iam.base.misc.data.OptionalString;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.token.exception.TokenCountLimitException;
import com.taldezo.iam.common.domain.model.mtan.Iak;
import com.taldezo.iam.common.domain.model.mtan.MtanItemView;
import com.taldezo.iam.common.domain.model.otp.OneTimePasswordVerificationContext;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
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
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.Collection;
import java.util.Optional;

import ma.glasnost.orika.MapperFacade;

/**
 * Every endpoint below shares this root. Token-level subpaths add an item ID constrained by
 * ITEM_ID_REGEX, while the literal iak subpaths sit beside them under the same root.
 */
@Path("/users/{userId}/tokens/mtan")
public class UserMtanTokenResource extends AbstractUserMtanTokenResource {

	/**
	 * Diagnostic logger for cases the resource rejects itself: an unknown token, missing label
	 * support, or an invalid send request. Administrator actions are written through the inherited
	 * helpdesk logger instead.
	 */
	private static final ELogger LOG = ELoggerFactory.getLogger(UserMtanTokenResource.class);

	// Item IDs consist of two slash-free parts separated by a colon, which may be URL-encoded as "%3A".
	private static final String ITEM_ID_REGEX = "[^/]+(:|%3A)[^/]+";
	/**
	 * Turns a failed ValidationResult into the error response returned by addToken and
	 * updateToken, always through its JSON:API attributes variant.
	 */
	private final ValidationToErrorMapper errorMapper;
	/**
	 * Held as a Provider and dereferenced with get() at the start of every endpoint, so each call
	 * resolves against whatever instance the injector supplies at that moment rather than one
	 * fixed at construction.
	 */
	private final Provider<UserIdResolver> userIdResolver;

	/**
	 * Hands the service provider, mapper, external URI info and helpdesk logger to the superclass,
	 * whose accessors mtanTokenService(), getMapper(), getHelpdeskLogger() and getMtanSelfUri are
	 * what the endpoints call. Only the error mapper and the user resolver are kept in this class.
	 */
	@Inject
	public UserMtanTokenResource(final Provider<MtanTokenService> mtanTokenServiceProvider,
			final MapperFacade mapper, final Provider<ExternalUriInfo> uriInfo,
			final HelpdeskLogger logger, final ValidationToErrorMapper errorMapper,
			final Provider<UserIdResolver> userIdResolver) {
		super(uriInfo, mapper, mtanTokenServiceProvider, logger);
		this.errorMapper = errorMapper;
		this.userIdResolver = userIdResolver;
	}

	/**
	 * Lists every token of the user. Each MtanItemView from the service becomes one resource
	 * object through the inherited userMtanTokenDataBuilder, so a user with no tokens gets 200
	 * with an empty collection, not 404. The application/json variant carries qs=0.9, so a client
	 * accepting both media types receives application/vnd.api+json.
	 */
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "Retrieved available mTAN tokens.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											implementation = UserMtanTokenDataCollectionDocument.class
									)
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(
											implementation = UserMtanTokenDataCollectionDocument.class
									)
							)
					}),
			@ApiResponse(responseCode = "404", description = "The user does not exist.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							)
					})
	})

	@GET
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Operation(summary = "List mTAN tokens", description = "Retrieves all existing mTAN tokens of the user.\n"
			+ "<div class=\"iam-resource-return\">A collection document with all mTAN tokens of the user.</div>",
			tags = "SMS/mTAN")
	public Response retrieveTokens(
			@PathParam("userId") @Parameter(schema = @Schema(type = "string")) final String userIdParam) {

		UserId userId = userIdResolver.get().resolve(userIdParam);
		final Collection<MtanItemView> mtanItemViews = mtanTokenService().retrieveMtanItems(userId);

		CollectionDocument<UserMtanTokenData> collection = new CollectionDocument<>();
		// Documents are added in the iteration order of the collection the service returns;
		// nothing is sorted or filtered here.
		for (MtanItemView mtanItemView : mtanItemViews) {
			collection.add(userMtanTokenDataBuilder(mtanItemView, userId).build());
		}
		return Response.ok(collection).build();
	}

	/**
	 * Creates a token from the phone number, label and flash flag in the JSON:API request body.
	 * The params are validated before anything is added. On success the method answers 201 with a
	 * Location header for the new token and a body holding the token document. When the service
	 * reports a one-time password, otpData turns it into the optional included element shown in
	 * the operation description.
	 */
	@ApiResponses(value = {
			@ApiResponse(responseCode = "201", description = "mTAN token added.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											implementation = UserMtanTokenDataResourceDocument.class
									)
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(
											implementation = UserMtanTokenDataResourceDocument.class
									)
							)
					}),
			@ApiResponse(responseCode = "400", description = "The request was invalid or mTAN token not added "
					+ "because max token count reached.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							)
					})
	})
	@POST
	@Consumes({"application/vnd.api+json", "application/json"})
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Operation(summary = "Add mTAN token", description = "Adds a new mTAN token to the user.\n"
			+ "<p/>\nIf an OTP has been sent, the response contains\n"
			+ "additional information about the OTP in the 'included'\n"
			+ "attribute of type 'user.token.mtan.otp'.\n"
			+ "<p>\n"
			+ "Example of an optional 'included' element for OTP verification:\n"
			+ "<pre><code class=\"language-json\">\"included\": {\n"
			+ "\t\"id\": \"user123\",\n"
			+ "\t\"type\": \"user.token.mtan.otp\",\n"
			+ "\t\"attributes\": {\n"
			+ "\t\t\"verificationValue\": \"qVSK4z9s\"\n"
			+ "\t}\n}</code></pre>\n"
			+ "</p>\n"
			+ "<div class=\"iam-resource-return\">The created mTAN token of the user and an optional\n "
			+ "verification value for the OTP that has been sent to the new mobile phone number "
			+ "(if required by configuration).</div>",
			tags = "SMS/mTAN")
	public Response addToken(
			@PathParam("userId") @Parameter(schema = @Schema(type = "string")) final String userIdParam,
			@Parameter(description = "Contains additional request parameters.")
			@NotNull @Valid final RequestDocument<MtanTokenAddRequest> requestDocument) {

		UserId userId = userIdResolver.get().resolve(userIdParam);
		// The attributes object comes from checkAttributesPresent, the static helper on
		// RequestDocumentAttributesMissingException, so a request document without attributes is
		// dealt with by that helper before any params are built.
		MtanTokenAddRequest attributes = checkAttributesPresent(requestDocument);

		// Each raw attribute is wrapped with OptionalString.of or OptionalBoolean.of before
		// entering the builder. The same params object is used for validation and for the add, so
		// both steps see identical input.
		final MtanItemParams addMtanItemParams = MtanItemParams.builder()
				.userId(userId)
				.phoneNumber(OptionalString.of(attributes.getPhoneNumber()))
				.label(OptionalString.of(attributes.getLabel()))
				.flash(OptionalBoolean.of(attributes.getFlash()))
				.build();

		// Validation runs before addMtanItem. Invalid input therefore returns the mapped errors
		// without creating a token or writing a helpdesk entry.
		ValidationResult validation = mtanTokenService().validate(addMtanItemParams);
		if (!validation.isValid()) {
			return errorMapper.withJsonApiAttributesMapper().mapToResponse(validation.getErrors());
		}

		// Only TokenCountLimitException is caught. Any other exception from the service, the OTP
		// mapping or the response building propagates out of this method.
		try {
			final AlteredPhoneNumberResult result = mtanTokenService().addMtanItem(addMtanItemParams);
			// The OTP data and the response document are both built before logging, from the same
			// result object.
			Optional<MtanTokenOtpData> otpData = otpData(result);
			ResourceDocument<UserMtanTokenData> document =
					createMtanTokenResponse(userId, result.getMtanItem(), otpData);

			// A log message supplied by the service takes precedence; otherwise the generic added
			// text is used. In both branches a successful add leaves exactly one helpdesk entry.
			if (result.getLogMessage().isPresent()) {
				getHelpdeskLogger().log(userId, result.getLogMessage().get());
			} else {
				getHelpdeskLogger().log(userId,
						"Administrator ${authentee} added a new mTAN token to user ${affectedUser}.");
			}
			// The Location URI is derived from the ID of the item the service returned, not from
			// anything in the request.
			return Response.created(getMtanSelfUri(userId, result.getMtanItem().getId()))
					.entity(document).build();

		} catch (TokenCountLimitException e) {
			// The limit case gets its own helpdesk entry and a plain 400 with no validation
			// details. This is the max-token-count response listed in the API annotations.
			getHelpdeskLogger().log(userId, "Administrator ${authentee} could not add a new mTAN token to user"
					+ " ${affectedUser} because maximum token count is reached.");
			return ErrorResponse.badRequest().build().toResponse();
		}
	}

	/**
	 * Reads a single token. The path ID is narrowed with extractMtanNumberId before lookup, and an
	 * empty Optional from the service becomes 404. The ITEM_ID_REGEX constraint means an ID
	 * without a colon or %3A does not route here at all.
	 */
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "Retrieved available mTAN token.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											implementation = UserMtanTokenDataResourceDocument.class
									)
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(
											implementation = UserMtanTokenDataResourceDocument.class
									)
							)
					}),
			@ApiResponse(responseCode = "404", description = "The user does not exist or cannot be retrieved with the "
					+ "current configuration, or the mTAN token doesn't exist.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							)
					})
	})
	@GET
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Path("{mtanItemId: " + ITEM_ID_REGEX + "}")
	@Operation(summary = "Get mTAN token", description = "Retrieves a particular mTAN token of the user.\n"
			+ "<div class=\"iam-resource-return\">The mTAN token of the user.</div>",
			tags = "SMS/mTAN")
	public Response retrieveToken(
			@PathParam("userId") @Parameter(schema = @Schema(type = "string")) final String userIdParam,
			@Parameter(description = "The identification of the mTAN token to which the SMS is to be sent.")
			@PathParam("mtanItemId") final String mtanItemId) {

		UserId userId = userIdResolver.get().resolve(userIdParam);
		Optional<MtanItemView> mtanItemView = mtanTokenService().retrieveMtanItem(userId,
				extractMtanNumberId(mtanItemId));
		if (mtanItemView.isEmpty()) {
			// The raw path value goes through LogUtil.logSafeQuote before it is written into the
			// info line.
			LOG.info("mTAN token " + LogUtil.logSafeQuote(mtanItemId) + " not found");
			return ErrorResponse.notFound().build().toResponse();
		}
		// The inherited builder is asked for a complete single-resource document here, whereas
		// retrieveTokens calls build() and collects the resource objects itself.
		final ResourceDocument<UserMtanTokenData> document =
				userMtanTokenDataBuilder(mtanItemView.get(), userId).document();
		return Response.ok(document).build();
	}

	/**
	 * Updates phone number, label and flash flag of one token; this operation is flagged
	 * x-internal in its OpenAPI extension. Unlike addToken, the values from the attribute getters
	 * go into the builder without OptionalString or OptionalBoolean wrapping, and the token's
	 * number ID is set from the path.
	 */
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "If the update was successful.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											implementation = UserMtanTokenDataResourceDocument.class
									)
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(
											implementation = UserMtanTokenDataResourceDocument.class
									)
							)
					}),
			@ApiResponse(responseCode = "404", description = "The user does not exist or cannot be retrieved with the "
					+ "current configuration, or the mTAN token doesn't exist.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							)
					})
	})
	@PATCH
	@Consumes({"application/vnd.api+json", "application/json"})
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Path("{mtanItemId: " + ITEM_ID_REGEX + "}")
	@Operation(summary = "Update mTAN token", description = "Updates a particular mTAN token of the user.\n"
			+ "<div class=\"iam-resource-return\">The updated mTAN token.</div>",
			extensions = @Extension(properties = {@ExtensionProperty(name = "x-internal", value = "true")}),
			tags = "SMS/mTAN")
	public Response updateToken(
			@PathParam("userId") @Parameter(schema = @Schema(type = "string")) final String userIdParam,
			@Parameter(description = "The identification of the mTAN token to which the SMS is to be sent.")
			@PathParam("mtanItemId") final String mtanItemId,
			@Parameter(description = "Contains additional request parameters.")
			@NotNull @Valid final RequestDocument<MtanTokenUpdateRequest> requestDocument) {

		UserId userId = userIdResolver.get().resolve(userIdParam);
		final MtanTokenUpdateRequest attributes = checkAttributesPresent(requestDocument);

		// This params object carries mtanNumberId, which the add params never set; the service
		// uses the same validate method for both.
		MtanItemParams mtanItemParams = MtanItemParams.builder()
				.userId(userId)
				.mtanNumberId(extractMtanNumberId(mtanItemId))
				.phoneNumber(attributes.getPhoneNumber())
				.label(attributes.getLabel())
				.flash(attributes.getFlash())
				.build();

		// As in addToken, validation comes first, so rejected input never reaches updateMtanItem.
		ValidationResult validation = mtanTokenService().validate(mtanItemParams);
		if (!validation.isValid()) {
			return errorMapper.withJsonApiAttributesMapper().mapToResponse(validation.getErrors());
		}

		// An empty result means the service found no matching token, which becomes 404 with a log
		// note naming the raw path ID.
		Optional<AlteredPhoneNumberResult> result = mtanTokenService().updateMtanItem(mtanItemParams);
		if (result.isEmpty()) {
			return ErrorResponse.notFound().log("No mTAN token with ID '" + mtanItemId + "' found").build()
					.toResponse();
		}

		// There is no default text here: an update without a service-supplied message writes
		// nothing to the helpdesk log.
		if (result.get().getLogMessage().isPresent()) {
			getHelpdeskLogger().log(userId, result.get().getLogMessage().get());
		}
		// OTP data comes from the same result, so an update that triggered an OTP for a new number
		// is reflected in the response document.
		Optional<MtanTokenOtpData> otpData = otpData(result.get());
		ResourceDocument<UserMtanTokenData> document =
				createMtanTokenResponse(userId, result.get().getMtanItem(), otpData);
		return Response.ok(document).build();
	}

	/**
	 * Changes the phone number of one token. The request object is read directly as plain
	 * application/json, not wrapped in a JSON:API request document. The resource performs no
	 * validation or not-found check of its own; the AlteredPhoneNumberResult from the service is
	 * used directly. The response mirrors addToken's document with optional OTP data, but with
	 * status 200.
	 */
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "Mobile phone number changed.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											implementation = UserMtanTokenDataResourceDocument.class
									)
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(
											implementation = UserMtanTokenDataResourceDocument.class
									)
							)
					}),
			@ApiResponse(responseCode = "400", description = "The request was invalid.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"
									)
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"
									)
							)
					}),
			@ApiResponse(responseCode = "404", description = "The user does not exist or cannot be retrieved with the "
					+ "current configuration, or the mTAN token doesn't exist.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							)
					})
	})
	@POST
	@Consumes("application/json")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Path("{mtanItemId: " + ITEM_ID_REGEX + "}/change-phone-number")
	@Operation(summary = "Change phone number", description = "Changes the mobile phone number of an mTAN token.\n"
			+ "<p/>\nIf an OTP has been sent, the response contains\n"
			+ "additional information about the OTP in the 'included'\n"
			+ "attribute of type 'user.token.mtan.otp'.\n"
			+ "<p>\n"
			+ "Example of an optional 'included' element for OTP verification:\n"
			+ "<pre><code class=\"language-json\">\"included\": {\n"
			+ "\t\"id\": \"user123\",\n"
			+ "\t\"type\": \"user.token.mtan.otp\",\n"
			+ "\t\"attributes\": {\n"
			+ "\t\t\"verificationValue\" : \"qVSK4z9s\"\n"
			+ "\t}\n}</code></pre>\n"
			+ "</p>\n"
			+ "<div class=\"iam-resource-return\">A representation of the mTAN token after changing the"
			+ " mobile phone number, and an optional\n verification value for the OTP that has been sent to the "
			+ "new mobile phone number (if required by configuration).</div>",
			tags = "SMS/mTAN")
	public Response changePhoneNumber(
			@PathParam("userId") @Parameter(schema = @Schema(type = "string")) final String userIdParam,
			@Parameter(description = "The identification of the mTAN token whose mobile phone number is to be "
					+ "changed.") @PathParam("mtanItemId") final String mtanItemId,
			@Parameter(description = "Contains the new mobile phone number.")
			@NotNull @Valid final MtanTokenChangePhoneNumberRequest request) {

		UserId userId = userIdResolver.get().resolve(userIdParam);
		// The number ID is taken from the path and the new phone number from the body; no label or
		// flash setting is involved in this operation.
		ChangePhoneNumberParams params = ChangePhoneNumberParams.builder()
				.userId(userId)
				.mtanNumberId(extractMtanNumberId(mtanItemId))
				.newPhoneNumber(request.getNewPhoneNumber())
				.build();

		// The service always returns a result object here, not an Optional, so this method has no
		// empty branch.
		AlteredPhoneNumberResult result = mtanTokenService().changePhoneNumber(params);
		Optional<MtanTokenOtpData> otpData = otpData(result);
		final ResourceDocument<UserMtanTokenData> document =
				createMtanTokenResponse(userId, result.getMtanItem(), otpData);

		// The helpdesk entry is written only when the service supplies one, and only after the
		// response document has been built.
		if (result.getLogMessage().isPresent()) {
			getHelpdeskLogger().log(userId, result.getLogMessage().get());
		}
		return Response.ok(document).build();
	}

	/**
	 * Replaces the label of one token. The supportsLabel check runs right after user resolution,
	 * so on a handler without label support the request ends with 501 before any params are built
	 * or the token is touched.
	 */
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "Label changed.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											implementation = UserMtanTokenDataResourceDocument.class
									)
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(
											implementation = UserMtanTokenDataResourceDocument.class
									)
							)
					}),
			@ApiResponse(responseCode = "400", description = "The request was invalid.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"
									)
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"
									)
							)
					}),
			@ApiResponse(responseCode = "404", description = "The user does not exist or cannot be retrieved with the "
					+ "current configuration, or the mTAN token doesn't exist.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							)
					}),
			@ApiResponse(responseCode = "501", description = "If mTAN is not configured or the configuration does "
					+ "not support labels.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							)
					})
	})
	@POST
	@Consumes("application/json")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Path("{mtanItemId: " + ITEM_ID_REGEX + "}/change-label")
	@Operation(summary = "Change token label", description = "Changes the label (alias) of an mTAN token.\n"
			+ "<div class=\"iam-resource-return\">A representation of the mTAN token after changing the"
			+ " mobile phone number.</div>",
			tags = "SMS/mTAN")
	public Response changeLabel(
			@PathParam("userId") @Parameter(schema = @Schema(type = "string")) final String userIdParam,
			@Parameter(description = "The identification of the mTAN token whose mobile phone number is to be "
					+ "changed.") @PathParam("mtanItemId") final String mtanItemId,
			@Parameter(description = "Contains the new mobile phone number.")
			@NotNull @Valid final MtanTokenChangeLabelRequest request) {

		UserId userId = userIdResolver.get().resolve(userIdParam);
		// The service's label capability decides the outcome; the request body is not inspected
		// when labels are unsupported.
		if (!mtanTokenService().supportsLabel()) {
			LOG.info("The underlying mTAN handler does not support labels.");
			return ErrorResponse.notImplemented().build().toResponse();
		}

		// Only the number ID from the path and the new label from the body go into the params.
		ChangeLabelParams params = ChangeLabelParams.builder()
				.userId(userId)
				.mtanNumberId(extractMtanNumberId(mtanItemId))
				.newLabel(request.getNewLabel())
				.build();

		MtanItemView mtanItem = mtanTokenService().changeLabel(params);
		// The template uses %s for the quoted path ID, while ${authentee} and ${affectedUser} are
		// passed literally for the helpdesk logger.
		getHelpdeskLogger().log(userId, "Administrator ${authentee} changed the label of mTAN token %s of "
				+ "user ${affectedUser}.", quote(mtanItemId));

		// The document is built from the view returned by changeLabel, not from a separate lookup.
		final ResourceDocument<UserMtanTokenData> document = userMtanTokenDataBuilder(mtanItem, userId).document();
		return Response.ok(document).build();
	}

	/**
	 * Deletes one token and answers 204 with no body. The helpdesk entry follows the service call,
	 * so it is written only when deleteMtanItem returns normally.
	 */
	@ApiResponse(responseCode = "204", description = "mTAN token deleted.")
	@DELETE
	@Operation(summary = "Delete mTAN token", description = "Deletes an mTAN token of the user.\n"
			+ "<div class=\"iam-resource-return\">Response with status code.</div>",
			tags = "SMS/mTAN")
	@Consumes("application/json")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Path("{mtanItemId: " + ITEM_ID_REGEX + "}")
	public Response deleteToken(
			@PathParam("userId") @Parameter(schema = @Schema(type = "string")) final String userIdParam,
			@Parameter(description = "The identification of the mTAN token.")
			@PathParam("mtanItemId") final String mtanItemId) {

		UserId userId = userIdResolver.get().resolve(userIdParam);
		// Delete params carry only the user and the extracted number ID; the token's phone number
		// or label is not needed.
		DeleteMtanItemParams deleteMtanItem = DeleteMtanItemParams.builder()
				.userId(userId)
				.mtanNumberId(extractMtanNumberId(mtanItemId))
				.build();

		mtanTokenService().deleteMtanItem(deleteMtanItem);
		getHelpdeskLogger().log(userId,
				"Administrator ${authentee} deleted mTAN token %s of user ${affectedUser}.", quote(mtanItemId));
		return Response.noContent().build();
	}

	/**
	 * Sends an arbitrary SMS text to one token. createSendSmsParams packs the message and flash
	 * flag, isValid checks them, and only then is the SMS sent. Success is 204, and no heldesk
	 * entry is written for this operation.
	 */
	@ApiResponses(value = {
			@ApiResponse(responseCode = "204", description = "SMS has been successfully sent."),
			@ApiResponse(responseCode = "400", description = "The user or the phone number does not exist "
					+ "or does not match.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							)
					}),
			@ApiResponse(responseCode = "500", description = "An error occurred while sending the SMS.")
	})

	@POST
	@Consumes("application/json")
	@Operation(summary = "Send SMS", description = "Sends an SMS to the specified mTAN token.\n"
			+ "<div class=\"iam-resource-return\">An empty Response.</div>",
			tags = "SMS/mTAN")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Path("{mtanItemId: " + ITEM_ID_REGEX + "}/send-sms")
	public Response sendSms(
			@PathParam("userId") @Parameter(schema = @Schema(type = "string")) final String userIdParam,
			@Parameter(description = "The identification of the mTAN token to which the SMS is to be sent.")
			@PathParam("mtanItemId") final String mtanItemId,
			@Parameter(description = "Contains additional request parameters.")
			@NotNull @Valid final MtanTokenSendSmsRequest request) {

		// The path ID is narrowed with extractMtanNumberId before it goes into the SMS params, as
		// in every other token-level endpoint.
		UserId userId = userIdResolver.get().resolve(userIdParam);
		SendSmsParams sendSmsParams =
				createSendSmsParams(userId, extractMtanNumberId(mtanItemId), request);

		// A failed check yields a bare 400 and only an info line in the diagnostic log; sendSms is
		// never called.
		if (!mtanTokenService().isValid(sendSmsParams)) {
			LOG.info("The content of the send request violates the requirements of the REST API and cannot be sent.");
			return ErrorResponse.badRequest().build().toResponse();
		}

		mtanTokenService().sendSms(sendSmsParams);
		return Response.noContent().build();
	}

	/**
	 * Takes the same kind of params as sendSms but checks them with isValidForOtp instead of
	 * isValid. The verification context returned by sendOtp is mapped to MtanTokenOtpData and
	 * returned with the user ID as the resource ID.
	 */
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "SMS with OTP has been successfully sent.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											implementation = MtanTokenOtpDataResourceDocument.class
									)
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(
											implementation = MtanTokenOtpDataResourceDocument.class
									)
							)
					}),
			@ApiResponse(responseCode = "400", description = "The user or the phone number doesn't exist or doesn't "
					+ "match.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							)
					}),
			@ApiResponse(responseCode = "500", description = "An error occurred while sending the SMS.")
	})

	@POST
	@Consumes("application/json")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Path("{mtanItemId: " + ITEM_ID_REGEX + "}/send-otp")
	@Operation(summary = "Generate OTP", description = "Generates an OTP and sends it in an SMS to the specified mTAN "
			+ "token.\n"
			+ "<p/>\n"
			+ "Requires that the message text contains a variable $TOKEN$, which will be replaced by the generated OTP"
			+ "\nbefore sending the message to the user's mobile phone.\n"
			+ "<p/>\n"
			+ "<div class=\"iam-resource-return\">The information that is necessary for verifying the OTP.</div>",
			tags = "SMS/mTAN")
	public Response sendOtp(
			@PathParam("userId") @Parameter(schema = @Schema(type = "string")) final String userIdParam,
			@Parameter(description = "The identification of the mTAN token to which the SMS is to be sent.")
			@PathParam("mtanItemId") final String mtanItemId,
			@Parameter(description = "Contains additional request parameters.")
			@NotNull @Valid final MtanTokenSendOtpRequest request) {

		UserId userId = userIdResolver.get().resolve(userIdParam);
		SendSmsParams sendSmsParams =
				createSendSmsParams(userId, extractMtanNumberId(mtanItemId), request);

		// Rejection is handled exactly as in sendSms: a bare 400, an info log line, and no message
		// sent.
		if (!mtanTokenService().isValidForOtp(sendSmsParams)) {
			LOG.info("The content of the send request violates the requirements of the REST API and cannot be sent.");
			return ErrorResponse.badRequest().build().toResponse();
		}

		OneTimePasswordVerificationContext context = mtanTokenService().sendOtp(sendSmsParams);
		// The mapper turns the service's verification context into the transfer type. verifyOtp
		// later runs the same mapper in the other direction, from its request into a
		// OneTimePasswordVerificationContext.
		MtanTokenOtpData data = getMapper().map(context, MtanTokenOtpData.class);
		ResourceDocument<MtanTokenOtpData> document =
				ResourceObject.builder(userId.getValue(), data).document();
		return Response.ok(document).build();
	}

	/**
	 * Checks a submitted OTP against a verification context rebuilt from the request body. Each
	 * outcome gets its own helpdesk text. VALID gives 204, INVALID and EXPIRED both give 400, and
	 * any other result value falls to the default branch with 500, so a new VerificationResult
	 * constant without its own case becomes a server error.
	 */
	@ApiResponses(value = {
			@ApiResponse(responseCode = "204", description = "The OTP token is correct."),
			@ApiResponse(responseCode = "400", description = "The OTP token is not correct.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							)
					}),
	})

	@POST
	@Consumes("application/json")
	@Operation(summary = "Verify OTP", description = "Verifies an OTP value that has previously been sent to the user's"
			+ " mTAN token.\n<div class=\"iam-resource-return\">information about whether the OTP value is correct "
			+ "or not.</div>",
			tags = "SMS/mTAN")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Path("{mtanItemId: " + ITEM_ID_REGEX + "}/verify-otp")
	public Response verifyOtp(
			@PathParam("userId") @Parameter(schema = @Schema(type = "string")) final String userIdParam,
			@Parameter(description = "Contains additional request parameters.")
			@NotNull @Valid final MtanTokenVerifyOtpRequest request,
			@Parameter(description = "The identification of the mTAN token to which the SMS is to be sent.")
			@PathParam("mtanItemId") final String mtanItemId) {

		UserId userId = userIdResolver.get().resolve(userIdParam);
		// The whole request is mapped into the context, while the OTP value itself is passed
		// separately from request.getOtp().
		OneTimePasswordVerificationContext context =
				getMapper().map(request, OneTimePasswordVerificationContext.class);

		OneTimePasswordService.VerificationResult result =
				mtanTokenService().verifyOtp(request.getOtp(), context);

		// Each branch logs before returning, so every verification attempt leaves exactly one
		// helpdesk entry, whatever its result.
		switch (result) {
			case VALID:
				getHelpdeskLogger().log(userId,
						"Administrator ${authentee} verified OTP of user ${affectedUser}.");
				return Response.noContent().build();
			case INVALID:
				getHelpdeskLogger().log(userId,
						"Administrator ${authentee} could not verify OTP of user ${affectedUser}"
								+ " because it is invalid.");
				return ErrorResponse.badRequest().build().toResponse();
			case EXPIRED:
				getHelpdeskLogger().log(userId,
						"Administrator ${authentee} could not verify OTP of user ${affectedUser}"
								+ " because it expired.");
				return ErrorResponse.badRequest().build().toResponse();
			// Reached for any result other than the three named constants.
			default:
				getHelpdeskLogger().log(userId,
						"Administrator ${authentee} could not verify OTP of user ${affectedUser}.");
				return ErrorResponse.internalServerError().build().toResponse();
		}
	}

	/**
	 * Returns the latest IAK of the user, mapped to UserIakData, with the user ID as the resource
	 * ID. An empty Optional becomes 404 with a log note naming the user. The literal path iak
	 * contains no colon or %3A, so it cannot match ITEM_ID_REGEX and never routes to
	 * retrieveToken.
	 */
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "If an IAK exists.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											implementation = UserIakDataResourceDocument.class
									)
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(
											implementation = UserIakDataResourceDocument.class
									)
							)
					}),
			@ApiResponse(responseCode = "404", description = "The user does not exist or there is no IAK.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							)
					})
	})
	@GET
	@Path("iak")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Operation(summary = "Get latest letter", description = "Retrieves the latest mTAN IAK letter of this user.\n"
			+ "<div class=\"iam-resource-return\">The latest mTAN IAK letter of the user.</div>",
			tags = "SMS/mTAN")
	public Response getIak(
			@PathParam("userId") @Parameter(schema = @Schema(type = "string")) final String userIdParam) {

		UserId userId = userIdResolver.get().resolve(userIdParam);
		Optional<Iak> iak = mtanTokenService().getIak(userId);
		if (iak.isEmpty()) {
			return ErrorResponse.notFound().log("No IAK found for user '" + userId + "'").build().toResponse();
		}

		// The Iak domain object is mapped only after the presence check, so the mapper never
		// receives an empty value.
		UserIakData data = getMapper().map(iak.get(), UserIakData.class);
		return Response.ok()
				.entity(ResourceObject.builder(userId.getValue(), data).document())
				.build();
	}

	/**
	 * Asks the service to generate an IAK and answers 200 with no body. The helpdesk entry comes
	 * after the call, so it appears only when generateIak returns normally.
	 */
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "If the mTAN IAK letter was generated."),
			@ApiResponse(responseCode = "404", description = "The user does not exist.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							)
					})
	})
	@POST
	@Path("iak/generate")
	@Consumes("application/json")
	@Operation(summary = "Generate IAK letter", description = "Generates an mTAN IAK letter.\n"
			+ "<div class=\"iam-resource-return\">Response with status code.</div>",
			tags = "SMS/mTAN")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response generateIak(
			@PathParam("userId") @Parameter(schema = @Schema(type = "string")) final String userIdParam) {

		// Neither the generated letter nor its data is returned; a client that needs it can call
		// getIak afterwards.
		UserId userId = userIdResolver.get().resolve(userIdParam);
		mtanTokenService().generateIak(userId);
		getHelpdeskLogger().log(userId, "Administrator ${authentee} generated IAK for ${affectedUser}.");
		return Response.ok().build();
	}

	/**
	 * Orders an IAK letter; this operation is flagged x-internal. No exception is caught here, so
	 * any failure from orderIak propagates. The helpdesk entry is written only after a normal
	 * return, followed by 200 with no body.
	 */
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "If the mTAN IAK letter was ordered."),
			@ApiResponse(responseCode = "400", description = "Order not created because max token count "
					+ "reached.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							)
					}),
			@ApiResponse(responseCode = "404", description = "The user does not exist.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							)
					})
	})

	@Operation(summary = "Order IAK letter", description = "Order an mTAN IAK letter.\n"
			+ "<div class=\"iam-resource-return\">Response with status code.</div>",
			extensions = @Extension(properties = {@ExtensionProperty(name = "x-internal", value = "true")}),
			tags = "SMS/mTAN")
	@POST
	@Path("iak/order")
	@Consumes("application/json")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response orderIak(
			@PathParam("userId") @Parameter(schema = @Schema(type = "string")) final String userIdParam) {

		UserId userId = userIdResolver.get().resolve(userIdParam);
		mtanTokenService().orderIak(userId);

		getHelpdeskLogger().log(userId, "Administrator ${authentee} ordered IAK for ${affectedUser}.");
		return Response.ok().build();
	}

	/**
	 * Uses the same iak/order path as orderIak but with DELETE. As there, the service call comes
	 * first and the helpdesk entry only after a normal return, followed by 200 with no body.
	 */
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "If the mTAN IAK letter order was canceled."),
			@ApiResponse(responseCode = "404", description = "The user does not exist.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							)
					})
	})

	@Operation(summary = "Cancel IAK letter order", description = "Cancel an mTAN IAK letter order.\n"
			+ "<div class=\"iam-resource-return\">Response with status code.</div>",
			extensions = @Extension(properties = {@ExtensionProperty(name = "x-internal", value = "true")}),
			tags = "SMS/mTAN")
	@DELETE
	@Path("iak/order")
	@Consumes("application/json")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response cancelIakOrder(
			@PathParam("userId") @Parameter(schema = @Schema(type = "string")) final String userIdParam) {

		UserId userId = userIdResolver.get().resolve(userIdParam);
		mtanTokenService().cancelIakOrder(userId);

		getHelpdeskLogger().log(userId, "Administrator ${authentee} canceled IAK order for ${affectedUser}.");
		return Response.ok().build();
	}

	/**
	 * Shared by sendSms and sendOtp, which is why it takes MtanSendRequest, to which both request
	 * classes are assignable. The mtanItemId argument is already the value returned by
	 * extractMtanNumberId, not the raw path segment.
	 */
	private SendSmsParams createSendSmsParams(UserId userId, String mtanItemId, MtanSendRequest request) {
		return SendSmsParams.builder()
				.userId(userId)
				.mtanNumberId(mtanItemId)
				.smsText(request.getMessage())
				.flashMessage(request.getIsFlash())
				.build();
	}

	/**
	 * Maps the result's one-time password into MtanTokenOtpData when one is present, and returns
	 * an empty Optional otherwise. addToken, updateToken and changePhoneNumber all pass this value
	 * to createMtanTokenResponse.
	 */
	private Optional<MtanTokenOtpData> otpData(AlteredPhoneNumberResult result) {
		if (result.getOneTimePassword().isPresent()) {
			MtanTokenOtpData data =
					getMapper().map(result.getOneTimePassword().get(), MtanTokenOtpData.class);
			return Optional.of(data);

		} else {
			return Optional.empty();
		}
	}
}
