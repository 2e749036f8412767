/*
 * Exposes a user's single event-based OATH OTP token over REST: creating, reading (as a JSON:API
 * document or a PNG QR code), listing, deleting, advancing its counter and managing its
 * activation-letter order. Every endpoint first turns the raw path segment into a UserId.
 * Endpoints that address one token then require the item id to equal "<userId>:1", because a user
 * holds at most one token and its local id is fixed. Work is delegated to HotpTokenService,
 * fetched lazily through a Provider on each call. Domain objects are mapped to transfer data with
 * Orika, and most outcomes are recorded in the helpdesk log.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.user.tokens;

import ch.ergon.restal.jsonapi.document.data.CollectionDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;

import com.taldezo.iam.admin.application.service.token.oathotp.HotpTokenService;
import com.taldezo.iam.admin.domain.model.token.oathotp.OathOtpActivationLetter;
import com.taldezo.iam.admin.domain.model.token.oathotp.OathOtpActivationLetterOrder;
import com.taldezo.iam.admin.domain.model.token.oathotp.OathOtpTokenQrCodeView;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.HotpActivationLetterDataCollectionDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.HotpActivationLetterOrderDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.UserHotpTokenDataCollectionDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.UserHotpTokenDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.service.user.UserIdResolver;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.HotpActivationLetterData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.HotpActivationLetterOrderData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.HotpTokenIncrementCounterData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.UserHotpTokenData;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.common.domain.model.token.oathotp.HotpToken;
import com.taldezo.iam.common.domain.model.token.oathotp.OathOtpToken;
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

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Optional;

import javax.imageio.ImageIO;

import ma.glasnost.orika.MapperFacade;

import static com.taldezo.iam.base.misc.log.LogUtil.quote;
import static com.taldezo.iam.common.infrastructure.resource.Resources.link;

/**
 * REST resource for administration of HOTP tokens of users.
 */
@Path("/users/{userId}/tokens/oath/hotp")
public class UserHotpTokenResource {

    /**
     * Path template pattern for one token item: a single path segment made of two non-empty parts
     * joined by a colon, either literal or percent-encoded as %3A. For example both "u42:1" and
     * "u42%3A1" match, while "u42" or "a/b:1" do not.
     */
    private static final String ITEM_ID_REGEX = "[^/]+(:|%3A)[^/]+";

    /**
     * Local part of every token item id. Ids are built and checked against "<userId value>:1", so
     * a request naming any other local id is answered as not found.
     */
    private static final String HOTP_TOKEN_ID_1 = "1"; // fixed ID of the single HOTP token of a user

    /**
     * Looked up on every use through hotpTokenService() instead of being held as an instance, so
     * each request obtains the service the injector currently supplies.
     */
    private final Provider<HotpTokenService> hotpTokenServiceProvider;

    /**
     * Only used to build absolute self links and the Location header of created tokens.
     */
    private final Provider<ExternalUriInfo> uriInfo;

    /**
     * Messages carry ${authentee} and ${affectedUser} placeholders plus %s or %d arguments; item
     * ids are usually passed through quote before logging.
     */
    private final HelpdeskLogger helpdeskLogger;

    /**
     * Orika mapper that turns domain tokens, letters and letter orders into the transfer data
     * classes serialized in responses.
     */
    private final MapperFacade mapper;

    /**
     * Turns the raw {userId} path string into a UserId; every endpoint calls it before doing
     * anything else.
     */
    private final Provider<UserIdResolver> userIdResolver;

    /**
     * Request-scoped collaborators are injected as Providers and only resolved with get() while a
     * request is handled.
     */
    @Inject
    public UserHotpTokenResource(Provider<HotpTokenService> hotpTokenServiceProvider, MapperFacade mapper, Provider<ExternalUriInfo> uriInfo,
                                 HelpdeskLogger helpdeskLogger, Provider<UserIdResolver> userIdResolver) {
        this.hotpTokenServiceProvider = hotpTokenServiceProvider;
        this.mapper = mapper;
        this.uriInfo = uriInfo;
        this.helpdeskLogger = helpdeskLogger;
        this.userIdResolver = userIdResolver;
    }

