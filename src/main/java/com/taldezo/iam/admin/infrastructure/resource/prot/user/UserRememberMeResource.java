/*
 * Exposes a user's remember-me tokens over REST. GET reports whether any exist and DELETE removes
 * all of them. Both endpoints first resolve the path segment to a UserId through a resolver
 * obtained per request. They then fetch the optional management service through management(),
 * which throws when the feature is not configured, and call hasAnyRememberMeTokens before acting.
 * A user without tokens yields 404 from both endpoints. The GET body carries only a type and the
 * user id, so the 200 status itself is the answer.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.user;

import ch.ergon.restal.jsonapi.document.data.ResourceDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;

import com.taldezo.iam.admin.application.service.user.rememberme.RememberMeManagementService;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.RememberMeDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.service.user.UserIdResolver;
import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.common.infrastructure.exception.IamRestErrorCode;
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
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.Optional;

/**
 * Retrieves information about and invalidates the Remember-Me cookies of a user.
 */
@Path("/users/{userId}/tokens/remember-me")
public class UserRememberMeResource
{
    /**
     * The Optional is unwrapped only inside management(), so this resource can be built and
     * injected even when the remember-me feature is absent; the failure surfaces per call instead.
     */
    private final Provider<Optional<RememberMeManagementService>> management;
    private final HelpdeskLogger helpdeskLogger;
    /**
     * Held as a Provider and read with get() on each request rather than once at construction.
     */
    private final Provider<UserIdResolver> userIdResolver;

    @Inject
    public UserRememberMeResource(Provider<Optional<RememberMeManagementService>> management,
                                  HelpdeskLogger helpdeskLogger,
                                  Provider<UserIdResolver> userIdResolver)
    {
        this.management = management;
        this.helpdeskLogger = helpdeskLogger;
        this.userIdResolver = userIdResolver;
    }

    @GET
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Operation(
            description = "Retrieves information about the user's remember-me cookies.\n" +
                    "<div class=\"iam-resource-return\">Information about the remember-me cookies.</div>",
            summary = "Get cookies info",
            tags = "Remember-Me",
            extensions = @Extension(
                    properties = @ExtensionProperty(name = "x-internal", value = "true"))
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "The user has remember-me cookies.",
                    content = {@Content(mediaType = "application/vnd.api+json",
                            schema = @Schema(implementation = RememberMeDataResourceDocument.class)),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(implementation = RememberMeDataResourceDocument.class))}),
            @ApiResponse(responseCode = "404", description = "The user does not exist or does not have remember-me cookies.",
                    content = {@Content(mediaType = "application/vnd.api+json",
                            schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})
    })
    public Response rememberMeSecrets(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam)
    {
        // The id is resolved before management() runs, so resolution happens even if the feature
        // turns out to be unconfigured.
        UserId userId = userIdResolver.get().resolve(userIdParam);
        if (management().hasAnyRememberMeTokens(userId))
        {
            // The entity has no attributes; a 200 only confirms that at least one token exists for
            // this user.
            return Response.status(Response.Status.OK).entity(rememberMeResourceDocument(userId)).build();
        }
        else
        {
            // A plain not-found with no error code, unlike DELETE, which tags its 404 with
            // ITEM_NOT_FOUND.
            return ErrorResponse.notFound().build().toResponse();
        }
    }

    @DELETE
    @Consumes("application/json")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Operation(
            description = "Invalidates the remember-me cookies for a specific user.\n" +
                    "<div class=\"iam-resource-return\">Information about whether the remember-me cookies have been " +
                    "invalidated successfully.</div>",
            tags = "Remember-Me",
            summary = "Invalidate cookies"
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "The cookies have been invalidated successfully."),
            @ApiResponse(responseCode = "404", description = "<div class=\"iam-error-code\">" +
                    "<table>\n" +
                    "<tr>\n" +
                    "<td>ITEM_NOT_FOUND</td>\n" +
                    "<td>The user does not have any remember-me cookies.</td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "<td>USER_NOT_FOUND</td>\n" +
                    "<td>The user does not exist.</td>\n" +
                    "</tr>\n" +
                    "</table>\n" +
                    "</div>\n",
                    content = {@Content(mediaType = "application/vnd.api+json",
                            schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})
    })
    public Response deleteRememberMeCookies(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam)
    {
        UserId userId = userIdResolver.get().resolve(userIdParam);
        // Checking first lets the caller tell "nothing to invalidate" apart from success; deleting
        // on an empty set would otherwise also return 204.
        if (!management().hasAnyRememberMeTokens(userId))
        {
            // Only the failed attempt is written to the helpdesk log here; the successful branch
            // below logs nothing. The ${...} placeholders are passed to the logger as they stand.
            helpdeskLogger.log(userId, "Administrator ${authentee} tried to invalidate the Remember-Me cookies for user ${affectedUser}, but the user does not have any cookies.");
            return ErrorResponse.notFound().errorCode(IamRestErrorCode.ITEM_NOT_FOUND).build().toResponse();
        }
        else
        {
            // management() runs again here, so the configuration check and the Provider lookup are
            // repeated within the same request.
            management().deleteAllRememberMeTokensOf(userId);
            return Response.noContent().build();
        }
    }

    /**
     * Builds a JSON:API resource object of type "user.token.remember-me" whose id is the user id
     * value and which has no attributes (Void).
     */
    private ResourceDocument<Void> rememberMeResourceDocument(UserId transformedUserId)
    {
        return ResourceObject.builder("user.token.remember-me", transformedUserId.getValue())
                .document();
    }

    /**
     * Returns the configured service, or throws ServiceConfigurationException with this message
     * when the injected Optional is empty; it is called anew on each use.
     */
    private RememberMeManagementService management()
    {
        return ServiceConfigurationException.checkPresent(management.get(), "Remember-Me feature is not configured!");
    }
}
