/*
 * Exposes administrator REST operations on one user's password under the users/{userId}/password
 * path: reading password data, deleting, setting, generating, printing, checking, ordering,
 * forcing a change, resetting validity and clearing failed reset attempts. Each handler first
 * turns the raw path segment into a UserId through the injected resolver, then hands the real work
 * to the password admin service taken from its provider. Most handlers then write a helpdesk log
 * entry and return an empty JAX-RS Response. Booleans, results and configuration flags reported by
 * the service decide whether a handler answers with success, 400 or 501. Apart from the injected
 * collaborators and one policy validator per instance, no state is kept between calls.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.user.tokens;

import ch.ergon.restal.jsonapi.document.data.ResourceDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;

import com.taldezo.iam.admin.application.service.token.password.PasswordAdminService;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.PasswordGenerationDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.UserPasswordDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.service.user.UserIdResolver;
import com.taldezo.iam.admin.infrastructure.transfer.request.user.tokens.EnforcePasswordChangeRequest;
import com.taldezo.iam.admin.infrastructure.transfer.request.user.tokens.PasswordCheckRequest;
import com.taldezo.iam.admin.infrastructure.transfer.request.user.tokens.PasswordResetRequest;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.PasswordGenerationData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.UserPasswordData;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.application.service.password.PasswordPolicyValidator;
import com.taldezo.iam.common.application.service.password.command.CheckPassword;
import com.taldezo.iam.common.infrastructure.exception.IamRestErrorCode;
import com.taldezo.iam.common.infrastructure.resource.Resources;
import com.taldezo.iam.core.misc.authen.result.PasswordCheckResult;
import com.taldezo.iam.core.misc.authen.result.PasswordResetResult;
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

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Named;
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

import java.util.Date;
import java.util.Optional;

import ma.glasnost.orika.MapperFacade;

/**
 * Password resource.
 *
 * <p>Rest resource for passwords
 */
@Path("/users/{userId}/password")
public class UserPasswordResource {

    /**
     * Class-level logger, used only for the 501 paths of generation and direct print, where no
     * helpdesk entry is written.
     */
    private static final ELogger LOG = ELoggerFactory.getLogger(UserPasswordResource.class);

    /**
     * Named "MANAGED_USERS_STORE", so reads in this resource go to that particular store binding
     * rather than any other UserStore. It is resolved through the provider at call time, not at
     * construction.
     */
    private final Provider<UserStore> userStoreProvider;
    /**
     * Held as a provider and resolved on every passwordService() call, so a handler that calls
     * passwordService() twice calls get() twice.
     */
    private final Provider<PasswordAdminService> passwordAdminServiceProvider;
    private final MapperFacade mapper;
    /**
     * Kept as a provider because it is resolved when a self link is built and is also handed
     * unresolved to ValidationToErrorMapper.
     */
    private final Provider<ExternalUriInfo> uriInfo;
    /**
     * Receives one entry per successful or refused administrative action. Each message carries
     * ${authentee} and ${affectedUser} placeholders that this class never fills in itself.
     */
    private final HelpdeskLogger helpdeskLogger;
    /**
     * Turns the raw {userId} path text into a UserId. Every handler calls it first, and the
     * resulting value's getValue() is what the service methods receive.
     */
    private final Provider<UserIdResolver> userIdResolver;
    /**
     * Created directly instead of injected, so one validator lives per resource instance. It only
     * interprets a PasswordResetResult in setPassword; it never sees the password text.
     */
    private final PasswordPolicyValidator passwordPolicyValidator = new PasswordPolicyValidator();

    /**
     * Constructor.
     *
     * @param userStoreProvider            User store
     * @param passwordAdminServiceProvider Password service
     * @param mapper                       Mapper
     * @param uriInfo                      Uri info
     * @param logger                       Helpdesk logger
     * @param userIdResolver               Resolver used to handle the user id path variables
     */
    @Inject
    public UserPasswordResource(@Named("MANAGED_USERS_STORE") Provider<UserStore> userStoreProvider, Provider<PasswordAdminService> passwordAdminServiceProvider, MapperFacade mapper,
                                Provider<ExternalUriInfo> uriInfo, HelpdeskLogger logger, Provider<UserIdResolver> userIdResolver) {
        // Only stores the collaborators. No provider is resolved here, so construction does not
        // require a store, service, URI info or resolver instance to exist yet.
        this.userStoreProvider = userStoreProvider;
        this.passwordAdminServiceProvider = passwordAdminServiceProvider;
        this.mapper = mapper;
        this.uriInfo = uriInfo;
        this.helpdeskLogger = logger;
        this.userIdResolver = userIdResolver;
    }

