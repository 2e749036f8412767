/*
 * Exposes REST endpoints under a user's path for administering that user's 2FA account: reading,
 * creating, deleting, locking and unlocking it, listing and removing app and hardware devices, and
 * managing activation letters, letter orders and shipment letters. Most handlers follow one order:
 * resolve the path user id through UserIdResolver, look the account up with findAccountBy, return
 * the shared account-not-found response when it is absent, and only then call the reading or
 * changing method on Airlock2FAAdminService. RestMapper turns domain objects into JSON:API
 * documents. The overloaded responseForFailure helpers turn service failure enums into error
 * responses. The service, viewer factory, resolver and URI info are held as Providers and fetched
 * with get() inside each handler.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.user.tokens;

import ch.ergon.restal.jsonapi.document.data.CollectionDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceDocument;

import com.taldezo.iam.admin.application.service.token.airlock2fa.Airlock2FAAdminService;
import com.taldezo.iam.admin.domain.model.token.airlock2fa.Airlock2FAActivationLetterViewer;
import com.taldezo.iam.admin.domain.model.token.airlock2fa.Airlock2FAAdminAppDevice;
import com.taldezo.iam.admin.domain.model.token.airlock2fa.Airlock2FAShipmentLetter;
import com.taldezo.iam.admin.domain.model.token.airlock2fa.Airlock2FAUserAccount;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.Airlock2FAActivationLetterDataCollectionDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.Airlock2FAActivationLetterDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.Airlock2FAActivationLetterOrderDataCollectionDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.Airlock2FAAppDeviceDataCollectionDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.Airlock2FAUserAccountDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.UserAirlock2FAHardwareDeviceDataCollectionDocument;
import com.taldezo.iam.admin.infrastructure.service.token.airlock2fa.Airlock2FAActivationLetterViewerFactory;
import com.taldezo.iam.admin.infrastructure.service.user.UserIdResolver;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.Airlock2FAActivationLetterData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.Airlock2FAActivationLetterOrderData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.Airlock2FAAppDeviceData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.Airlock2FAUserAccountData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.UserAirlock2FAHardwareDeviceData;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.api.domain.model.Entity;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.mapper.entity.RestMapper;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.infrastructure.exception.IamRestErrorCode;
import com.taldezo.iam.common.infrastructure.resource.Resources;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationLetter;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationLetterId;
import com.taldezo.iam.factor.domain.model.airlock2fa.hardware.Airlock2FAAdminHardwareDevice;
import com.taldezo.iam.factor.domain.model.airlock2fa.order.Airlock2FAActivationLetterOrder;
import com.taldezo.iam.factor.domain.model.airlock2fa.order.Airlock2FAActivationLetterOrderId;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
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

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Every endpoint below sits under this template, so each handler receives the user reference as
 * the raw userId path string, and that string must go through UserIdResolver before any service
 * call.
 */
@Path("/users/{userId}/tokens/airlock-2fa")
public class UserAirlock2FADeviceResource {

    /**
     * Held behind a Provider and fetched with get() inside each handler, so the resource never
     * keeps a service instance in a field. Most handlers call get() once and reuse the local
     * variable for both the lookup and the action.
     */
    private final Provider<Airlock2FAAdminService> adminService;
    /**
     * Wraps domain activation letters in viewer objects that RestMapper maps to
     * Airlock2FAActivationLetterData. Both the list and the create letter endpoints use it.
     */
    private final Provider<Airlock2FAActivationLetterViewerFactory> activationLetterViewerFactory;
    /**
     * Writes helpdesk entries for requests that change nothing: locking an already locked account,
     * unlocking one whose attributes report enabled, and creating an account that already exists.
     * The message strings carry ${authentee} and ${affectedUser} placeholders and are passed as
     * literals, not formatted in this class.
     */
    private final HelpdeskLogger helpdeskLogger;
    /**
     * Maps domain objects to JSON:API resource and collection documents. It is injected directly,
     * unlike most collaborators, which arrive as Providers.
     */
    private final RestMapper mapper;
    /**
     * Turns the userId path string into a UserId. Every handler calls it first, before any account
     * lookup or id wrapping.
     */
    private final Provider<UserIdResolver> userIdResolver;
    /**
     * Supplies the external base URI. Only createAccount uses it, to build the Location header of
     * a new account.
     */
    private final Provider<ExternalUriInfo> uriInfo;

    /**
     * The parameter order differs from the field declaration order, so each assignment below
     * matches by name, not by position.
     */
    @Inject
    public UserAirlock2FADeviceResource(Provider<Airlock2FAAdminService> adminService, Provider<Airlock2FAActivationLetterViewerFactory> activationLetterViewerFactory, RestMapper mapper, HelpdeskLogger helpdeskLogger, Provider<ExternalUriInfo> uriInfo, Provider<UserIdResolver> userIdResolver) {
        this.adminService = adminService;
        this.activationLetterViewerFactory = activationLetterViewerFactory;
        this.mapper = mapper;
        this.helpdeskLogger = helpdeskLogger;
        this.uriInfo = uriInfo;
        this.userIdResolver = userIdResolver;
    }

