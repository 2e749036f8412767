/*
 * Exposes REST endpoints under a user's path that let administrators create, list, read (as JSON
 * or as a PNG QR code), delete and time-resynchronize that user's single time-based OATH OTP
 * token, and view, place or cancel its activation letter order. Every endpoint first turns the
 * path user id into a UserId through UserIdResolver. Endpoints that address one token item then
 * compare the item id with the only valid id, "<user value>:1", built by combineIds. Work is
 * delegated to AdminTotpTokenService, and each outcome, success or refusal, is recorded through
 * HelpdeskLogger. Token responses are JSON:API resource objects whose id and self link come from
 * the same combined id, so ids in responses can be sent back as path items.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.user.tokens;

import ch.ergon.restal.jsonapi.document.data.CollectionDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;

import com.taldezo.iam.admin.application.service.token.oathotp.AdminTotpTokenService;
import com.taldezo.iam.admin.domain.model.token.oathotp.OathOtpActivationLetter;
import com.taldezo.iam.admin.domain.model.token.oathotp.OathOtpActivationLetterOrder;
import com.taldezo.iam.admin.domain.model.token.oathotp.OathOtpTokenQrCodeView;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.TotpActivationLetterDataCollectionDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.TotpActivationLetterOrderDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.UserTotpTokenDataCollectionDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.UserTotpTokenDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.service.user.UserIdResolver;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.TotpActivationLetterData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.TotpActivationLetterOrderData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.UserTotpTokenData;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.domain.model.token.oathotp.OathOtpToken;
import com.taldezo.iam.common.domain.model.token.oathotp.TotpToken;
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

/**
 * All endpoints share the {userId} template segment; item endpoints add a {totpItemId} segment
 * constrained by ITEM_ID_REGEX below.
 */
@Path("/users/{userId}/tokens/oath/totp")
public class UserTotpTokenResource {

    private static final String ITEM_ID_REGEX = "[^/]+(:|%3A)[^/]+";

    // will be exposed through administration services, don't change it!
    private static final String TOTP_TOKEN_ID_1 = "1";

    /**
     * The service, URI info and resolver are held as Providers and fetched with get() at each use
     * rather than once in the constructor, so every request works with whatever instance the
     * injector supplies at that moment.
     */
    private final Provider<AdminTotpTokenService> totpTokenServiceProvider;
    /**
     * Supplies the externally visible base URI used by getOathOtpSelfUri for Location headers and
     * self links.
     */
    private final Provider<ExternalUriInfo> uriInfo;
    /**
     * Every endpoint branch writes a helpdesk entry whose ${authentee} and ${affectedUser}
     * placeholders are filled in by the logger, and %s by the LogUtil-quoted item id.
     */
    private final HelpdeskLogger           helpdeskLogger;
    /**
     * Orika mapper that converts domain tokens, letters and orders into the transfer data classes
     * placed inside the JSON:API resource objects.
     */
    private final MapperFacade             mapper;
    private final Provider<UserIdResolver> userIdResolver;

    @Inject
    public UserTotpTokenResource(Provider<AdminTotpTokenService> totpTokenServiceProvider, MapperFacade mapper,
                                 Provider<ExternalUriInfo> uriInfo, HelpdeskLogger helpdeskLogger,
                                 Provider<UserIdResolver> userIdResolver) {
        this.totpTokenServiceProvider = totpTokenServiceProvider;
        this.mapper = mapper;
        this.uriInfo = uriInfo;
        this.helpdeskLogger = helpdeskLogger;
        this.userIdResolver = userIdResolver;
    }

