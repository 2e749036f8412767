/*
 * Serves the data the Adminapp front end needs. That data covers general settings with the
 * administrator's identity, permissions and system details, user-detail settings either generic or
 * for one resolved user, and a generic token controller UI. All four endpoints use the same
 * authorization rule: AdminappPermissionsService is asked for the current permissions, and an
 * empty start page is answered with a 401 that logs a reason. Every collaborator except the
 * MapperFacade is a Provider resolved at call time, so permissions are fetched anew each time a
 * method needs them rather than cached in the resource.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot;

import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.admin.application.configuration.AdminappRestConfigSpec;
import com.taldezo.iam.admin.application.service.permission.AdminappPermissionsService;
import com.taldezo.iam.admin.application.service.settings.AdminappSettingsService;
import com.taldezo.iam.admin.application.service.settings.UserDetailSettings;
import com.taldezo.iam.admin.application.service.token.generic.GenericTokenUiService;
import com.taldezo.iam.admin.application.system.AdminappPage;
import com.taldezo.iam.admin.application.system.PageUrlMappings;
import com.taldezo.iam.admin.domain.model.AdminappSettings;
import com.taldezo.iam.admin.domain.model.realm.RealmAdministrationSettings;
import com.taldezo.iam.admin.domain.model.token.generic.GenericTokenIdentifier;
import com.taldezo.iam.admin.infrastructure.service.user.UserIdResolver;
import com.taldezo.iam.admin.infrastructure.transfer.response.AdminData;
import com.taldezo.iam.admin.infrastructure.transfer.response.AdminappData;
import com.taldezo.iam.admin.infrastructure.transfer.response.AdminappLicenseOverview;
import com.taldezo.iam.admin.infrastructure.transfer.response.AdminappSystem;
import com.taldezo.iam.admin.infrastructure.transfer.response.ui.generic.GenericTokenUiData;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.plugin.framework.application.service.license.LicenseManager;
import com.taldezo.iam.system.property.IamSystemProperties;
import com.taldezo.iam.system.version.CurrentVersion;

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
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.Optional;
import java.util.TimeZone;

import ma.glasnost.orika.MapperFacade;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides {@link GET } methods to serve adminapp specific data.
 */
@Path("/adminapp")
public class AdminappResource {

  private final Provider<AdminappSettings> adminappSettings;
  /**
   * When this Optional is empty, adminData reports a null realm.
   */
  private final Provider<Optional<RealmAdministrationSettings>> realmAdministrationSettings;
  private final Provider<AdminappRestConfigSpec> adminappRestConfigSpec;
  private final Provider<AdminappPermissionsService> permissionService;
  private final Provider<LicenseManager> licenseManager;
  private final Provider<AdminappSettingsService> settingsService;
  private final Provider<GenericTokenUiService> genericTokenUiService;
  private final Provider<CurrentAdministrator> currentAdministrator;
  /**
   * The only collaborator held directly. It converts the generic token UI model into
   * GenericTokenUiData.
   */
  private final MapperFacade mapperFacade;
  private final Provider<UserIdResolver> userIdResolver;

  @Inject
  public AdminappResource(Provider<AdminappSettings> adminappSettings,
                          Provider<Optional<RealmAdministrationSettings>> realmAdministrationSettings,
                          Provider<AdminappRestConfigSpec> adminappRestConfigSpec,
                          Provider<AdminappPermissionsService> permissionService,
                          Provider<LicenseManager> licenseManager,
                          Provider<AdminappSettingsService> settingsService,
                          Provider<GenericTokenUiService> genericTokenUiService,
                          Provider<CurrentAdministrator> currentAdministrator,
                          MapperFacade mapperFacade,
                          Provider<UserIdResolver> userIdResolver) {

    this.adminappSettings = adminappSettings;
    this.realmAdministrationSettings = realmAdministrationSettings;
    this.adminappRestConfigSpec = adminappRestConfigSpec;
    this.permissionService = permissionService;
    this.licenseManager = licenseManager;
    this.settingsService = settingsService;
    this.genericTokenUiService = genericTokenUiService;
    this.currentAdministrator = currentAdministrator;
    this.mapperFacade = mapperFacade;
    this.userIdResolver = userIdResolver;
  }