    /**
     * Reads the user's account and returns it as a single resource document, or the shared
     * ACCOUNT_NOT_FOUND response when there is none. The qs=0.9 on application/json lowers its
     * server-side quality, so a client that accepts both media types receives
     * application/vnd.api+json.
     */
    @ApiResponses({@ApiResponse(responseCode = "200", description = "Retrieved Airlock 2FA account.", content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = Airlock2FAUserAccountDataResourceDocument.class)), @Content(mediaType = "application/json", schema = @Schema(implementation = Airlock2FAUserAccountDataResourceDocument.class))}), @ApiResponse(responseCode = "404", description = " <div class=\"iam-error-code\">\n     <table>\n         <tr>\n  \t\t\t<td>ACCOUNT_NOT_FOUND</td>\n  \t\t\t<td>The user has no Airlock 2FA account.</td>\n  \t\t</tr>\n  \t\t<tr>\n  \t\t\t<td>USER_NOT_FOUND</td>\n  \t\t\t<td>The user does not exist.</td>\n  \t\t</tr>\n  \t</table>\n</div>\n", content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")), @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})})
    @GET
    @Operation(tags = {"Airlock 2FA"}, description = "Retrieves the Airlock 2FA account of the user.\n<div class=\"iam-resource-return\">A resource document with the Airlock 2FA account of the user.</div>", summary = "Get 2FA account")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response getAccount(@Parameter(schema = @Schema(type = "string")) @PathParam("userId") String userIdParam) {
        // The same three steps open most handlers: resolve the id, fetch the service once, and
        // look the account up. The Optional then chooses between the error path and the actual
        // work.
        UserId userId = this.userIdResolver.get().resolve(userIdParam);
        Airlock2FAAdminService adminService = this.adminService.get();
        Optional<Airlock2FAUserAccount> accountOptional = adminService.findAccountBy(userId);
        if (accountOptional.isEmpty()) {
            return noAirlock2FAAccountFound(userId);
        }
        // withIdSupplier tells the mapper which value becomes the JSON:API id. Here that is the
        // account's own getAccountId().getId(), not the user id from the path.
        ResourceDocument<Airlock2FAUserAccountData> content = this.mapper.forElement(accountOptional.get(), Airlock2FAUserAccountData.class).withIdSupplier(currentAccount -> currentAccount.getAccountId().getId()).toResourceDocument();
        return Response.ok(content).build();
    }

    /**
     * Deletes the account only after confirming that it exists. A missing account therefore yields
     * ACCOUNT_NOT_FOUND instead of reaching deleteAccount, and success returns 204 with no body.
     */
    @ApiResponses({@ApiResponse(responseCode = "204", description = "The account was deleted."), @ApiResponse(responseCode = "404", description = " <div class=\"iam-error-code\">\n     <table>\n         <tr>\n  \t\t\t<td>ACCOUNT_NOT_FOUND</td>\n  \t\t\t<td>The user has no Airlock 2FA account.</td>\n  \t\t</tr>\n  \t\t<tr>\n  \t\t\t<td>USER_NOT_FOUND</td>\n  \t\t\t<td>The user does not exist.</td>\n  \t\t</tr>\n  \t</table>\n</div>\n", content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")), @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})})
    @DELETE
    @Operation(tags = {"Airlock 2FA"}, description = "Deletes the Airlock 2FA account of the user.\n<div class=\"iam-resource-return\">Nothing.</div>", summary = "Delete 2FA account")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response deleteAccount(@Parameter(schema = @Schema(type = "string")) @PathParam("userId") String userIdParam) {
        UserId userId = this.userIdResolver.get().resolve(userIdParam);
        Airlock2FAAdminService adminService = this.adminService.get();
        Optional<Airlock2FAUserAccount> accountOptional = adminService.findAccountBy(userId);
        if (accountOptional.isEmpty()) {
            return noAirlock2FAAccountFound(userId);
        }
        // deleteAccount is keyed by the UserId, not by the fetched account object. The lookup
        // above serves only as the existence check.
        adminService.deleteAccount(userId);
        return Response.noContent().build();
    }

    /**
     * To the client, locking is idempotent: an already locked account gives 200 plus a helpdesk
     * entry, and a newly locked one gives 201. Example: two identical POSTs to /lock on an
     * unlocked account answer 201 and then 200, and lockAccount runs once.
     */
    @ApiResponses({@ApiResponse(responseCode = "200", description = "The account was already locked."), @ApiResponse(responseCode = "201", description = "The account has been locked."), @ApiResponse(responseCode = "400", description = "The request was invalid or the user is disabled and cannot be locked.", content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")), @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}), @ApiResponse(responseCode = "404", description = " <div class=\"iam-error-code\">\n     <table>\n         <tr>\n  \t\t\t<td>ACCOUNT_NOT_FOUND</td>\n  \t\t\t<td>The user has no Airlock 2FA account.</td>\n  \t\t</tr>\n  \t\t<tr>\n  \t\t\t<td>USER_NOT_FOUND</td>\n  \t\t\t<td>The user does not exist.</td>\n  \t\t</tr>\n  \t</table>\n</div>\n", content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")), @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})})
    @POST
    @Operation(tags = {"Airlock 2FA"}, description = "Locks the Airlock 2FA account.\n<div class=\"iam-resource-return\">Nothing.</div>", summary = "Lock 2FA account")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Path("/lock")
    public Response lockAccount(@Parameter(schema = @Schema(type = "string")) @PathParam("userId") String userIdParam) {
        UserId userId = this.userIdResolver.get().resolve(userIdParam);
        Airlock2FAAdminService adminService = this.adminService.get();
        Optional<Airlock2FAUserAccount> userAccount = adminService.findAccountBy(userId);
        if (userAccount.isEmpty()) {
            return noAirlock2FAAccountFound(userId);
        }
        Airlock2FAUserAccount account = userAccount.get();
        // Reading isLocked before calling lockAccount keeps a repeated request away from the
        // service. Without this check, the 200 case would become a second lock call.
        if (account.isLocked()) {
            this.helpdeskLogger.log(userId, "Administrator ${authentee} tried to lock the Airlock 2FA account of user ${affectedUser} but the account was already locked.");
            return Response.ok().build();
        }
        adminService.lockAccount(userId);
        return Response.status(Response.Status.CREATED).build();
    }

    /**
     * Unlocking mirrors locking but uses DELETE on the same /lock path, and it decides by
     * getUserAttributes().isEnabled() rather than isLocked. If the attributes report enabled, the
     * request is logged and answered 200; otherwise unlockAccount runs and 204 is returned.
     */
    @ApiResponses({@ApiResponse(responseCode = "200", description = "The account was already unlocked."), @ApiResponse(responseCode = "204", description = "The account has been unlocked."), @ApiResponse(responseCode = "400", description = "The request was invalid or the user is disabled and cannot be unlocked.", content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")), @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}), @ApiResponse(responseCode = "404", description = " <div class=\"iam-error-code\">\n     <table>\n         <tr>\n  \t\t\t<td>ACCOUNT_NOT_FOUND</td>\n  \t\t\t<td>The user has no Airlock 2FA account.</td>\n  \t\t</tr>\n  \t\t<tr>\n  \t\t\t<td>USER_NOT_FOUND</td>\n  \t\t\t<td>The user does not exist.</td>\n  \t\t</tr>\n  \t</table>\n</div>\n", content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")), @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})})
    @DELETE
    @Operation(tags = {"Airlock 2FA"}, description = "Unlocks the Airlock 2FA account.\n<div class=\"iam-resource-return\">Nothing.</div>", summary = "Unlock 2FA account")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Path("/lock")
    public Response unlockAccount(@Parameter(schema = @Schema(type = "string")) @PathParam("userId") String userIdParam) {
        UserId userId = this.userIdResolver.get().resolve(userIdParam);
        Airlock2FAAdminService adminService = this.adminService.get();
        Optional<Airlock2FAUserAccount> userAccount = adminService.findAccountBy(userId);
        if (userAccount.isEmpty()) {
            return noAirlock2FAAccountFound(userId);
        }
        Airlock2FAUserAccount account = userAccount.get();
        if (account.getUserAttributes().isEnabled()) {
            this.helpdeskLogger.log(userId, "Administrator ${authentee} tried to unlock the Airlock 2FA account of user ${affectedUser} but the account was not locked.");
            return Response.ok().build();
        }
        // unlockAccount is reached only when isEnabled() returned false. Success answers 204,
        // where lockAccount's success answers 201.
        adminService.unlockAccount(userId);
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    /**
     * Lists the account's app devices as a collection document. An account with no devices gives
     * 200 with an empty collection, while a missing account gives ACCOUNT_NOT_FOUND.
     */
    @ApiResponses({@ApiResponse(responseCode = "200", description = "Retrieved Airlock 2FA app devices.", content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = Airlock2FAAppDeviceDataCollectionDocument.class)), @Content(mediaType = "application/json", schema = @Schema(implementation = Airlock2FAAppDeviceDataCollectionDocument.class))}), @ApiResponse(responseCode = "404", description = "<div class=\"iam-error-code\">\n   <table>\n       <tr>\n\t\t\t<td>ACCOUNT_NOT_FOUND</td>\n\t\t\t<td>The user has no Airlock 2FA account and therefore no app devices.</td>\n\t\t</tr>\n\t\t<tr>\n\t\t\t<td>USER_NOT_FOUND</td>\n\t\t\t<td>The user does not exist.</td>\n\t\t</tr>\n\t</table>\n</div>\n", content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")), @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})})
    @GET
    @Operation(tags = {"Airlock 2FA"}, description = "Retrieves the Airlock 2FA app devices of the user.\n<br><br>\n<p>The factors an app device may support are:</p>\n<table>\n<tr>\n<td><code>ONE_TOUCH</code></td>\n<td>Online push notification based factor One-Touch.</td>\n</tr>\n<tr>\n<td><code>PASSCODE</code></td>\n<td>Offline factor involving the user typing in a passcode (i.e. TOTP).</td>\n</tr>\n<tr>\n<td><code>QR_CODE</code></td>\n<td>Offline QR Code with OTP.</td>\n</tr>\n<tr>\n<td><code>MOBILE_ONLY</code></td>\n<td>Mobile-only (SDK or app-to-app).</td>\n</tr>\n</table>\n<div class=\"iam-resource-return\">A resource collection with the Airlock 2FA app devices of the user. May be empty.</div>", summary = "List app devices")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Path("/app-devices")
    public Response getAppDevices(@Parameter(schema = @Schema(type = "string")) @PathParam("userId") String userIdParam) {
        UserId userId = this.userIdResolver.get().resolve(userIdParam);
        Airlock2FAAdminService adminService = this.adminService.get();
        Optional<Airlock2FAUserAccount> accountOptional = adminService.findAccountBy(userId);
        if (accountOptional.isEmpty()) {
            return noAirlock2FAAccountFound(userId);
        }
        List<Airlock2FAAdminAppDevice> devices = accountOptional.get().getAppDevices();
        // Each device's JSON:API id comes from getDeviceId().getId(), read from the same
        // Airlock2FADeviceId type that the unenroll endpoints build from the {deviceId} path
        // segment.
        CollectionDocument<Airlock2FAAppDeviceData> content = this.mapper.forElements(devices, Airlock2FAAppDeviceData.class).withIdSupplier(currentDevice -> currentDevice.getDeviceId().getId()).toCollection();
        return Response.ok(content).build();
    }

    /**
     * Unenrolls one app device after two checks in order: the account must exist, and it must own
     * an app device with that id. unenrollDevice runs only when both pass. An unknown device id
     * yields a 404 that has no error code, which sets it apart from ACCOUNT_NOT_FOUND.
     */
    @ApiResponses({@ApiResponse(responseCode = "204", description = "The device has been unenrolled."), @ApiResponse(responseCode = "404", description = "The device does not exist or one of following cases has occurred:\n<div class=\"iam-error-code\">\n \t<table>\n \t\t<tr>\n \t\t\t<td>ACCOUNT_NOT_FOUND</td>\n \t\t\t<td>The user has no Airlock 2FA account.</td>\n \t\t</tr>\n \t\t<tr>\n \t\t\t<td>USER_NOT_FOUND</td>\n \t\t\t<td>The user does not exist.</td>\n \t\t</tr>\n \t</table>\n </div>\n", content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")), @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})})
    @DELETE
    @Operation(tags = {"Airlock 2FA"}, description = "Unenrolls an Airlock 2FA app device of the user.\n<div class=\"iam-resource-return\">Nothing.</div>", summary = "Unenroll app device")
    @Path("/app-devices/{deviceId}")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response unenrollAppDevice(@Parameter(schema = @Schema(type = "string")) @PathParam("userId") String userIdParam, @Parameter(description = "The ID of the device to be unenrolled.") @PathParam("deviceId") String deviceId) {
        UserId userId = this.userIdResolver.get().resolve(userIdParam);
        // The path string is wrapped before the account lookup, so the airlock2FADeviceId factory
        // runs even when the user has no account.
        Airlock2FADeviceId device = Airlock2FADeviceId.airlock2FADeviceId(deviceId);
        Airlock2FAAdminService adminService = this.adminService.get();
        Optional<Airlock2FAUserAccount> accountOptional = adminService.findAccountBy(userId);
        if (accountOptional.isEmpty()) {
            return noAirlock2FAAccountFound(userId);
        }
        Airlock2FAUserAccount account = accountOptional.get();
        // hasAppDeviceWithId restricts this endpoint to app devices. A hardware device id fails
        // this check, even though unenrollHardwareDevice removes hardware devices through the same
        // unenrollDevice call.
        if (!account.hasAppDeviceWithId(device)) {
            return noAirlock2FADeviceFound(userId, deviceId);
        }
        adminService.unenrollDevice(userId, device);
        return Response.noContent().build();
    }

    /**
     * Lists hardware devices the same way getAppDevices lists app devices. It maps to
     * UserAirlock2FAHardwareDeviceData and uses getDeviceId().getId() as each id; an account with
     * no hardware devices gives an empty collection.
     */
    @ApiResponses({@ApiResponse(responseCode = "200", description = "Retrieved Airlock 2FA app devices.", content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = UserAirlock2FAHardwareDeviceDataCollectionDocument.class)), @Content(mediaType = "application/json", schema = @Schema(implementation = UserAirlock2FAHardwareDeviceDataCollectionDocument.class))}), @ApiResponse(responseCode = "404", description = "<div class=\"iam-error-code\">\n   <table>\n       <tr>\n\t\t\t<td>ACCOUNT_NOT_FOUND</td>\n\t\t\t<td>The user has no Airlock 2FA account and therefore no app devices.</td>\n\t\t</tr>\n\t\t<tr>\n\t\t\t<td>USER_NOT_FOUND</td>\n\t\t\t<td>The user does not exist.</td>\n\t\t</tr>\n\t</table>\n</div>\n", content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")), @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})})
    @GET
    @Operation(tags = {"Airlock 2FA"}, description = "Retrieves the Airlock 2FA hardware devices of the user.\n<br><br>\n<p>The factors a hardware device may support are:</p>\n<table>\n<tr>\n<td><code>PASSCODE</code></td>\n<td>Offline factor involving the user typing in a passcode (i.e. TOTP).</td>\n</tr>\n<tr>\n<td><code>QR_CODE</code></td>\n<td>Offline QR Code with OTP.</td>\n</tr>\n</table>\n<div class=\"iam-resource-return\">A resource collection with the Airlock 2FA hardware devices of the user. May be empty.</div>", summary = "List hardware devices")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Path("/hardware-devices")
    public Response getHardwareDevices(@Parameter(schema = @Schema(type = "string")) @PathParam("userId") String userIdParam) {
        UserId userId = this.userIdResolver.get().resolve(userIdParam);
        Airlock2FAAdminService adminService = this.adminService.get();
        Optional<Airlock2FAUserAccount> accountOptional = adminService.findAccountBy(userId);
        if (accountOptional.isEmpty()) {
            return noAirlock2FAAccountFound(userId);
        }
        List<Airlock2FAAdminHardwareDevice> devices = accountOptional.get().getHardwareDevices();
        CollectionDocument<UserAirlock2FAHardwareDeviceData> content = this.mapper.forElements(devices, UserAirlock2FAHardwareDeviceData.class).withIdSupplier(currentDevice -> currentDevice.getDeviceId().getId()).toCollection();
        return Response.ok(content).build();
    }

    /**
     * Unassigns a hardware device. The account and ownership checks live in
     * isDeviceNotAssignedToUser, which returns either a ready error response or an empty Optional.
     */
    @ApiResponses({@ApiResponse(responseCode = "204", description = "The device has been unassigned."), @ApiResponse(responseCode = "404", description = "The device does not exist or one of following cases has occurred:\n<div class=\"iam-error-code\">\n \t<table>\n \t\t<tr>\n \t\t\t<td>ACCOUNT_NOT_FOUND</td>\n \t\t\t<td>The user has no Airlock 2FA account.</td>\n \t\t</tr>\n \t\t<tr>\n \t\t\t<td>USER_NOT_FOUND</td>\n \t\t\t<td>The user does not exist.</td>\n \t\t</tr>\n \t</table>\n </div>\n", content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")), @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})})
    @DELETE
    @Operation(tags = {"Airlock 2FA"}, description = "Unassigns an Airlock 2FA hardware device of the user. After unassignment, the hardware token is available\nfor re-assignment.\n<div class=\"iam-resource-return\">Nothing.</div>", summary = "Unassign hardware device")
    @Path("/hardware-devices/{deviceId}")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response unenrollHardwareDevice(@Parameter(schema = @Schema(type = "string")) @PathParam("userId") String userIdParam, @Parameter(description = "The ID of the device to be unassigned.") @PathParam("deviceId") String deviceId) {
        UserId userId = this.userIdResolver.get().resolve(userIdParam);
        final Airlock2FADeviceId device = Airlock2FADeviceId.airlock2FADeviceId(deviceId);
        final Airlock2FAAdminService adminService = this.adminService.get();
        // orElseGet runs the lambda only when the check produced no error, so unenrollDevice is
        // never reached for a missing account or for a device that is not among the account's
        // hardware devices. Using orElse with the call as its argument would remove the device
        // before the check result is known.
        return isDeviceNotAssignedToUser(userId, device).orElseGet(() -> {
            adminService.unenrollDevice(userId, device);
            return Response.noContent().build();
        });
    }

    @ApiResponses({@ApiResponse(responseCode = "201", description = "The account has been created for this user.", content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = Airlock2FAUserAccountDataResourceDocument.class)), @Content(mediaType = "application/json", schema = @Schema(implementation = Airlock2FAUserAccountDataResourceDocument.class))}), @ApiResponse(responseCode = "404", description = "The user does not exist.", content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")), @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}), @ApiResponse(responseCode = "409", description = "The user already has an Airlock2FA account.", content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")), @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})})
    @POST
    @Operation(tags = {"Airlock 2FA"}, description = "Creates a new Airlock 2FA account for the user.\n<div class=\"iam-resource-return\">A resource document with the Airlock 2FA account of the user.</div>", summary = "Create 2FA account")
    @Consumes({"application/json"})
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response createAccount(@Parameter(schema = @Schema(type = "string")) @PathParam("userId") String userIdParam) {
        UserId userId = this.userIdResolver.get().resolve(userIdParam);
        Airlock2FAAdminService adminService = this.adminService.get();
        // Checking for an existing account here means a duplicate request answers with the
        // conflict response and never reaches createAccount.
        if (adminService.findAccountBy(userId).isPresent()) {
            this.helpdeskLogger.log(userId, "Administrator ${authentee} tried to create an Airlock 2FA account for user ${affectedUser} but account already exists.");
            return ErrorResponse.conflict().build().toResponse();
        }
        Airlock2FAUserAccount account = adminService.createAccount(userId);
        // Resources.uri works from this class's @Path, and build(userId) fills its {userId}
        // template with the resolved UserId, so the Location header points at the account resource
        // of this user.
        URI resourceUri = Resources.uri(this.uriInfo.get(), UserAirlock2FADeviceResource.class).build(userId);
        ResourceDocument<Airlock2FAUserAccountData> content = this.mapper.forElement(account, Airlock2FAUserAccountData.class).withIdSupplier(currentAccount -> currentAccount.getAccountId().getId()).toResourceDocument();
        return Response.created(resourceUri).entity(content).build();
    }

    /**
     * Lists the account's activation letters. Each domain letter is first wrapped in a viewer by
     * the factory, and the mapper serializes those viewers, not the letters themselves.
     */
    @ApiResponses({@ApiResponse(responseCode = "200", description = "Retrieved Airlock 2FA activation letters.", content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = Airlock2FAActivationLetterDataCollectionDocument.class)), @Content(mediaType = "application/json", schema = @Schema(implementation = Airlock2FAActivationLetterDataCollectionDocument.class))}), @ApiResponse(responseCode = "404", description = "<div class=\"iam-error-code\">\n   <table>\n       <tr>\n\t\t\t<td>ACCOUNT_NOT_FOUND</td>\n\t\t\t<td>The user has no Airlock 2FA account and therefore no activation letters.</td>\n\t\t</tr>\n\t\t<tr>\n\t\t\t<td>USER_NOT_FOUND</td>\n\t\t\t<td>The user does not exist.</td>\n\t\t</tr>\n\t</table>\n</div>\n", content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")), @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})})
    @GET
    @Operation(tags = {"Airlock 2FA"}, description = "Retrieves the pending activation letters of an Airlock 2FA account.\n<div class=\"iam-resource-return\">A resource collection with the Airlock 2FA activation letters of the user. May be empty.</div>", summary = "List pending letters")
    @Path("/activation-letters")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response getActivationLetters(@Parameter(schema = @Schema(type = "string")) @PathParam("userId") String userIdParam) {
        UserId userId = this.userIdResolver.get().resolve(userIdParam);
        Airlock2FAAdminService adminService = this.adminService.get();
        Optional<Airlock2FAUserAccount> accountOptional = adminService.findAccountBy(userId);
        if (accountOptional.isEmpty()) {
            return noAirlock2FAAccountFound(userId);
        }
        // activationLetterViewerFactory.get() is called once per letter inside the map step. An
        // account with no letters yields an empty list and therefore an empty collection with 200.
        List<Airlock2FAActivationLetterViewer> activationLetterViews = accountOptional.get().getActivationLetters().stream().map(letter -> this.activationLetterViewerFactory.get().createView(letter)).toList();
        // Viewer ids come from letterId().id(), record-style accessors, unlike the getX()
        // accessors used for accounts and devices.
        CollectionDocument<Airlock2FAActivationLetterData> content = this.mapper.forElements(activationLetterViews, Airlock2FAActivationLetterData.class).withIdSupplier(letterView -> letterView.letterId().id()).toCollection();
        return Response.ok(content).build();
    }

    /**
     * Creates an activation letter for an existing account. createActivationLetter returns a
     * Result: a failure is translated by responseForFailure, while a success is wrapped in a
     * viewer and returned with 201 and the letter as body. Unlike createAccount, it sets no
     * Location header.
     */
    @ApiResponses({@ApiResponse(responseCode = "201", description = "A new activation letter has been created.", content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = Airlock2FAActivationLetterDataResourceDocument.class)), @Content(mediaType = "application/json", schema = @Schema(implementation = Airlock2FAActivationLetterDataResourceDocument.class))}), @ApiResponse(responseCode = "404", description = "<div class=\"iam-error-code\">\n   <table>\n       <tr>\n\t\t\t<td>ACCOUNT_NOT_FOUND</td>\n\t\t\t<td>The user has no Airlock 2FA account and therefore no activation letter can be created.</td>\n\t\t</tr>\n\t\t<tr>\n\t\t\t<td>USER_NOT_FOUND</td>\n\t\t\t<td>The user does not exist.</td>\n\t\t</tr>\n\t</table>\n</div>\n", content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")), @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})})
    @POST
    @Operation(tags = {"Airlock 2FA"}, description = "Creates a new Airlock 2FA activation letter.\n<div class=\"iam-resource-return\">The newly created Airlock 2FA activation letter of the user.</div>", summary = "Create activation letter")
    @Path("/activation-letters")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response createActivationLetter(@Parameter(schema = @Schema(type = "string")) @PathParam("userId") String userIdParam) {
        UserId userId = this.userIdResolver.get().resolve(userIdParam);
        Airlock2FAAdminService adminService = this.adminService.get();
        Optional<Airlock2FAUserAccount> accountOptional = adminService.findAccountBy(userId);
        if (accountOptional.isEmpty()) {
            return noAirlock2FAAccountFound(userId);
        }
        Result<Airlock2FAActivationLetter, Airlock2FAAdminService.CreateLetterFailure> activationLetter = adminService.createActivationLetter(userId);
        if (activationLetter.isFailure()) {
            // The failure's type selects the CreateLetterFailure overload of responseForFailure,
            // not the order-failure overload.
            return responseForFailure(activationLetter.getFailure());
        }
        Airlock2FAActivationLetterViewer activationLetterViewer = this.activationLetterViewerFactory.get().createView(activationLetter.get());
        ResourceDocument<Airlock2FAActivationLetterData> content = this.mapper.forElement(activationLetterViewer, Airlock2FAActivationLetterData.class).withIdSupplier(letterView -> letterView.letterId().id()).toResourceDocument();
        return Response.status(Response.Status.CREATED).entity(content).build();
    }

    /**
     * Shared 404 for a user without an account. It sets the ACCOUNT_NOT_FOUND error code and
     * passes a log text with the user id quoted through LogUtil.quote. Every handler that looks
     * the account up, and isDeviceNotAssignedToUser, returns this when the lookup is empty.
     */
    private Response noAirlock2FAAccountFound(UserId userId) {
        String logMessage = String.format("User %s does not have an Airlock 2FA account.", LogUtil.quote(userId));
        return ErrorResponse.notFound().errorCode(IamRestErrorCode.ACCOUNT_NOT_FOUND).log(logMessage).build().toResponse();
    }

    /**
     * 404 for a device id the account does not own. It carries no error code, only a log text
     * quoting both ids. For app devices deviceId is the raw path string; for hardware devices it
     * is getId() of the wrapped id.
     */
    private Response noAirlock2FADeviceFound(UserId userId, String deviceId) {
        String errorMessage = String.format("User %s does not have an Airlock 2FA device with ID %s.", LogUtil.quote(userId), LogUtil.quote(deviceId));
        return ErrorResponse.notFound().log(errorMessage).build().toResponse();
    }

    /**
     * Deletes one activation letter. Unlike the other handlers, it does not look the account up
     * first; the Optional failure returned by deleteActivationLetter alone decides the answer:
     * empty means 204, and otherwise the failure constant picks the error response.
     */
    @ApiResponses({@ApiResponse(responseCode = "204", description = "The activation letter has been deleted."), @ApiResponse(responseCode = "404", description = "No activation letter with this ID exists for this user.", content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")), @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})})
    @DELETE
    @Operation(tags = {"Airlock 2FA"}, description = "Deletes an Airlock 2FA activation letter.\n<div class=\"iam-resource-return\">An empty response.</div>", summary = "Delete activation letter")
    @Path("/activation-letters/{letterId}")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response deleteActivationLetter(@Parameter(schema = @Schema(type = "string")) @PathParam("userId") String userIdParam, @Parameter(description = "The identifier of the activation letter to be deleted.") @PathParam("letterId") String letterId) {
        UserId userId = this.userIdResolver.get().resolve(userIdParam);
        Optional<Airlock2FAAdminService.DeleteLetterFailure> availableFailure = this.adminService.get().deleteActivationLetter(userId, new Airlock2FAActivationLetterId(letterId));
        if (availableFailure.isEmpty()) {
            return Response.noContent().build();
        }
        Airlock2FAAdminService.DeleteLetterFailure failure = availableFailure.get();
        // LETTERS_NOT_CONFIGURED maps to notImplemented, LETTER_NOT_FOUND to notFound and
        // FAILED_TO_DELETE to internalServerError. Optional.get() never returns null, so the
        // switch always receives a constant. Any constant not listed falls to default and throws
        // MatchException.
        switch (failure) {
            case LETTERS_NOT_CONFIGURED:
                return ErrorResponse.notImplemented().build().toResponse();
            case LETTER_NOT_FOUND:
                return ErrorResponse.notFound().build().toResponse();
            case FAILED_TO_DELETE:
                return ErrorResponse.internalServerError().build().toResponse();
            default:
                throw new MatchException(null, null);
        }
    }

    /**
     * Creates and prints a shipment letter for a hardware device the user owns. The ownership
     * check is shared with unenrollHardwareDevice, so a missing account or an unknown device id
     * gets the same 404s before any letter is made.
     */
    @ApiResponses({@ApiResponse(responseCode = "201", description = "A new shipment letter has been created."), @ApiResponse(responseCode = "404", description = "<div class=\"iam-error-code\">\n   <table>\n       <tr>\n\t\t\t<td>ACCOUNT_NOT_FOUND</td>\n\t\t\t<td>The user has no Airlock 2FA account and therefore no activation letter can be created.</td>\n\t\t</tr>\n\t\t<tr>\n\t\t\t<td>USER_NOT_FOUND</td>\n\t\t\t<td>The user does not exist.</td>\n\t\t</tr>\n\t</table>\n</div>\n", content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")), @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})})
    @POST
    @Operation(tags = {"Airlock 2FA"}, description = "Creates a new shipment letter to accompany the hardware token to the end-user.\n<div class=\"iam-resource-return\">An empty response.</div>", summary = "Create shipment letter")
    @Path("/hardware-devices/{deviceId}/shipment-letters")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response createShipmentLetter(@Parameter(schema = @Schema(type = "string")) @PathParam("userId") String userIdParam, @Parameter(description = "The ID of hardware device.") @PathParam("deviceId") String deviceId) {
        UserId userId = this.userIdResolver.get().resolve(userIdParam);
        final Airlock2FADeviceId device = Airlock2FADeviceId.airlock2FADeviceId(deviceId);
        // Wrapping printShipmentLetter in a lambda for orElseGet defers both the letter creation
        // and the printing until the check has passed.
        return isDeviceNotAssignedToUser(userId, device).orElseGet(() -> printShipmentLetter(userId, device));
    }

    /**
     * Makes two service calls in order: createShipmentLetter builds the letter and may fail, and
     * only a successful letter is handed to printShipmentLetter. A failure returns early, so
     * nothing is printed. Success answers 201 with no body.
     */
    private Response printShipmentLetter(UserId userId, Airlock2FADeviceId device) {
        Airlock2FAAdminService adminService = this.adminService.get();
        Result<Airlock2FAShipmentLetter, Airlock2FAAdminService.CreateLetterFailure> shipmentLetter = adminService.createShipmentLetter(userId, device);
        if (shipmentLetter.isFailure()) {
            return responseForFailure(shipmentLetter.getFailure());
        }
        adminService.printShipmentLetter(shipmentLetter.get());
        return Response.status(Response.Status.CREATED).build();
    }

    /**
     * Translates the letter-creation failures shared by activation and shipment letters:
     * ACCOUNT_PERMANENTLY_DISABLED becomes forbidden and LETTER_NOT_CONFIGURED becomes
     * notImplemented. Any other constant falls to default and throws MatchException, so a new
     * CreateLetterFailure constant needs its own case here.
     */
    private static Response responseForFailure(Airlock2FAAdminService.CreateLetterFailure failure) {
        switch (failure) {
            case ACCOUNT_PERMANENTLY_DISABLED:
                return ErrorResponse.forbidden().build().toResponse();
            case LETTER_NOT_CONFIGURED:
                return ErrorResponse.notImplemented().build().toResponse();
            default:
                throw new MatchException(null, null);
        }
    }

    /**
     * Overload for activation letter order failures, chosen at compile time by the static type of
     * the Result's failure. ACCOUNT_PERMANENTLY_DISABLED becomes forbidden, NOT_CONFIGURED
     * notImplemented, ORDER_ALREADY_EXISTS conflict and ORDER_NOT_FOUND notFound. Both order
     * creation and order deletion route through it, and any other constant throws MatchException.
     */
    private static Response responseForFailure(Airlock2FAAdminService.ActivationLetterOrderFailure failure) {
        switch (failure) {
            case ACCOUNT_PERMANENTLY_DISABLED:
                return ErrorResponse.forbidden().build().toResponse();
            case NOT_CONFIGURED:
                return ErrorResponse.notImplemented().build().toResponse();
            case ORDER_ALREADY_EXISTS:
                return ErrorResponse.conflict().build().toResponse();
            case ORDER_NOT_FOUND:
                return ErrorResponse.notFound().build().toResponse();
            default:
                throw new MatchException(null, null);
        }
    }

    /**
     * Returns an error response if the user has no account or the hardware device is not assigned to the user,
     * otherwise an empty optional.
     */
    private Optional<Response> isDeviceNotAssignedToUser(UserId userId, Airlock2FADeviceId deviceId) {
        // Two-step check shared by the hardware endpoints: a missing account first, then ownership
        // through hasHardwareDeviceWithId, which covers hardware devices only, so an app device id
        // fails here. Example: for an account holding hardware device X, a request for Y returns
        // the device-not-found response naming Y.
        Airlock2FAAdminService adminService = this.adminService.get();
        Optional<Airlock2FAUserAccount> accountOptional = adminService.findAccountBy(userId);
        if (accountOptional.isEmpty()) {
            return Optional.of(noAirlock2FAAccountFound(userId));
        }
        Airlock2FAUserAccount account = accountOptional.get();
        if (!account.hasHardwareDeviceWithId(deviceId)) {
            return Optional.of(noAirlock2FADeviceFound(userId, deviceId.getId()));
        }
        return Optional.empty();
    }

    /**
     * Creates an activation letter order for an existing account and returns 201 with neither a
     * body nor a Location header. An ORDER_ALREADY_EXISTS failure from the service becomes a
     * conflict response through the order overload of responseForFailure.
     */
    @ApiResponses({@ApiResponse(responseCode = "201", description = "A new activation letter order has been created."), @ApiResponse(responseCode = "404", description = "<div class=\"iam-error-code\">\n   <table>\n       <tr>\n\t\t\t<td>ACCOUNT_NOT_FOUND</td>\n\t\t\t<td>The user has no Airlock 2FA account and therefore no activation letter can be created.</td>\n\t\t</tr>\n\t\t<tr>\n\t\t\t<td>USER_NOT_FOUND</td>\n\t\t\t<td>The user does not exist.</td>\n\t\t</tr>\n\t</table>\n</div>\n", content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")), @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}), @ApiResponse(responseCode = "409", description = "An activation letter order for this user already exists.", content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")), @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})})
    @POST
    @Operation(tags = {"Airlock 2FA"}, description = "Creates a new Airlock 2FA activation letter order.\n<div class=\"iam-resource-return\">An empty response.</div>", summary = "Create letter order")
    @Path("/activation-letter-orders")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response createActivationLetterOrder(@Parameter(schema = @Schema(type = "string")) @PathParam("userId") String userIdParam) {
        UserId userId = this.userIdResolver.get().resolve(userIdParam);
        Airlock2FAAdminService adminService = this.adminService.get();
        Optional<Airlock2FAUserAccount> accountOptional = adminService.findAccountBy(userId);
        if (accountOptional.isEmpty()) {
            return noAirlock2FAAccountFound(userId);
        }
        Result<Airlock2FAActivationLetterOrder, Airlock2FAAdminService.ActivationLetterOrderFailure> activation = adminService.createActivationLetterOrder(userId);
        if (activation.isFailure()) {
            return responseForFailure(activation.getFailure());
        }
        return Response.status(Response.Status.CREATED).build();
    }

    /**
     * Deletes one order after the account existence check. The service returns Result<Boolean,
     * ...> but only isFailure is examined, so a success value of either true or false answers 204.
     */
    @ApiResponses({@ApiResponse(responseCode = "204", description = "The order was deleted."), @ApiResponse(responseCode = "404", description = " <div class=\"iam-error-code\">\n     <table>\n         <tr>\n  \t\t\t<td>ACCOUNT_NOT_FOUND</td>\n  \t\t\t<td>The user has no Airlock 2FA account.</td>\n  \t\t</tr>\n  \t\t<tr>\n  \t\t\t<td>USER_NOT_FOUND</td>\n  \t\t\t<td>The user does not exist.</td>\n  \t\t</tr>\n  \t</table>\n</div>\n", content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")), @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})})
    @DELETE
    @Operation(tags = {"Airlock 2FA"}, description = "Deletes an Airlock 2FA activation letter order.\n<div class=\"iam-resource-return\">Nothing.</div>", summary = "Delete letter order")
    @Path("/activation-letter-orders/{orderId}")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response deleteActivationLetterOrder(@Parameter(schema = @Schema(type = "string")) @PathParam("userId") String userIdParam, @Parameter(description = "The identification of the activation letter order.") @PathParam("orderId") String orderId) {
        UserId userId = this.userIdResolver.get().resolve(userIdParam);
        Airlock2FAAdminService adminService = this.adminService.get();
        Optional<Airlock2FAUserAccount> accountOptional = adminService.findAccountBy(userId);
        if (accountOptional.isEmpty()) {
            return noAirlock2FAAccountFound(userId);
        }
        // The order id string is wrapped by activationLetterOrderId and passed with the UserId.
        // This method does not check whether the order belongs to the account, so any
        // ORDER_NOT_FOUND comes from deleteOrder's failure value.
        Result<Boolean, Airlock2FAAdminService.ActivationLetterOrderFailure> orderDeleted = this.adminService.get().deleteOrder(userId, Airlock2FAActivationLetterOrderId.activationLetterOrderId(orderId));
        if (orderDeleted.isFailure()) {
            return responseForFailure(orderDeleted.getFailure());
        }
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    /**
     * Lists open activation letter orders. The service is queried with the fetched account's
     * getUserId() rather than the resolved path UserId, and the list is serialized by
     * responseForSuccess.
     */
    @ApiResponses({@ApiResponse(responseCode = "200", description = "Retrieved Airlock 2FA activation letter orders.", content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = Airlock2FAActivationLetterOrderDataCollectionDocument.class)), @Content(mediaType = "application/json", schema = @Schema(implementation = Airlock2FAActivationLetterOrderDataCollectionDocument.class))}), @ApiResponse(responseCode = "404", description = "<div class=\"iam-error-code\">\n   <table>\n       <tr>\n\t\t\t<td>ACCOUNT_NOT_FOUND</td>\n\t\t\t<td>The user has no Airlock 2FA account and therefore no activation letters.</td>\n\t\t</tr>\n\t\t<tr>\n\t\t\t<td>USER_NOT_FOUND</td>\n\t\t\t<td>The user does not exist.</td>\n\t\t</tr>\n\t</table>\n</div>\n", content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")), @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})})
    @GET
    @Operation(tags = {"Airlock 2FA"}, description = "Retrieves the activation letter orders of an Airlock 2FA account.\n<div class=\"iam-resource-return\">A resource collection with the Airlock 2FA activation letter orders of the user. May be empty.</div>", summary = "List letter orders")
    @Path("/activation-letter-orders")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response getActivationLetterOrders(@Parameter(schema = @Schema(type = "string")) @PathParam("userId") String userIdParam) {
        UserId userId = this.userIdResolver.get().resolve(userIdParam);
        Airlock2FAAdminService adminService = this.adminService.get();
        Optional<Airlock2FAUserAccount> accountOptional = adminService.findAccountBy(userId);
        if (accountOptional.isEmpty()) {
            return noAirlock2FAAccountFound(userId);
        }
        List<Airlock2FAActivationLetterOrder> orders = this.adminService.get().findOpenActivationLetterOrders(accountOptional.get().getUserId());
        return responseForSuccess(orders, Airlock2FAActivationLetterOrderData.class);
    }

    /**
     * Generic list helper: forEntities maps any Entity subtype to the target data class without a
     * withIdSupplier, unlike the other list endpoints, which pass ids explicitly. An empty
     * collection gives 200 with an empty collection document.
     */
    private <T extends Entity<T>, R> Response responseForSuccess(Collection<T> entities, Class<R> target) {
        return Response.ok(this.mapper.forEntities(entities, target).toCollection()).build();
    }
}