    @ApiResponses({
      @ApiResponse(responseCode = "201", description = "Time-based OATH OTP token added.", content = {
        @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = UserTotpTokenDataResourceDocument.class)),
        @Content(mediaType = "application/json", schema = @Schema(implementation = UserTotpTokenDataResourceDocument.class))}),
      @ApiResponse(responseCode = "400", description = "OATH OTP token not added because max token count reached.", content = {
        @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
        @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
      @ApiResponse(responseCode = "501", description = "The underlying OATH OTP settings are not time-based.")
    })
    @POST
    @Consumes({"application/vnd.api+json", "application/json"})
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Operation(tags = "OATH OTP", summary = "Add OTP token",
               description = "Adds a new time-based OATH OTP token to the user.\n<div class=\"iam-resource-return\">The created OATH OTP token of the user.</div>")
    public Response addToken(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam) {
        // The raw path value goes through the resolver so that all later ids and links use the
        // resolved UserId's value, not the text the client sent.
        UserId userId = userIdResolver.get().resolve(userIdParam);
        // A user may hold only one TOTP token; if one exists the request is refused with 400
        // before anything is created, matching the "max token count reached" response.
        if (totpTokenService().hasToken(userId)) {
            helpdeskLogger.log(userId, "Administrator ${authentee} tried to create a time-based OATH OTP token " +
                    "for user ${affectedUser} but maximum token count is reached.");
            return ErrorResponse.badRequest().build().toResponse();
        }
        // Only reached when no token exists, so the new token always takes the fixed item id "1".
        OathOtpToken oathOtpToken = totpTokenService().createToken(userId);
        helpdeskLogger.log(userId, "Administrator ${authentee} created a time-based OATH OTP token for user ${affectedUser}.");
        // The Location header and the body's self link are built from the same combined id; for a
        // user whose value is "42", both point at item "42:1".
        return Response.created(getOathOtpSelfUri(userId, TOTP_TOKEN_ID_1))
                       .entity(userOathOtpTokenDataBuilder(oathOtpToken, userId).document())
                       .build();
    }

    /**
     * Shares its path with retrieveTokenAsQrCodeImage; JAX-RS picks between them by the Accept
     * header, so JSON or JSON:API requests land here and image/png requests land there.
     */
    @GET
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Path("{totpItemId: " + ITEM_ID_REGEX + "}")
    @Operation(tags = "OATH OTP", summary = "Get OTP token",
               description = "Retrieves a particular time-based OATH OTP token of the user.\n<div class=\"iam-resource-return\">The OATH OTP token of the user.</div>")
    public Response retrieveToken(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
                                  @Parameter(description = "The identification of the OATH OTP token.") @PathParam("totpItemId") String totpItemId) {
        UserId userId = userIdResolver.get().resolve(userIdParam);
        // Requires both a matching item id and a stored token; a well-formed id for a user without
        // a token falls through to the same 404 as a wrong id.
        if (userHasTokenWithId(userId, totpItemId) && !totpTokenService().retrieveToken(userId).isEmpty()) {
            helpdeskLogger.log(userId, "Administrator ${authentee} retrieved time-based OATH OTP token %s of user ${affectedUser}.",
                    LogUtil.quote(totpItemId));
            return Response.ok()
                           .entity(userOathOtpTokenDataBuilder(totpTokenService().retrieveToken(userId).get(), userId)
                                   .document())
                           .build();
        } else {
            // Covers both a wrong item id and a missing token with one log text and one 404.
            helpdeskLogger.log(userId, "Administrator ${authentee} tried to retrieve time-based OATH OTP token %s of " +
                    "user ${affectedUser} but the user did not have this token.", LogUtil.quote(totpItemId));
            return ErrorResponse.notFound().log("OATH OTP token not found").build().toResponse();
        }
    }