  @GET
  @ApiResponses({
          @ApiResponse(description = "Retrieved general Adminapp settings.", responseCode = "200",
                  content = @Content(mediaType = "application/json",
                          schema = @Schema(implementation = AdminappData.class))),
          @ApiResponse(description = "Bad Request", responseCode = "400",
                  content = @Content(mediaType = "application/json",
                          schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")))
  })
  @Operation(extensions = {@Extension(properties = {@ExtensionProperty(name = "x-internal", value = "true")})})
  @Produces("application/json")
  public Response generalSettings() {
    // Permissions are fetched here for the check and again on the next line, each time through a
    // fresh service call.
    if (isUnauthorized()) {
      return unauthorized();
    }

    AdminappPermissionsService.SystemPermissions permissions = permissionService.get().getPermissions();

    // Access to the license page controls two things: whether the licensed-user count is included
    // and whether recovery mode can be reported as true.
    boolean canManageLicense = permissions.getAdminappPermissions().isPageAccessible(AdminappPage.LICENSE);

    AdminappLicenseOverview.AdminappLicenseOverviewBuilder license = AdminappLicenseOverview.builder();
    // Without license access, licensedUsers is never set on the builder. With access, an absent
    // count is stored as null.
    if (canManageLicense) {
      license.licensedUsers(licenseManager.get().getLicense().getNrOfLicensedUsers().orElse(null));
    }

    // The start page falls back to the license page URL when the permissions name none. Recovery
    // mode is true only when both canManageLicense and the setting are true; for example, recovery
    // mode switched on for an administrator without LICENSE access yields false. The time zone is
    // the JVM default, not a configured value.
    AdminappSystem system = AdminappSystem.builder()
            .instance(IamSystemProperties.getInstanceName())
            .startPage(permissions.getStartPage().map(PageUrlMappings::getPageUrl)
                    .orElse(PageUrlMappings.getPageUrl(AdminappPage.LICENSE)))
            .recoveryMode(canManageLicense && adminappSettings.get().recoveryMode())
            .oldConfigEditorEnabled(IamSystemProperties.isOldConfigEditorEnabled())
            .version(CurrentVersion.getDisplayString())
            .license(license.build())
            .defaultLanguage(adminappSettings.get().defaultLanguage())
            .timeZoneId(TimeZone.getDefault().getID())
            .supportedLanguages(adminappSettings.get().validLanguages())
            .settings(settingsService.get().getSettings())
            .skin(adminappSettings.get().skin())
            .instanceTag(adminappSettings.get().instanceTag())
            .afterLogoutUrl(adminappSettings.get().afterLogoutUrl())
            .maxPageSize(adminappRestConfigSpec.get().getMaxPageSize())
            .build();

    // The administrator data is built separately in adminData. The permissions are the same ones
    // fetched at the start of this method.
    AdminappData adminappData = AdminappData.builder()
            .admin(adminData())
            .permissions(permissions.getAdminappPermissions())
            .system(system)
            .build();

    return Response.ok(adminappData).build();
  }

  @GET
  @ApiResponse(description = "Retrieved generic user detail settings.", responseCode = "200",
          content = @Content(mediaType = "application/json",
                  schema = @Schema(implementation = UserDetailSettings.class)))
  @Operation(extensions = {@Extension(properties = {@ExtensionProperty(name = "x-internal", value = "true")})})
  @Produces("application/json")
  @Path("/user-detail")
  public Response userDetailSettings() {
    // An empty ID makes userDetailSettingsInternal return the generic user settings.
    return userDetailSettingsInternal(Optional.empty());
  }

  @GET
  @ApiResponse(description = "Retrieved user detail settings for specified user ID.", responseCode = "200",
          content = @Content(mediaType = "application/json",
                  schema = @Schema(implementation = UserDetailSettings.class)))
  @Operation(extensions = {@Extension(properties = {@ExtensionProperty(name = "x-internal", value = "true")})})
  @Produces("application/json")
  @Path("/user-detail/{userId}")
  public Response userDetailSettings(@PathParam("userId") @Parameter(schema = @Schema(type = "string"))
                                             String userIdParam) {
    // The path value is resolved to a UserId before the permission check in
    // userDetailSettingsInternal runs.
    UserId userId = userIdResolver.get().resolve(userIdParam);
    return userDetailSettingsInternal(Optional.of(userId));
  }

  @GET
  @ApiResponse(description = "Retrieved generic token controller UI for specified ID.", responseCode = "200",
          content = @Content(mediaType = "application/json",
                  schema = @Schema(implementation = GenericTokenUiData.class)))
  @Operation(extensions = {@Extension(properties = {@ExtensionProperty(name = "x-internal", value = "true")})})
  @Produces("application/json")
  @Path("/ui/tokens/generic/{id}/")
  public Response genericTokenControllerUi(@PathParam("id") String id) {
    if (isUnauthorized()) {
      return unauthorized();
    }

    // A missing UI yields a 404 from ErrorResponse, and a found UI is mapped to its DTO and
    // returned with 200. Because orElse takes a value, the 404 response is built before the
    // Optional is inspected, even when a UI is found.
    return genericTokenUiService.get()
        .getUserSpecificGenericTokenUi(new GenericTokenIdentifier(id))
        .map(ui -> mapperFacade.map(ui, GenericTokenUiData.class))
        .map(data -> Response.ok(data).build())
        .orElse(ErrorResponse.notFound().build().toResponse());
  }

  /**
   * The realm is resolved in steps: the settings give the name of a context-data entry, that entry
   * is looked up on the current administrator, and its value is cast to String. A blank value, for
   * example "  ", becomes null, as does a missing setting or entry.
   */
  private AdminData adminData() {
    return AdminData.builder()
        .name(currentAdministrator.get().getName())
        .providedName(currentAdministrator.get().getProvidedName())
        .roles(currentAdministrator.get().getRoles())
        .realm(realmAdministrationSettings.get()
            .map(RealmAdministrationSettings::adminRealmContextDataName)
            .flatMap(c -> currentAdministrator.get().contextData(c))
            .map(String.class::cast)
            .filter(StringUtils::isNotBlank)
            .orElse(null))
        .build();
  }

  /**
   * Shared by both user-detail endpoints, and the only place where they check permissions. A
   * present ID selects that user's settings; otherwise the generic settings are returned.
   */
  private Response userDetailSettingsInternal(Optional<UserId> userId) {
    if (isUnauthorized()) {
      return unauthorized();
    }

    return userId.isPresent()
           ? Response.ok(settingsService.get().getUserDetailSettings(userId.get())).build()
           : Response.ok(settingsService.get().getGenericUserSettings()).build();
  }

  /**
   * Having no start page is treated as having no access at all. Nothing else in the permissions is
   * consulted here.
   */
  private boolean isUnauthorized() {
    AdminappPermissionsService.SystemPermissions permissions = permissionService.get().getPermissions();
    return permissions.getStartPage().isEmpty();
  }

  /**
   * Returns 401 with the header WWW-Authenticate: None. The reason from getUnauthorizedReason is
   * passed to the error response's log.
   */
  private Response unauthorized() {
    return ErrorResponse.unauthorized()
                .header("WWW-Authenticate", "None")
                .log(getUnauthorizedReason())
                .build()
                .toResponse();
  }

  /**
   * Fetches the permissions again instead of reusing the ones that failed the check. The roles
   * message is returned while that fetch still shows no start page, and the generic message
   * otherwise.
   */
  private String getUnauthorizedReason() {
    AdminappPermissionsService.SystemPermissions permissions = permissionService.get().getPermissions();
    if (permissions.getStartPage().isEmpty()) {
      return "The current administrator has no permissions to access any of the Adminapp pages."
             + " This happens if the administrator is lacking the required roles.";
    }
    return "Access is not allowed";
  }
}
