/*
 * Serves the Admin App's user management extension script as text/javascript at
 * /adminapp/user-management-extensions.js. Each request first checks the administrator's Adminapp
 * permissions: an empty start page means no access and yields 401 with a logged reason. Otherwise
 * the extension service is asked for the script; its content is returned with 200, and 404 if
 * there is none.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot;

import com.taldezo.iam.admin.application.service.permission.AdminappPermissionsService;
import com.taldezo.iam.admin.infrastructure.service.ume.UserManagementExtensionService;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.common.api.infrastructure.annotation.DisableCsrfFilter;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

/**
 * Provide user management extensions JavaScript to use them in the Admin App.
 */
@Path("/adminapp")
public class UserManagementExtensionResource {

    /**
     * Public so the file name can be shared; it also forms the endpoint path, giving
     * /adminapp/user-management-extensions.js.
     */
    public static final String USER_MANAGEMENT_EXTENSION_JS_FILE = "user-management-extensions.js";
    private static final String TEXT_JAVASCRIPT = "text/javascript";

    /**
     * Both services are taken through providers and resolved inside each request, so they reflect
     * the caller of that request.
     */
    private final Provider<UserManagementExtensionService> userManagementExtensionService;
    private final Provider<AdminappPermissionsService> permissionService;

    @Inject
    public UserManagementExtensionResource(Provider<UserManagementExtensionService> userManagementExtensionService,
                                           Provider<AdminappPermissionsService> permissionService) {
        this.userManagementExtensionService = userManagementExtensionService;
        this.permissionService = permissionService;
    }

    /**
     * Retrieve the user management extension script.
     *
     * @return The response for the user management extension script.
     */
    @GET
    @Produces(TEXT_JAVASCRIPT)
    @Path("/" + USER_MANAGEMENT_EXTENSION_JS_FILE)
    @DisableCsrfFilter
    @Operation(extensions = @Extension(properties = {@ExtensionProperty(name = "x-internal", value = "true")}))
    @ApiResponse(description = "Retrieved user management extensions.",
            responseCode = "200",
            content = @Content(mediaType = TEXT_JAVASCRIPT,
                    schema = @Schema(type = "string")
            ))
    public Response userManagementExtensions() {
        // Permissions are checked before the extension service is touched, so an unauthorized
        // caller never triggers loading the script.
        if (isUnauthorized()) {
            return unauthorized();
        }
        // The Optional from the service decides the status: present gives 200 with the script
        // content as the body, absent gives a 404 error response.
        return userManagementExtensionService.get().getUserManagementExtension()
                .map(ume -> Response.ok(ume.content()).build())
                .orElse(ErrorResponse.notFound().build().toResponse());
    }

    /**
     * Access is granted exactly when the administrator has some start page, i.e. can open at least
     * one Adminapp page; no finer per-page permission is consulted.
     */
    private boolean isUnauthorized() {
        // For user management extensions, we assume authorized if the admin can log in.
        AdminappPermissionsService.SystemPermissions permissions = permissionService.get().getPermissions();
        return permissions.getStartPage().isEmpty();
    }

    private Response unauthorized() {
        // Builds a 401 whose WWW-Authenticate header is set to None, and logs the reason from
        // getUnauthorizedReason.
        return ErrorResponse.unauthorized()
                .header("WWW-Authenticate", "None")
                .log(getUnauthorizedReason())
                .build().toResponse();
    }

    private String getUnauthorizedReason() {
        // Reads the permissions again rather than receiving them from isUnauthorized, so the
        // message reflects what the service returns at this point.
        AdminappPermissionsService.SystemPermissions permissions = permissionService.get().getPermissions();
        if (permissions.getStartPage().isEmpty()) {
            return "The current administrator has no " +
                    "permissions to access any of the Adminapp pages. This happens if the administrator " +
                    "is lacking the required roles.";
        } else {
            // Generic text used when the re-read permissions do show a start page.
            return "Access is not allowed";
        }
    }

}