    /**
     * Creates the user's token. Because at most one token may exist, an existing token yields 400
     * before anything is created. On success the answer is 201 with a Location header pointing at
     * the "<userId>:1" item and the new token as a single-resource document.
     */
    @POST
    @Operation(description = "Adds a new event-based OATH OTP token to the user.\n<div class=\"iam-resource-return\">The created OATH OTP token of the user.</div>", tags = "OATH OTP", summary = "Add OTP token")
    @Consumes({"application/vnd.api+json", "application/json"})
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @ApiResponses(value = {
            @ApiResponse(responseCode = "201", description = "OATH OTP token added.", content = {
                    @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = UserHotpTokenDataResourceDocument.class)),
                    @Content(mediaType = "application/json", schema = @Schema(implementation = UserHotpTokenDataResourceDocument.class)) }),
            @ApiResponse(responseCode = "400", description = "OATH OTP token not added because max token count reached.", content = {
                    @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                    @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }),
            @ApiResponse(responseCode = "501", description = "The underlying OATH OTP settings are not event-based.")
            })
    public Response addToken(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam) {

        // Resolving the id first means every later call, including the helpdesk log, works on the
        // resolved UserId rather than the raw path text.
        UserId userId = userIdResolver.get().resolve(userIdParam);
        // Checking before createToken keeps the one-token-per-user rule; the failed attempt is
        // logged and nothing changes.
        if (hotpTokenService().hasToken(userId)) {
            helpdeskLogger.log(userId, "Administrator ${authentee} tried to create an event-based OATH OTP token for user ${affectedUser} but maximum token count is reached.");
            return ErrorResponse.badRequest().build().toResponse();
        }

        // The created token is used directly for the response body, so no second lookup is needed.
        OathOtpToken oathOtpToken = hotpTokenService().createToken(userId);
        helpdeskLogger.log(userId,"Administrator ${authentee} created an event-based OATH OTP token for user ${affectedUser}.");
        // The Location URI and the body's self link are built the same way, so both point at the
        // same "<userId>:1" item.
        return Response.created(getOathOtpSelfUri(userId, HOTP_TOKEN_ID_1))
                .entity(userOathOtpTokenDataBuilder(oathOtpToken, userId).document()).build();
    }

    /**
     * Shares its path with retrieveTokenAsQrCodeImage; JAX-RS picks between them by the Accept
     * header, JSON variants here and image/png there. The qs=0.9 on application/json makes
     * application/vnd.api+json preferred when a client accepts both equally.
     */
    @GET
    @Operation(description = "Retrieves a particular event-based OATH OTP token of the user.\n<div class=\"iam-resource-return\">The OATH OTP token of the user.</div>", tags = "OATH OTP", summary = "Get OTP token")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Path("{hotpItemId: " + ITEM_ID_REGEX + "}")
    public Response retrieveToken(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
                                  @Parameter(description = "The identification of the OATH OTP token.") @PathParam("hotpItemId") String hotpItemId) {

        UserId userId = userIdResolver.get().resolve(userIdParam);
        // Both conditions must hold: the item id must be "<userId>:1", and the service must
        // actually return a token. Either failing leads to the same 404 branch.
        if (userHasTokenWithId(userId, hotpItemId) && hotpTokenService().retrieveToken(userId).isPresent()) {
            helpdeskLogger.log(userId, "Administrator ${authentee} retrieved event-based OATH OTP token %s of user ${affectedUser}.", quote(hotpItemId));
            // Builds a single-resource document whose id and self link come from
            // userOathOtpTokenDataBuilder.
            return Response.ok().entity(userOathOtpTokenDataBuilder(hotpTokenService().retrieveToken(userId).get(), userId).document()).build();
        } else {
            // The failure is written to the helpdesk log before the 404 is returned, and the error
            // response also logs its own message.
            helpdeskLogger.log(userId, "Administrator ${authentee} tried to retrieve event-based OATH OTP token %s of user ${affectedUser} but the user did not have this token.",
                    quote(hotpItemId));
            return ErrorResponse.notFound().log("OATH OTP token not found").build().toResponse();
        }
    }

    /**
     * Same path as retrieveToken but produces image/png. It returns the token's provisioning data
     * as a QR code, and answers 403 when the retrieved token carries no shared secret.
     */
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Retrieved available event-based OATH OTP token, optionally as QR code image.", content = {
                    @Content(mediaType = "image/png", schema = @Schema(type = "string", format = "binary")),
                    @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = UserHotpTokenDataResourceDocument.class)),
                    @Content(mediaType = "application/json", schema = @Schema(implementation = UserHotpTokenDataResourceDocument.class)) }),
            @ApiResponse(responseCode = "403", description = "Access to the requested service is forbidden. Authentication will not help.", content = {
                    @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }),
            @ApiResponse(responseCode = "404", description = "The user does not exist or does not have the specified OATH OTP token.", content = {
                    @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                    @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }),
            @ApiResponse(responseCode = "501", description = "The underlying OATH OTP settings are not event-based.")
    })
    @GET
    @Operation(description = "Retrieves a particular event-based OATH OTP token of the user as QR code image.\n<div class=\"iam-resource-return\">The OATH OTP token of the user " +
            "as QR code image.</div>", tags = "OATH OTP", summary = "Get OTP token QR Code")
    @Produces("image/png")
    @Path("{hotpItemId: " + ITEM_ID_REGEX + "}")
    public Response retrieveTokenAsQrCodeImage(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
                                               @Parameter(description = "The identification of the OATH OTP token.") @PathParam("hotpItemId") String hotpItemId) {

        // The id check and the token lookup come first, so a wrong item id or a missing token
        // never reaches image generation.
        UserId userId = userIdResolver.get().resolve(userIdParam);
        // Same two-part test as retrieveToken: the item id must match "<userId>:1" and the service
        // must return a token.
        if (userHasTokenWithId(userId, hotpItemId) && !hotpTokenService().retrieveToken(userId).isEmpty()) {
            OathOtpToken oathOtpToken = hotpTokenService().retrieveToken(userId).get();
            // An absent shared secret is treated as the caller lacking permission to see it,
            // because the QR code would otherwise have to encode that secret; that branch answers
            // 403.
            if (oathOtpToken.getSharedSecret().isPresent()) {
                // The cast requires the retrieved token to be a HotpToken; the default QR view
                // then renders it into an in-memory image.
                BufferedImage qrCode = OathOtpTokenQrCodeView.defaultView().qrCodeOf((HotpToken) oathOtpToken);
                // The PNG bytes are written to memory first so the whole image can be returned as
                // the response entity in one piece.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                    // ImageIO.write encodes the image with the standard PNG writer into the byte
                    // stream.
                    ImageIO.write(qrCode, "png", baos);
                } catch (IOException e) {
                    helpdeskLogger.log(userId, "Administrator ${authentee} tried to retrieve the QR code of event-based OATH OTP token %s of user ${affectedUser} but there was an " +
                            "internal server error when creating the QR code image.", quote(hotpItemId));
                    // Encoding failures are logged for the helpdesk and then surface as a
                    // FailureException instead of a partial image.
                    throw new FailureException("Error during creation of QR code image.");
                }
                // The byte array is the entire body, and its media type is set explicitly to
                // image/png.
                Response.ResponseBuilder response = Response.ok(baos.toByteArray(), "image/png");
                helpdeskLogger.log(userId,"Administrator ${authentee} retrieved the QR code of event-based OATH OTP token %s of user ${affectedUser}.",
                        quote(hotpItemId));
                return response.build();
            } else {
                // Logs the refused attempt; the 403 body explains that secret access is also
                // needed for QR codes.
                helpdeskLogger.log(userId, "Administrator ${authentee} tried to retrieve the QR code of event-based OATH OTP token %s of user ${affectedUser} but the user ${authentee}" +
                        " is not permitted to do so.", quote(hotpItemId));
                return ErrorResponse.forbidden().log("User is not permitted to view the secret of OATH OTP tokens, and therefore also not permitted to retrieve the corresponding QR" +
                        " code of OATH OTP tokens").build().toResponse();
            }
        } else {
            // Reached when the item id is wrong or the user has no token, both answered with 404.
            helpdeskLogger.log(userId, "Administrator ${authentee} tried to retrieve the QR code of event-based OATH OTP token %s of user ${affectedUser} but the user did not have this" +
                    " token.", quote(hotpItemId));
            return ErrorResponse.notFound().log("OATH OTP token not found").build().toResponse();
        }
    }

    /**
     * Lists the user's tokens as a collection document. Because there is at most one token, the
     * collection holds zero or one element, and the status is 200 either way.
     */
    @GET
    @Operation(description = "Retrieves all existing event-based OATH OTP tokens of the user.\n<div class=\"iam-resource-return\">A collection document with all OATH " +
            "OTP tokens of the user.</div>", tags = "OATH OTP", summary = "List OTP tokens")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Retrieved available event-based OATH OTP tokens.", content = {
                    @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = UserHotpTokenDataCollectionDocument.class)),
                    @Content(mediaType = "application/json", schema = @Schema(implementation = UserHotpTokenDataCollectionDocument.class)) }),
            @ApiResponse(responseCode = "404", description = "The user does not exist.", content = {
                    @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                    @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }),
            @ApiResponse(responseCode = "501", description = "The underlying OATH OTP settings are not event-based.")
    })
    public Response retrieveTokens(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam) {

        // Unlike the item endpoints, no item id is checked here; the listing depends only on what
        // the service returns for the user.
        UserId userId = userIdResolver.get().resolve(userIdParam);
        Optional<OathOtpToken> oathOtpToken = hotpTokenService().retrieveToken(userId);
        // Starts empty, so a user without a token gets an empty collection and not an error.
        CollectionDocument<UserHotpTokenData> collection = new CollectionDocument<>();
        // A present token is added as a resource object via build(), not as a document, because it
        // becomes one entry in the collection.
        if (oathOtpToken.isPresent()) {
            collection.add(userOathOtpTokenDataBuilder(oathOtpToken.get(), userId).build());
            helpdeskLogger.log(userId, "Administrator ${authentee} retrieved all event-based OATH OTP tokens of user ${affectedUser}.");
        } else {
            helpdeskLogger.log(userId, "Administrator ${authentee} tried to retrieve all event-based OATH OTP tokens of user ${affectedUser} but the user does not have such tokens.");
        }
        // Reached on both branches, so the answer is always 200 with a possibly empty collection.
        return Response.ok().entity(collection).build();
    }


    /**
     * Deletes the token named by the item id. A wrong item id gives 404 before the service is
     * called; otherwise the service's boolean result decides between 204 and 404.
     */
    @DELETE
    @Path("{hotpItemId: " + ITEM_ID_REGEX + "}")
    @Operation(description = "Deletes an event-based OATH OTP token of the user.\n<div class=\"iam-resource-return\">Response with status code.</div>", tags = "OATH OTP", summary = "Delete OTP token")
    @Consumes("application/json")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "Removed the event-based OATH OTP token for the user."),
            @ApiResponse(responseCode = "404", description = "The user does not exist or does not have the OATH OTP token to be removed.", content = {
                    @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                    @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }),
            @ApiResponse(responseCode = "501", description = "The underlying OATH OTP settings are not event-based.")
            })
    public Response deleteToken(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
                                @Parameter(description = "The identification of the OATH OTP token.") @PathParam("hotpItemId") String hotpItemId) {

        UserId userId = userIdResolver.get().resolve(userIdParam);

        // The item id must equal "<userId>:1"; for example "u42:2" for user u42 fails here and
        // nothing is deleted.
        if (!userHasTokenWithId(userId, hotpItemId)) {
            helpdeskLogger.log(userId, "Administrator ${authentee} tried to delete event-based OATH OTP token %s of user ${affectedUser} but the user did not have this token.",
                    quote(hotpItemId));
            return ErrorResponse.notFound().build().toResponse();
        }

        // deleteToken reports whether a token was actually removed; false means the user had none
        // even though the id was well formed.
        boolean tokenRemoved = hotpTokenService().deleteToken(userId);
        if (tokenRemoved) {
            helpdeskLogger.log(userId,"Administrator ${authentee} deleted event-based OATH OTP token %s of user ${affectedUser}.", quote(hotpItemId));
            return Response.noContent().build();
        }
        // Covers a matching id without a stored token; this path also adds an error log message
        // that the earlier 404 does not.
        helpdeskLogger.log(userId, "Administrator ${authentee} tried to delete event-based OATH OTP token %s of user ${affectedUser} but the user did not have this token.",
                quote(hotpItemId));
        return ErrorResponse.notFound().log("OATH OTP token does not exist").build().toResponse();
    }

    @POST
    @Operation(description = "Increments the counter of an event-based OATH OTP token of the user by a given amount.\n<div class=\"iam-resource-return\">Response with status code.</div>",
            tags = "OATH OTP",
            summary = "Increment token counter",
            extensions = {@Extension(properties = {@ExtensionProperty(name = "x-internal", value = "true")})})
    @Path("{hotpItemId: " + ITEM_ID_REGEX + "}/increment-counter")
    @Consumes("application/json")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "The counter of the event-based OATH OTP token for the user has been incremented."),
            @ApiResponse(responseCode = "400", description = "The request was invalid.", content = {
                    @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                    @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }),
            @ApiResponse(responseCode = "404", description = "The user does not exist or does not have the OATH OTP token.", content = {
                    @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                    @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }),
            @ApiResponse(responseCode = "501", description = "The underlying OATH OTP settings are not event-based.")
    })
    public Response incrementCounter(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
                                     @Parameter(description = "The identification of the OATH OTP token.") @PathParam("hotpItemId") String hotpItemId,
                                     @Parameter(description = "The amount by which the counter will be increased.") @Valid @NotNull HotpTokenIncrementCounterData incrementData) {

        // Resolution happens before the id check so the failure log can name the affected user.
        UserId userId = userIdResolver.get().resolve(userIdParam);

        // Only the item id is checked here; whether a token is actually stored is left to the
        // service call below.
        if (!userHasTokenWithId(userId, hotpItemId)) {
            helpdeskLogger.log(userId, "Administrator ${authentee} tried to increment the counter of the event-based OATH OTP token %s of user ${affectedUser} by %d but the user did not " +
                    "have this token.", quote(hotpItemId), incrementData.getAmount());
            return ErrorResponse.notFound().build().toResponse();
        }

        // The amount is passed unchanged to the service; limits on the amount come from the
        // validation of HotpTokenIncrementCounterData, not from this method.
        hotpTokenService().incrementCounter(userId, incrementData.getAmount());
        helpdeskLogger.log(userId, "Administrator ${authentee} incremented the counter of the event-based OATH OTP %s of user ${affectedUser}.", quote(hotpItemId));
        return Response.ok().build();
    }

    /**
     * Lists the user's activation letters. The collection holds at most one entry, because the
     * service returns an Optional letter, and the answer is 200 even when it is empty. No helpdesk
     * log entry is written for this read.
     */
    @GET
    @Path("activation-letters")
    @Operation(description = "Retrieves the activation letters (if available).\nCurrently, at most one activation letter can exist for a user.\n<div class=\"iam-resource-return\">The " +
            "attributes of the activation letter.</div>",
            tags = "OATH OTP",
            summary = "List activation letters",
            extensions = {@Extension(properties = {@ExtensionProperty(name = "x-internal", value = "true")})})
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Retrieved the activation letters.", content = {
                    @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = HotpActivationLetterDataCollectionDocument.class)),
                    @Content(mediaType = "application/json", schema = @Schema(implementation = HotpActivationLetterDataCollectionDocument.class)) }),
            @ApiResponse(responseCode = "404", description = "The user does not exist.", content = {
                    @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                    @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }),
            @ApiResponse(responseCode = "501", description = "The underlying OATH OTP settings are not event-based.")
    })
    public Response retrieveActivationLetters(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam) {

        UserId userId = userIdResolver.get().resolve(userIdParam);

        CollectionDocument<HotpActivationLetterData> collection = new CollectionDocument<>();
        // The letter is fetched for the user as a whole; no item id is part of this path.
        Optional<OathOtpActivationLetter> activationLetter = hotpTokenService().getActivationLetter(userId);
        if (activationLetter.isPresent()) {
            // currently only one HOTP token per user is supported
            String id = combineIds(userId, HOTP_TOKEN_ID_1);
            // The letter's resource id reuses the token item id "<userId>:1", and its attributes
            // are the Orika mapping of the domain letter.
            collection.add(ResourceObject.builder(id, mapper.map(activationLetter.get(), HotpActivationLetterData.class)).build());
        }

        // Returns 200 with zero or one letter.
        return Response.ok(collection).build();
    }

    /**
     * Reports the activation letter order state for the token. The item id is checked first; then
     * the service's order object is mapped and returned as a single-resource document.
     */
    @GET
    @Path("{hotpItemId: " + ITEM_ID_REGEX + "}/activation-letter/order")
    @Operation(description = "Retrieves the activation letter order status for the token.\n<div class=\"iam-resource-return\">The activation letter order status.</div>",
            tags = "OATH OTP",
            summary = "Check order status",
            extensions = {@Extension(properties = {@ExtensionProperty(name = "x-internal", value = "true")})})
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Retrieved the activation letter order status.", content = {
                    @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = HotpActivationLetterOrderDataResourceDocument.class)),
                    @Content(mediaType = "application/json", schema = @Schema(implementation = HotpActivationLetterOrderDataResourceDocument.class)) }),
            @ApiResponse(responseCode = "404", description = "The user does not exist or does not have the OATH OTP token.", content = {
                    @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                    @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }),
            @ApiResponse(responseCode = "501", description = "The underlying OATH OTP settings are not event-based.")
    })
    public Response retrieveActivationLetterOrderStatus(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
                                                        @Parameter(description = "The identification of the OATH OTP token.") @PathParam("hotpItemId") String hotpItemId) {

        UserId userId = userIdResolver.get().resolve(userIdParam);

        // A non-matching item id is logged and answered with 404 before the service is queried.
        if (!userHasTokenWithId(userId, hotpItemId)) {
            helpdeskLogger.log(userId, "Administrator ${authentee} tried to retrieve the activation letter order status for the event-based OATH OTP token %s of user ${affectedUser} " +
                    "but the user did not have this token.", quote(hotpItemId));
            return ErrorResponse.notFound().build().toResponse();
        }

        // The order object is read directly, not as an Optional; whatever state it holds is mapped
        // and returned as it stands.
        OathOtpActivationLetterOrder activationLetterOrder = hotpTokenService().getActivationLetterOrder(userId);
        HotpActivationLetterOrderData data = mapper.map(activationLetterOrder, HotpActivationLetterOrderData.class);
        // The document id is rebuilt from the resolved user and the fixed local id rather than
        // copied from the path. For user u42 it is "u42:1".
        String id = combineIds(userId, HOTP_TOKEN_ID_1);

        return Response.ok(ResourceObject.builder(id, data).document()).build();
    }

    /**
     * Orders a new activation letter. Order matters: item id check (404), then the current order
     * state (400 if already ordered), and only then the service call, answered with 204.
     */
    @POST
    @Path("{hotpItemId: " + ITEM_ID_REGEX + "}/activation-letter/order")
    @Operation(description = "Orders a new activation letter for this OATH OTP token.\n<div class=\"iam-resource-return\">An empty response.</div>",
            tags = "OATH OTP",
            summary = "Order activation letter",
            extensions = {@Extension(properties = {@ExtensionProperty(name = "x-internal", value = "true")})})
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "A new activation letter has been ordered."),
            @ApiResponse(responseCode = "400", description = "An activation letter is already ordered for this OATH OTP token.", content = {
                    @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                    @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }),
            @ApiResponse(responseCode = "404", description = "The user does not exist or does not have the OATH OTP token.", content = {
                    @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                    @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }),
            @ApiResponse(responseCode = "501", description = "The underlying OATH OTP settings are not event-based.")
    })
    public Response orderActivationLetter(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
                                          @Parameter(description = "The identification of the OATH OTP token.") @PathParam("hotpItemId") String hotpItemId) {

        UserId userId = userIdResolver.get().resolve(userIdParam);

        if (!userHasTokenWithId(userId, hotpItemId)) {
            helpdeskLogger.log(userId, "Administrator ${authentee} tried to order a new activation letter for the event-based OATH OTP token %s of user ${affectedUser} but the user did " +
                    "not have this token.", quote(hotpItemId));
            return ErrorResponse.notFound().build().toResponse();
        }

        // The current order is read first so a second order for the same token is refused instead
        // of being placed twice.
        OathOtpActivationLetterOrder activationLetterOrder = hotpTokenService().getActivationLetterOrder(userId);
        if (activationLetterOrder.isOrdered()) {
            return ErrorResponse.badRequest().log("Activation letter is already ordered.").build().toResponse();
        }

        // Only reached when no order is pending; the helpdesk log records the new order
        // afterwards.
        hotpTokenService().orderActivationLetter(userId);

        helpdeskLogger.log(userId, "Administrator ${authentee} ordered a new event-based OATH OTP activation letter for user ${affectedUser}.");
        return Response.noContent().build();
    }

    /**
     * Cancels a pending activation letter order; the mirror of orderActivationLetter. A wrong item
     * id gives 404, no pending order gives 400, and a successful cancellation gives 204.
     */
    @DELETE
    @Path("{hotpItemId: " + ITEM_ID_REGEX + "}/activation-letter/order")
    @Operation(description = "Cancels the order of an activation letter for this OATH OTP token.\n<div class=\"iam-resource-return\">An empty response.</div>",
            tags = "OATH OTP",
            summary = "Cancel letter order",
            extensions = {@Extension(properties = {@ExtensionProperty(name = "x-internal", value = "true")})})
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "The order has been cancelled."),
            @ApiResponse(responseCode = "400", description = "No activation letter is currently ordered for this OATH OTP token.", content = {
                    @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                    @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }),
            @ApiResponse(responseCode = "404", description = "The user does not exist or does not have the OATH OTP token.", content = {
                    @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                    @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }),
            @ApiResponse(responseCode = "501", description = "The underlying OATH OTP settings are not event-based.")
    })
    public Response unorderActivationLetter(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
                                            @Parameter(description = "The identification of the OATH OTP token.") @PathParam("hotpItemId") String hotpItemId) {

        UserId userId = userIdResolver.get().resolve(userIdParam);

        if (!userHasTokenWithId(userId, hotpItemId)) {
            helpdeskLogger.log(userId, "Administrator ${authentee} tried to unorder the activation letter for the event-based OATH OTP token '%s' of user ${affectedUser} but the user " +
                    "did not have this token.", hotpItemId);
            return ErrorResponse.notFound().build().toResponse();
        }

        OathOtpActivationLetterOrder activationLetterOrder = hotpTokenService().getActivationLetterOrder(userId);
        // Cancelling needs a pending order; without one the request is rejected and the service is
        // not called.
        if (!activationLetterOrder.isOrdered()) {
            return ErrorResponse.badRequest().log("No activation letter is currently ordered.").build().toResponse();
        }

        // Only reached after both checks have passed, so the service is asked to cancel only an
        // order that is known to exist.
        hotpTokenService().unorderActivationLetter(userId);

        helpdeskLogger.log(userId, "Administrator ${authentee} cancelled the order of a new event-based OATH OTP activation letter for user ${affectedUser}.");
        return Response.noContent().build();
    }

    /**
     * Shared builder for token representations: the token is mapped to UserHotpTokenData and given
     * id "<userId>:1" plus a self link. It returns a builder so single-item endpoints can call
     * document() and the listing can call build().
     */
    private ResourceObject.Builder<UserHotpTokenData> userOathOtpTokenDataBuilder(OathOtpToken oathOtpToken, UserId transformedUserId) {
        UserHotpTokenData tokenData = mapper.map(oathOtpToken, UserHotpTokenData.class);
        String resourceObjectId = combineIds(transformedUserId, HOTP_TOKEN_ID_1);
        // The self link is computed from the same user id and fixed local id as the resource id,
        // so the two always agree.
        return ResourceObject.builder(resourceObjectId, tokenData).linkSelf(getOathOtpSelfUri(transformedUserId, HOTP_TOKEN_ID_1));
    }

    /**
     * Builds the absolute URI of one token item from the external URI info, this class's path and
     * the combined id. The user id is passed to build for the {userId} placeholder of the
     * class-level path.
     */
    private URI getOathOtpSelfUri(UserId transformedUserId, String hotpItemId) {
        return link(uriInfo.get(), UserHotpTokenResource.class, combineIds(transformedUserId, hotpItemId)).build(transformedUserId).getUri();
    }

    private boolean userHasTokenWithId(UserId transformedUserId, String hotpItemId) {
        return hotpItemId.equals(combineIds(transformedUserId, HOTP_TOKEN_ID_1));
    }

    /**
     * Joins the user id value and the local token id with a colon. For example value "u42" and "1"
     * give "u42:1"; the same format is used for resource ids, self links and id checks.
     */
    private String combineIds(UserId userId, String oathOtpId) {
        return String.format("%s:%s", userId.getValue(), oathOtpId);
    }

    /**
     * Fetches the service from its Provider on each call; callers that use it twice in one request
     * call get() twice.
     */
    private HotpTokenService hotpTokenService() {
        return hotpTokenServiceProvider.get();
    }
}