    @ApiResponses({
      @ApiResponse(responseCode = "200", description = "Retrieved available time-based OATH OTP token as QR code image.", content = {
        @Content(mediaType = "image/png", schema = @Schema(type = "string", format = "binary")),
        @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = UserTotpTokenDataResourceDocument.class)),
        @Content(mediaType = "application/json", schema = @Schema(implementation = UserTotpTokenDataResourceDocument.class))}),
      @ApiResponse(responseCode = "403", description = "Access to the requested service is forbidden. Authentication will not help.", content = {
        @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
      @ApiResponse(responseCode = "404", description = "The user does not exist or does not have the specified OATH OTP token.", content = {
        @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
        @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
      @ApiResponse(responseCode = "501", description = "The underlying OATH OTP settings are not time-based.")
    })
    @GET
    @Operation(tags = "OATH OTP", summary = "Get OTP token QR Code",
               description = "Retrieves a particular time-based OATH OTP token of the user either as QR code image or as a token.\n<div class=\"iam-resource-return\">The OATH OTP token of the user.</div>")
    @Produces("image/png")
    @Path("{totpItemId: " + ITEM_ID_REGEX + "}")
    public Response retrieveTokenAsQrCodeImage(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
                                               @Parameter(description = "The identification of the OATH OTP token.") @PathParam("totpItemId") String totpItemId) {
        // Same routing checks as retrieveToken, but the response is the token's QR code encoded as
        // PNG bytes.
        UserId userId = userIdResolver.get().resolve(userIdParam);
        if (userHasTokenWithId(userId, totpItemId) && !totpTokenService().retrieveToken(userId).isEmpty()) {
            OathOtpToken oathOtpToken = totpTokenService().retrieveToken(userId).get();
            // An absent shared secret is handled as the administrator lacking permission to see
            // secrets, and since the QR code would embed the secret, the code answers 403 instead
            // of drawing it.
            if (oathOtpToken.getSharedSecret().isEmpty()) {
                helpdeskLogger.log(userId, "Administrator ${authentee} tried to retrieve the QR code of time-based OATH OTP token %s " +
                        "of user ${affectedUser} but the user ${authentee} is not permitted to do so.", LogUtil.quote(totpItemId));
                return ErrorResponse.forbidden()
                        .log("User is not permitted to view the secret of OATH OTP tokens, " +
                                "and therefore also not permitted to retrieve the corresponding QR code of OATH OTP tokens")
                        .build().toResponse();
            }
            // The cast relies on the service returning a TotpToken for this user; any other
            // OathOtpToken subtype would fail here with a ClassCastException.
            BufferedImage qrCode = OathOtpTokenQrCodeView.defaultView().qrCodeOf((TotpToken)oathOtpToken);
            // The image is encoded fully into memory so the byte array can be handed to the
            // response with a fixed image/png type.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                ImageIO.write(qrCode, "png", baos);
            } catch (IOException e) {
                // An encoding failure is logged for the helpdesk first and then rethrown as
                // FailureException, leaving the error response to whatever handles that exception.
                helpdeskLogger.log(userId, "Administrator ${authentee} tried to retrieve the QR code of " +
                        "time-based OATH OTP token %s of user ${affectedUser} but there was an internal server error when creating the QR code image.",
                        LogUtil.quote(totpItemId));
                throw new FailureException("Error during creation of QR code image.");
            }
            // The response is built only after encoding succeeded, and the success entry is logged
            // before returning it.
            Response.ResponseBuilder response = Response.ok(baos.toByteArray(), "image/png");
            helpdeskLogger.log(userId, "Administrator ${authentee} retrieved the QR code of time-based OATH OTP token %s of user ${affectedUser}.",
                    LogUtil.quote(totpItemId));
            return response.build();
        } else {
            helpdeskLogger.log(userId, "Administrator ${authentee} tried to retrieve the QR code of time-based OATH OTP token %s of " +
                    "user ${affectedUser} but the user did not have this token.", LogUtil.quote(totpItemId));
            return ErrorResponse.notFound().log("OATH OTP token not found").build().toResponse();
        }
    }

    @ApiResponses({
      @ApiResponse(responseCode = "200", description = "Retrieved available time-based OATH OTP tokens.", content = {
        @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = UserTotpTokenDataCollectionDocument.class)),
        @Content(mediaType = "application/json", schema = @Schema(implementation = UserTotpTokenDataCollectionDocument.class))}),
      @ApiResponse(responseCode = "404", description = "The user does not exist.", content = {
        @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
        @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
      @ApiResponse(responseCode = "501", description = "The underlying OATH OTP settings are not time-based.")
    })
    @GET
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Operation(tags = "OATH OTP", summary = "List OTP tokens",
               description = "Retrieves all existing time-based OATH OTP tokens of the user.\n<div class=\"iam-resource-return\">A collection document with all OATH OTP tokens of the user.</div>")
    public Response retrieveTokens(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam) {
        // Lists the user's tokens without any item id check; the collection holds zero or one
        // entry because the service exposes at most one token.
        UserId userId = userIdResolver.get().resolve(userIdParam);
        Optional<OathOtpToken> oathOtpToken = totpTokenService().retrieveToken(userId);
        // A user without a token still gets 200 with an empty collection, not 404.
        CollectionDocument<UserTotpTokenData> collection = new CollectionDocument<>();
        if (oathOtpToken.isPresent()) {
            // build() is used here instead of document() because the resource object goes into a
            // collection rather than standing alone.
            collection.add(userOathOtpTokenDataBuilder(oathOtpToken.get(), userId).build());
            // The log text depends on whether the mapped token carried its shared secret, so the
            // helpdesk trail records when secrets were shown.
            if (oathOtpToken.get().getSharedSecret().isPresent()) {
                helpdeskLogger.log(userId, "Administrator ${authentee} retrieved and viewed all time-based OATH OTP token secrets of user ${affectedUser}.");
            } else {
                helpdeskLogger.log(userId, "Administrator ${authentee} retrieved all time-based OATH OTP tokens of user ${affectedUser} (no secrets were displayed).");
            }
        } else {
            helpdeskLogger.log(userId, "Administrator ${authentee} tried to retrieve all time-based OATH OTP tokens of user ${affectedUser}" +
                    " but the user does not have such tokens.");
        }
        // The collection is returned even when it is empty.
        return Response.ok().entity(collection).build();
    }

    @ApiResponses({
      @ApiResponse(responseCode = "204", description = "Removed the time-based OATH OTP token for the user."),
      @ApiResponse(responseCode = "404", description = "The user does not exist or does not have the OATH OTP token to be removed.", content = {
        @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
        @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
      @ApiResponse(responseCode = "501", description = "The underlying OATH OTP settings are not time-based.")
    })
    @DELETE
    @Operation(tags = "OATH OTP", summary = "Delete OTP token",
               description = "Deletes a time-based OATH OTP token of the user.\n<div class=\"iam-resource-return\">Response with status code.</div>")
    @Consumes("application/json")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Path("{totpItemId: " + ITEM_ID_REGEX + "}")
    public Response deleteToken(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
                                @Parameter(description = "The identification of the OATH OTP token.") @PathParam("totpItemId") String totpItemId) {
        // Deletion needs the exact id "<user value>:1"; any other id is answered with 404 without
        // calling the service.
        UserId userId = userIdResolver.get().resolve(userIdParam);
        if (!userHasTokenWithId(userId, totpItemId)) {
            helpdeskLogger.log(userId, "Administrator ${authentee} tried to delete time-based OATH OTP token %s of user ${affectedUser}" +
                    " but the user did not have this token.", LogUtil.quote(totpItemId));
            return ErrorResponse.notFound().build().toResponse();
        }
        // The service reports whether something was removed; false, for example when the user had
        // no token even though the id was well formed, becomes a 404 with its own log text.
        boolean tokenRemoved = totpTokenService().deleteToken(userId);
        if (tokenRemoved) {
            helpdeskLogger.log(userId, "Administrator ${authentee} deleted time-based OATH OTP token %s of user ${affectedUser}.",
                    LogUtil.quote(totpItemId));
            // Success returns 204 with no body.
            return Response.noContent().build();
        } else {
            helpdeskLogger.log(userId, "Administrator ${authentee} tried to delete time-based OATH OTP token %s of user ${affectedUser}" +
                    " but the user did not have this token.", LogUtil.quote(totpItemId));
            return ErrorResponse.notFound().log("OATH OTP token does not exist").build().toResponse();
        }
    }

    @ApiResponses({
      @ApiResponse(responseCode = "200", description = "Synchronized the time-based OATH OTP token for the user."),
      @ApiResponse(responseCode = "400", description = "The request was invalid.", content = {
        @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
        @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
      @ApiResponse(responseCode = "404", description = "The user does not exist or does not have the OATH OTP token.", content = {
        @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
        @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
      @ApiResponse(responseCode = "501", description = "The underlying OATH OTP settings are not time-based.")
    })
    @POST
    @Consumes("application/json")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Path("{totpItemId: " + ITEM_ID_REGEX + "}/synchronize")
    @Operation(description = "Synchronizes the time-based OATH OTP token of the user. This will reset the timer to zero.\n<div class=\"iam-resource-return\">Response with status code.</div>",
               extensions = @Extension(properties = {@ExtensionProperty(name = "x-internal", value = "true")}),
               tags = "OATH OTP",
               summary = "Sync OTP token"
    )
    public Response synchronizeTime(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
                                    @Parameter(description = "The identification of the OATH OTP token.") @PathParam("totpItemId") String totpItemId) {
        // Only the item id is checked here; whether a stored token exists is left to
        // resetTimeOffset.
        UserId userId = userIdResolver.get().resolve(userIdParam);
        if (!userHasTokenWithId(userId, totpItemId)) {
            helpdeskLogger.log(userId, "Administrator ${authentee} tried to synchronize the time-based OATH OTP token %s of user ${affectedUser} " +
                    "but the user did not have this token.", LogUtil.quote(totpItemId));
            return ErrorResponse.notFound().build().toResponse();
        }
        // Resets the token's stored time offset, which the operation text describes as resetting
        // the timer to zero; a plain 200 with no entity follows.
        totpTokenService().resetTimeOffset(userId);
        helpdeskLogger.log(userId, "Administrator ${authentee} synchronized the time of the time-based OATH OTP %s of user ${affectedUser}.",
                LogUtil.quote(totpItemId));
        return Response.ok().build();
    }

    @ApiResponses({
      @ApiResponse(responseCode = "200", description = "Retrieved the activation letters.", content = {
        @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = TotpActivationLetterDataCollectionDocument.class)),
        @Content(mediaType = "application/json", schema = @Schema(implementation = TotpActivationLetterDataCollectionDocument.class))}),
      @ApiResponse(responseCode = "404", description = "The user does not exist.", content = {
        @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
        @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
      @ApiResponse(responseCode = "501", description = "The underlying OATH OTP settings are not time-based.")
    })
    @GET
    @Path("activation-letters")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Operation(description = "Retrieves the activation letters (if available).\nCurrently, at most one activation letter can exist for a user.\n<div class=\"iam-resource-return\">The attributes of the activation letter.</div>",
               extensions = @Extension(properties = {@ExtensionProperty(name = "x-internal", value = "true")}),
               tags = "OATH OTP",
               summary = "List activation letters"
    )
    public Response retrieveActivationLetters(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam) {
        // Takes no item id, so no id check is done; a user without a letter gets 200 with an empty
        // collection.
        UserId userId = userIdResolver.get().resolve(userIdParam);
        CollectionDocument<TotpActivationLetterData> document = new CollectionDocument<>();

        // At the moment, only one activation letter can be ordered
        Optional<OathOtpActivationLetter> activationLetter = totpTokenService().getActivationLetter(userId);

        if (activationLetter.isPresent()) {
            // The letter has no id of its own and reuses the token's combined id, for example
            // "42:1".
            String id = combineIds(userId, TOTP_TOKEN_ID_1);
            // The domain letter is mapped into TotpActivationLetterData and wrapped as the single
            // resource object of the collection.
            document.add(
                    ResourceObject.builder(
                            id,
                            mapper.map(activationLetter.get(), TotpActivationLetterData.class)
                    ).build()
            );
        }

        // Unlike the other endpoints, nothing is written to the helpdesk log here.
        return Response.ok(document).build();
    }

    @ApiResponses({
      @ApiResponse(responseCode = "200", description = "Retrieved the activation letter order status.", content = {
        @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = TotpActivationLetterOrderDataResourceDocument.class)),
        @Content(mediaType = "application/json", schema = @Schema(implementation = TotpActivationLetterOrderDataResourceDocument.class))}),
      @ApiResponse(responseCode = "404", description = "The user does not exist or does not have the OATH OTP token.", content = {
        @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
        @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
      @ApiResponse(responseCode = "501", description = "The underlying OATH OTP settings are not time-based.")
    })
    @GET
    @Path("{totpItemId: " + ITEM_ID_REGEX + "}/activation-letter/order")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Operation(description = "Retrieves the activation letter order status.\n<div class=\"iam-resource-return\">The activation letter order status.</div>",
               extensions = @Extension(properties = {@ExtensionProperty(name = "x-internal", value = "true")}),
               tags = "OATH OTP",
               summary = "Check order status"
    )
    public Response retrieveActivationLetterOrderStatus(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
                                                        @Parameter(description = "The identification of the OATH OTP token.") @PathParam("totpItemId") String totpItemId) {
        // The order status is only reported for the matching item id; otherwise 404.
        UserId userId = userIdResolver.get().resolve(userIdParam);
        if (!userHasTokenWithId(userId, totpItemId)) {
            helpdeskLogger.log(userId, "Administrator ${authentee} tried to retrieve the activation letter order status " +
                    "for the time-based OATH OTP token %s of user ${affectedUser} " + "but the user did not have this token.", LogUtil.quote(totpItemId));
            return ErrorResponse.notFound().build().toResponse();
        }
        // The service returns an order object directly rather than an Optional, and it is mapped
        // as is into the response data.
        OathOtpActivationLetterOrder activationLetterOrder = totpTokenService().getActivationLetterOrder(userId);
        TotpActivationLetterOrderData data = mapper.map(activationLetterOrder, TotpActivationLetterOrderData.class);
        // The status resource uses the token's combined id, for example "42:1", and is returned as
        // a single-resource document.
        String id = combineIds(userId, TOTP_TOKEN_ID_1);
        return Response.ok(ResourceObject.builder(id, data).document()).build();
    }

    @ApiResponses({
      @ApiResponse(responseCode = "204", description = "A new activation letter has been ordered."),
      @ApiResponse(responseCode = "400", description = "An activation letter is already ordered for this OATH OTP token.", content = {
        @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
        @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
      @ApiResponse(responseCode = "404", description = "The user does not exist or does not have the OATH OTP token.", content = {
        @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
        @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
      @ApiResponse(responseCode = "501", description = "The underlying OATH OTP settings are not time-based.")
    })
    @POST
    @Path("{totpItemId: " + ITEM_ID_REGEX + "}/activation-letter/order")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Operation(description = "Orders a new activation letter for this OATH OTP token.\n<div class=\"iam-resource-return\">An empty response.</div>",
               extensions = @Extension(properties = {@ExtensionProperty(name = "x-internal", value = "true")}),
               tags = "OATH OTP",
               summary = "Order activation letter"
    )
    public Response orderActivationLetter(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
                                          @Parameter(description = "The identification of the OATH OTP token.") @PathParam("totpItemId") String totpItemId) {
        // Placing an order first requires the matching item id, then requires that no order is
        // already placed.
        UserId userId = userIdResolver.get().resolve(userIdParam);
        if (!userHasTokenWithId(userId, totpItemId)) {
            helpdeskLogger.log(userId, "Administrator ${authentee} tried to order a new activation letter " +
                    "for the time-based OATH OTP token %s of user ${affectedUser} but the user did not have this token.", LogUtil.quote(totpItemId));
            return ErrorResponse.notFound().build().toResponse();
        }

        // A second order while one is pending is refused with 400; this branch writes no helpdesk
        // entry.
        if (totpTokenService().getActivationLetterOrder(userId).isOrdered()) {
            return ErrorResponse.badRequest().log("Activation letter is already ordered.").build().toResponse();
        }
        // The order is placed only after both checks pass, and success returns 204.
        totpTokenService().orderActivationLetter(userId);
        helpdeskLogger.log(userId, "Administrator ${authentee} ordered a new time-based OATH OTP activation letter for user ${affectedUser}.");
        return Response.noContent().build();
    }

    @ApiResponses({
      @ApiResponse(responseCode = "204", description = "The order has been cancelled."),
      @ApiResponse(responseCode = "400", description = "No activation letter is currently ordered " +
              "for this OATH OTP token.", content = {
        @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
        @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
      @ApiResponse(responseCode = "404", description = "The user does not exist or does not have the OATH OTP token.", content = {
        @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
        @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
      @ApiResponse(responseCode = "501", description = "The underlying OATH OTP settings are not time-based.")
    })
    @DELETE
    @Path("{totpItemId: " + ITEM_ID_REGEX + "}/activation-letter/order")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Operation(description = "Cancels the order of an activation letter for this OATH OTP token.\n<div class=\"iam-resource-return\">An empty response.</div>",
               extensions = @Extension(properties = {@ExtensionProperty(name = "x-internal", value = "true")}),
               tags = "OATH OTP",
               summary = "Cancel letter order"
    )
    public Response unorderActivationLetter(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
                                          @Parameter(description = "The identification of the OATH OTP token.") @PathParam("totpItemId") String totpItemId) {
        // Cancelling mirrors ordering: matching item id first, then an order must be pending.
        UserId userId = userIdResolver.get().resolve(userIdParam);
        if (!userHasTokenWithId(userId, totpItemId)) {
            helpdeskLogger.log(userId, "Administrator ${authentee} tried to unorder the activation letter " +
                    "for the time-based OATH OTP token %s of user ${affectedUser} but the user did not have this token.", LogUtil.quote(totpItemId));
            return ErrorResponse.notFound().build().toResponse();
        }
        // Cancelling when nothing is ordered is refused with 400, again without a helpdesk entry.
        if (!totpTokenService().getActivationLetterOrder(userId).isOrdered()) {
            return ErrorResponse.badRequest().log("No activation letter is currently ordered.").build().toResponse();
        }
        // The order is withdrawn only after both checks, and success returns 204 with no body.
        totpTokenService().unorderActivationLetter(userId);
        helpdeskLogger.log(userId, "Administrator ${authentee} cancelled the order of a new time-based OATH OTP activation letter for user ${affectedUser}.");
        return Response.noContent().build();
    }

    /**
     * Maps the domain token into UserTotpTokenData and wraps it with the fixed item id "1" and a
     * matching self link; callers finish it with document() for single responses or build() for
     * collection entries.
     */
    private ResourceObject.Builder<UserTotpTokenData> userOathOtpTokenDataBuilder(OathOtpToken oathOtpToken, UserId transformedUserId) {
        UserTotpTokenData tokenData = mapper.map(oathOtpToken, UserTotpTokenData.class);
        String resourceObjectId = combineIds(transformedUserId, TOTP_TOKEN_ID_1);
        return ResourceObject.builder(resourceObjectId, tokenData).linkSelf(getOathOtpSelfUri(transformedUserId, TOTP_TOKEN_ID_1));
    }

    /**
     * Builds the self URI from the external URI info, this resource class and the combined item
     * id, with the user id supplied to build() for the {userId} template, so links match the ids
     * the item endpoints accept.
     */
    private URI getOathOtpSelfUri(UserId transformedUserId, String totpItemId) {
        return Resources.link(uriInfo.get(), UserTotpTokenResource.class, combineIds(transformedUserId, totpItemId)).build(transformedUserId).getUri();
    }

    /**
     * Exact string equality against the only valid id: for a user whose value is "42", "42:1"
     * passes while "42:2", "43:1" or "42%3A1" left undecoded would all fail, and every endpoint
     * then answers 404.
     */
    private boolean userHasTokenWithId(UserId transformedUserId, String totpItemId) {
        return totpItemId.equals(combineIds(transformedUserId, TOTP_TOKEN_ID_1));
    }

    /**
     * Joins the user value and token id with a colon, for example user value "42" and id "1" give
     * "42:1", the same shape ITEM_ID_REGEX accepts.
     */
    private String combineIds(UserId userId, String oathOtpId) {
        return String.format("%s:%s", userId.getValue(), oathOtpId);
    }

    /**
     * Fetches the service from its provider on every call, so methods that call this several times
     * within one request each ask the provider again.
     */
    private AdminTotpTokenService totpTokenService() {
        return totpTokenServiceProvider.get();
    }

}