    /**
     * GET on the base path returns a JSON:API resource document. The qs=0.9 on plain JSON lowers
     * its server-side quality, so a client that accepts both media types equally gets
     * application/vnd.api+json.
     */
    @GET
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Operation(
            tags = "Password",
            summary = "Get password info",
            description = """
                    Retrieves password information.
                    <div class="iam-resource-return">The password information.</div>""")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "User's password retrieved.",
                    content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = UserPasswordDataResourceDocument.class)),
                            @Content(mediaType = "application/json", schema = @Schema(implementation = UserPasswordDataResourceDocument.class))}
            ),
            @ApiResponse(responseCode = "404", description = "The user does not exist.",
                    content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})
    })
    public Response retrievePassword(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam) {
        // This method has no explicit not-found branch. Any documented 404 therefore does not come
        // from a check in this method.
        UserId userId = userIdResolver.get().resolve(userIdParam);
        // The user is read from the managed-users store, not through the password service that
        // every other handler uses.
        PersistentUser user = userStoreProvider.get().getByIdentity(userId);
        // Orika builds the response attributes from the whole PersistentUser. Which password
        // fields appear depends on the mapper configuration for UserPasswordData.
        UserPasswordData data = mapper.map(user, UserPasswordData.class);
        // The resource object id is the resolved user id value, not the raw path text. The self
        // link is built from this class's path template with the same userId filled in, so it
        // always points back at this GET.
        ResourceDocument<UserPasswordData> document = ResourceObject.builder(userId.getValue(), data)
                .linkSelf(Resources.uri(uriInfo.get(), UserPasswordResource.class).build(userId))
                .document();
        // Plain 200 with the document; nothing is logged to the helpdesk for a read.
        return Response.ok(document)
                .build();
    }

    /**
     * DELETE on the base path removes the stored password and returns 204 with no body.
     */
    @DELETE
    @Operation(
            tags = "Password",
            summary = "Delete password",
            description = """
                    Deletes the password.
                    <div class="iam-resource-return">The password information.</div>""")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @ApiResponses({
            @ApiResponse(responseCode = "204", description = "The password was deleted."),
            @ApiResponse(responseCode = "404", description = "The user does not exist.",
                    content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})
    })
    public Response deletePassword(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam) {
        // Resolution happens before the service call, so an unresolvable id stops the request
        // before anything is deleted.
        UserId userId = userIdResolver.get().resolve(userIdParam);
        // The service receives the plain id value from getValue(), the same form used by most
        // other service calls here.
        passwordService().deletePassword(userId.getValue());

        // Logged only after deletePassword returns. If the service throws, no helpdesk entry is
        // written.
        helpdeskLogger.log(userId, "Administrator ${authentee} deleted password of user.");
        return Response.noContent().build();
    }

    @POST
    @Consumes("application/json")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Operation(
            tags = "Password",
            summary = "Set user password",
            description = """
                    Sets a user's password.
                    <div class="iam-resource-return">An empty Response or an error document.</div>""")
    @ApiResponses({
            @ApiResponse(responseCode = "204", description = "New password set."),
            @ApiResponse(responseCode = "400",
                    description = """
                            <div class="iam-error-code"><table>
                            <tr>
                            <td>PASSWORD_POLICY_VIOLATED</td>
                            <td>The new password violates the password policy. See <a href="#passwordPolicyDetailCodes">password policy violation detail codes</a>.</td>
                            </tr>
                            </table>
                            </div>
                            """,
                    content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
            @ApiResponse(responseCode = "404", description = "The user does not exist.",
                    content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})
    })
    @Path("/reset")
    public Response setPassword(
            @PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
            @Parameter(description = "Contains the new password.") @NotNull @Valid PasswordResetRequest request) {
        // The id is resolved before the password is touched, so the request body is only used once
        // the user reference is known.
        UserId userId = userIdResolver.get().resolve(userIdParam);
        // The service attempts to set the new password and returns a result object, not a boolean.
        // Whether the policy was respected is read from that result afterwards, not from an
        // exception.
        PasswordResetResult result = passwordService().setPassword(PasswordAdminService.AdminSetPassword.builder()
                .userId(userId.getValue())
                .newPassword(request.getPassword())
                .build());

        // Turns the reset result into a ValidationResult whose errors become the detail entries of
        // the 400 document built further down.
        ValidationResult validationResult = passwordPolicyValidator.validate(result);
        // A valid result means the password was accepted, and the response is 204 with no body.
        if (validationResult.isValid()) {
            helpdeskLogger.log(userId, "Administrator ${authentee} chose and set new password for user ${affectedUser}.");
            return Response.noContent().build();
        } else {
            // The refusal is also written to the helpdesk log, so administrators can see that an
            // attempt was made even though no password changed.
            helpdeskLogger.log(userId, "Administrator ${authentee} was unable to set new password of user ${affectedUser} because a password policy would be violated.");
            // A new mapper per failing request; it receives the URI info provider itself, not a
            // resolved instance.
            ValidationToErrorMapper errorMapper = new ValidationToErrorMapper(uriInfo);
            return errorMapper.useErrorCode(IamRestErrorCode.PASSWORD_POLICY_VIOLATED).mapToResponse(validationResult.getErrors());
        }
    }

    /**
     * POST /reset/email starts the self-service reset by email. Success is 200 with an empty body,
     * unlike the 204 used by most other actions here.
     */
    @POST
    @Consumes("application/json")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Operation(
            tags = "Password",
            summary = "Trigger password reset",
            description = """
                    Triggers the password self service and sends an email with a reset link to the user.
                    <div class="iam-resource-return">An empty Response or an error document.</div>""")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "The password reset email was successfully sent."),
            @ApiResponse(responseCode = "400", description = "The password reset email could not be sent.",
                    content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}
            ),
            @ApiResponse(responseCode = "404", description = "The user does not exist.",
                    content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}
            ),
            @ApiResponse(responseCode = "501", description = "If password reset by email is not configured.",
                    content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}
            )
    })
    @Path("/reset/email")
    public Response resetPasswordByEmail(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam) {
        // The id is resolved before the configuration check, so a 501 is only reached after
        // resolution has succeeded.
        UserId userId = userIdResolver.get().resolve(userIdParam);
        // When email reset is not configured, the handler returns 501 and the service's
        // resetByEmail is never called.
        if (!passwordService().canResetByEmail()) {
            return ErrorResponse.notImplemented()
                    .log("Password reset by email is not configured.")
                    .build()
                    .toResponse();
        }
        // The service reports the outcome as a boolean rather than throwing, so failure must be
        // checked explicitly below.
        boolean resetSuccessful = passwordService().resetByEmail(userId.getValue());
        // A false result becomes a generic 400 whose logged text only points to other logs; no
        // helpdesk entry is written for the failure.
        if (!resetSuccessful) {
            return ErrorResponse.badRequest()
                    .log("Password reset failed. See logs for more details")
                    .build()
                    .toResponse();
        }
        // Reached only when the email reset was both configured and reported successful.
        helpdeskLogger.log(userId, "Administrator ${authentee} triggered a password reset email.");
        return Response.ok()
                .build();
    }

    /**
     * POST /generate creates a random password and returns it in the response body. It is allowed
     * only when direct print is not configured, the opposite condition of the direct-print
     * endpoint.
     */
    @POST
    @Consumes("application/json")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Path("/generate")
    @Operation(
            tags = "Password",
            summary = "Generate new password",
            description = """
                    Generates a new password for the user.
                    <div class="iam-resource-return">The generated password.</div>""")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "The password generation request was successfully processed.",
                    content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = PasswordGenerationDataResourceDocument.class)),
                            @Content(mediaType = "application/json", schema = @Schema(implementation = PasswordGenerationDataResourceDocument.class))}
            ),
            @ApiResponse(responseCode = "400", description = "The request was invalid.",
                    content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}
            ),
            @ApiResponse(responseCode = "404", description = "The user does not exist.",
                    content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}
            ),
            @ApiResponse(responseCode = "501", description = "If \"direct print\" is configured.",
                    content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}
            )
    })
    public Response generatePassword(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam) {
        // Resolution comes first, so the direct-print check below applies only to a user that
        // could be resolved.
        UserId userId = userIdResolver.get().resolve(userIdParam);
        // The same service flag gates both this endpoint and /direct-print in opposite directions.
        // For any configuration, exactly one of the two proceeds and the other returns 501.
        if (passwordService().isDirectPrintConfigured()) {
            LOG.info("Password generation is not possible, if direct printing (letter renderer) is configured.");
            return ErrorResponse.notImplemented().build().toResponse();
        }

        // The generated password comes back as an Optional; its emptiness is not checked until the
        // document is built below.
        Optional<String> newPassword = passwordService().generatePassword(PasswordAdminService.GeneratePassword.builder()
                .username(userId.getValue())
                .build());

        // Written before orElseThrow runs. If the Optional is empty, the helpdesk entry already
        // exists when NoSuchElementException is thrown.
        helpdeskLogger.log(userId, "Administrator ${authentee} generated new password for user ${affectedUser}.");

        // The document carries the clear-text generated password as its only attribute and has no
        // self link, unlike the one built in retrievePassword.
        ResourceDocument<PasswordGenerationData> document = ResourceObject
                .builder(userId.getValue(), new PasswordGenerationData(newPassword.orElseThrow()))
                .document();

        return Response.ok(document)
                .build();
    }

    /**
     * POST /direct-print, marked x-internal in the API extensions. It runs the same generation
     * call as /generate but returns nothing, since the password goes to the configured letter
     * renderer instead of the caller.
     */
    @POST
    @Operation(
            tags = "Password",
            summary = "Print password letter",
            extensions = {@Extension(properties = @ExtensionProperty(name = "x-internal", value = "true"))},
            description = """
                    Orders direct print of a new password letter (if a renderer is configured).
                    <div class="iam-resource-return">An empty Response or an error document.</div>""")
    @ApiResponses({
            @ApiResponse(responseCode = "204", description = "The direct print request was successfully processed."),
            @ApiResponse(responseCode = "404", description = "The user does not exist.",
                    content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
            @ApiResponse(responseCode = "501", description = "If \"direct print\" is not configured.",
                    content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}
            )
    })
    @Consumes("application/json")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Path("/direct-print")
    public Response directPrintPassword(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam) {
        // Resolution precedes the configuration check, matching the order used in
        // generatePassword.
        UserId userId = userIdResolver.get().resolve(userIdParam);
        // Mirror of the check in generatePassword: here a missing renderer configuration yields
        // 501.
        if (!passwordService().isDirectPrintConfigured()) {
            LOG.info("Password direct print is not possible, if no letter renderer is configured.");
            return ErrorResponse.notImplemented().build().toResponse();
        }

        // The returned Optional is ignored. The password is never exposed in the response, and an
        // empty result does not fail the request.
        passwordService().generatePassword(PasswordAdminService.GeneratePassword.builder()
                .username(userId.getValue())
                .build());

        // Logged after generation returns, then 204 is answered with no body.
        helpdeskLogger.log(userId, "Administrator ${authentee} ordered direct print of password letter for user ${affectedUser}.");
        return Response.noContent().build();
    }

    /**
     * POST /check tests a supplied password against the stored one. A match gives 204 and a
     * mismatch gives 400.
     */
    @POST
    @Consumes("application/json")
    @Operation(
            tags = "Password",
            summary = "Check user password",
            description = """
                    Checks the password for the user.
                    <div class="iam-resource-return">Response with status code.</div>""")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @ApiResponses({
            @ApiResponse(responseCode = "204", description = "The password is correct."),
            @ApiResponse(responseCode = "400", description = "The password is not correct.",
                    content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}
            ),
            @ApiResponse(responseCode = "404", description = "The user does not exist.",
                    content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}
            )
    })
    @Path("/check")
    public Response checkPassword(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
                                  @Parameter(description = "The password to check.") @NotNull @Valid PasswordCheckRequest request) {
        // The id is resolved before the check, so the comparison always targets the resolved user.
        UserId userId = userIdResolver.get().resolve(userIdParam);
        // The shared CheckPassword command from the common password service package is used here,
        // not a builder nested in PasswordAdminService as in the other commands.
        PasswordCheckResult result = passwordService().checkPassword(CheckPassword.builder()
                .userId(userId.getValue())
                .password(request.getPassword())
                .build());
        // Only the boolean isPasswordCorrect drives the outcome; no other detail of the check
        // result reaches the caller.
        if (!result.isPasswordCorrect()) {
            // Both outcomes are written to the helpdesk log, so a wrong guess is also recorded
            // against the user.
            helpdeskLogger.log(userId, "Administrator ${authentee} failed to check password for user ${affectedUser}.");
            return ErrorResponse.badRequest().log("Password not correct").build().toResponse();
        }

        // Success path: the matching check is logged and answered with 204.
        helpdeskLogger.log(userId, "Administrator ${authentee} successfully checked password for user ${affectedUser}.");
        return Response.noContent().build();
    }

    @POST
    @Operation(
            tags = "Password",
            summary = "Order new password",
            description = """
                    Orders a new password.
                    <div class="iam-resource-return">Response with status code.</div>""")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @ApiResponses({
            @ApiResponse(responseCode = "204", description = "A new password has been ordered."),
            @ApiResponse(responseCode = "400", description = "The request was invalid.",
                    content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}
            ),
            @ApiResponse(responseCode = "404", description = "The user does not exist.",
                    content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}
            )


    })
    @Path("/order")
    public Response orderPassword(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam) {
        // Resolution happens first, so an unresolvable id never reaches the order call.
        UserId userId = userIdResolver.get().resolve(userIdParam);
        // The whole UserId object is passed here, while the matching cancel in resetPasswordOrder
        // passes only getValue().
        passwordService().orderPassword(userId);
        helpdeskLogger.log(userId, "Administrator ${authentee} ordered new password.");
        return Response.noContent().build();
    }

    /**
     * DELETE /order cancels a pending password order and answers 204.
     */
    @DELETE
    @Operation(
            tags = "Password",
            summary = "Reset password order",
            description = """
                    Resets a password order.
                    <div class="iam-resource-return">Response with status code.</div>""")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @ApiResponses({
            @ApiResponse(responseCode = "204", description = "The new password order has been canceled."),
            @ApiResponse(responseCode = "404", description = "The user does not exist.",
                    content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}
            )
    })
    @Path("/order")
    public Response resetPasswordOrder(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam) {
        // Resolution happens first, as in every other handler of this resource.
        UserId userId = userIdResolver.get().resolve(userIdParam);
        // Counterpart of orderPassword, but the service receives the plain id value rather than
        // the UserId object.
        passwordService().resetPasswordOrder(userId.getValue());
        helpdeskLogger.log(userId, "Administrator ${authentee} canceled order for new password.");
        return Response.noContent().build();
    }

    /**
     * POST /enforce-change forces a password change either at next login or after a given date.
     * The body is optional, and an absent body means next login.
     */
    @POST
    @Consumes("application/json")
    @Operation(
            tags = "Password",
            summary = "Enforce password change",
            description = """
                    Enforces a password change upon next login or after a specific date.
                    <div class="iam-resource-return">Response with status code.</div>""")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @ApiResponses({
            @ApiResponse(responseCode = "204", description = "Password change is enforced."),
            @ApiResponse(responseCode = "400", description = "The request was invalid.",
                    content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}
            ),
            @ApiResponse(responseCode = "404", description = "The user does not exist.",
                    content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}
            )
    })
    @Path("/enforce-change")
    public Response enforcePasswordChange(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
                                          @Parameter(
                                                  description = "The date after which the change will be enforced. If the date is omitted, the change is enforced upon next login. "
                                                          + "The date must be provided in ISO 8601 format."
                                          ) @Valid @Nullable EnforcePasswordChangeRequest request) {
        // The id is resolved before the body is examined, so both branches below act on the same
        // resolved user.
        UserId userId = userIdResolver.get().resolve(userIdParam);
        // A null body and a body without a date are treated the same, since both leave changeAfter
        // null and select the next-login branch.
        Date changeAfter = request == null ? null : request.getChangeAfter();
        // Chooses between the two enforcement service calls; exactly one of them runs per request.
        if (changeAfter == null) {
            passwordService().enforcePasswordChangeAtNextLogin(userId.getValue());
            helpdeskLogger.log(userId, "Administrator ${authentee} enforced a password change at next login for user ${affectedUser}.");
        } else {
            // %tF renders the Date as year-month-day, so the time of day is not written to the
            // log. In this branch the entry is written before the service call, so it exists even
            // if that call throws.
            helpdeskLogger.log(userId, String.format("Administrator ${authentee} enforced a password change after %tF for user ${affectedUser}.", changeAfter));
            // The date is passed to the service unchanged; this method checks neither that it lies
            // in the future nor anything else about it.
            passwordService().enforcePasswordChangeAfterDate(PasswordAdminService.EnforcePasswordChangeAfterDate.builder()
                    .userId(userId.getValue())
                    .changeAfter(changeAfter)
                    .build());
        }
        return Response.noContent().build();
    }

    /**
     * DELETE /enforce-change removes any forced password change, whichever kind was set, and
     * answers 204.
     */
    @DELETE
    @Operation(
            tags = "Password",
            summary = "Reset password change",
            description = """
                    Resets an enforced password change.
                    <div class="iam-resource-return">Response with status code.</div>""")
    @Consumes("application/json")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @ApiResponses({
            @ApiResponse(responseCode = "204", description = "The password change enforcement has been canceled."),
            @ApiResponse(responseCode = "404", description = "The user does not exist.",
                    content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}
            )
    })
    @Path("/enforce-change")
    public Response resetEnforcePasswordChange(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam) {
        // The id is resolved first, so the reset below always targets the resolved user.
        UserId userId = userIdResolver.get().resolve(userIdParam);
        passwordService().resetPasswordChangeEnforcement(userId.getValue());

        helpdeskLogger.log(userId, "Administrator ${authentee} canceled the mandatory password change for user ${affectedUser}.");
        return Response.noContent().build();
    }

    /**
     * POST /reset-validity unlocks a user whose initial password expired by restoring its
     * validity. It answers 200, not 204, on success.
     */
    @POST
    @Consumes("application/json")
    @Operation(
            tags = "Password",
            summary = "Unlock user",
            description = """
                    Unlocks the user and resets the validity of the initial password to the configured value. The call is only allowed if all
                    of the following conditions are met:
                    <ul>
                    <li>The user is locked with reason 'initial password expired'</li>
                    <li>The user has a password</li>
                    <li>The user is forced to change the password during next login.</li>
                    </ul>
                    <div class="iam-resource-return">Response with status code.</div>""")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "The password's validity was reset and the user unlocked."),
            @ApiResponse(responseCode = "400", description = "If the preconditions are not met for extending the validity.",
                    content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}
            ),
            @ApiResponse(responseCode = "404", description = "The user does not exist.",
                    content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}
            )
    })
    @Path("/reset-validity")
    public Response resetPasswordValidity(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam) {
        // Resolution precedes the precondition check, so the check and the reset below both target
        // the same resolved user.
        UserId userId = userIdResolver.get().resolve(userIdParam);
        // Which preconditions apply is up to the service. A false answer stops the request with
        // 400 before anything changes, and nothing is written to the helpdesk log.
        if (!passwordService().canResetPasswordValidity(userId.getValue())) {
            return ErrorResponse.badRequest().log(String.format("User '%s' does not meet the preconditions to reset the password's validity.", userId)).build().toResponse();
        }
        // Runs only after canResetPasswordValidity returned true; the same service then performs
        // the reset and, per the log text, the unlock.
        passwordService().resetPasswordValidity(userId.getValue());
        helpdeskLogger.log(userId, "Administrator ${authentee} has reset the password's " +
                "validity for user ${affectedUser} and by doing this also unlocked the user.");
        // Plain 200 with no entity, matching the documented success code rather than the 204 used
        // elsewhere.
        return Response.ok().build();
    }

    /**
     * DELETE /reset/attempts clears the counter of failed password reset attempts and answers 204.
     */
    @DELETE
    @Operation(
            tags = "Password",
            summary = "Reset failed attempts",
            description = """
                    Resets the failed password reset attempts (only for flow-based password reset).
                    <div class="iam-resource-return">Response with status code.</div>""")
    @Consumes("application/json")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @ApiResponses({
            @ApiResponse(responseCode = "204", description = "The failed password reset attempts have been reset."),
            @ApiResponse(responseCode = "404", description = "The user does not exist.",
                    content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}
            )
    })
    @Path("/reset/attempts")
    public Response resetFailedPasswordResetAttempts(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam) {
        // The id is resolved first, so the counter is cleared only for the resolved user.
        UserId userId = userIdResolver.get().resolve(userIdParam);
        // There is no result to check; any failure can only surface as an exception from the
        // service.
        passwordService().resetFailedPasswordResetAttempts(userId.getValue());
        helpdeskLogger.log(userId, "Administrator ${authentee} reset failed password reset attempts.");
        return Response.noContent().build();
    }

    /**
     * Resolves the service provider anew on each call, so every handler gets whatever instance the
     * provider supplies at that moment instead of one fixed at construction.
     */
    private PasswordAdminService passwordService() {
        return passwordAdminServiceProvider.get();
    }
}
