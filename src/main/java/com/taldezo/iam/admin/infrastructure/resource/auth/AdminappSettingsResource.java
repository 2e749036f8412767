/*
 * Endpoints under /settings that give the admin app instance data, language settings and custom
 * URLs, and that test URLs against redirect rules. The three GET methods each resolve a settings
 * object from its provider and map it with Orika's MapperFacade into a transfer type, which is
 * returned as a 200 body. The POST method asks the redirect settings whether a given login URL and
 * after-logout URL match the allowed patterns. The class holds no state besides its injected
 * providers.
 */
package com.taldezo.iam.admin.infrastructure.resource.auth;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;

import com.taldezo.iam.admin.application.service.settings.AdminappCustomUrlSettings;
import com.taldezo.iam.admin.application.service.settings.RedirectSettings;
import com.taldezo.iam.admin.domain.model.system.IamInstance;
import com.taldezo.iam.admin.infrastructure.transfer.request.UrlValidationRequest;
import com.taldezo.iam.admin.infrastructure.transfer.response.AdminappLanguageSettingsData;
import com.taldezo.iam.admin.infrastructure.transfer.response.CustomUrlData;
import com.taldezo.iam.admin.infrastructure.transfer.response.DynamicUrlValidation;
import com.taldezo.iam.admin.infrastructure.transfer.response.IamInstanceData;
import com.taldezo.iam.common.application.locale.LocalePreferenceConfiguration;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import ma.glasnost.orika.MapperFacade;

/**
 * Admin application settings API.
 *
 */
@Path("/settings")
public class AdminappSettingsResource {

  /**
   * All three GET endpoints share this mapper. The mapping from each settings type to its transfer
   * type depends on how the MapperFacade is configured.
   */
  private final Provider<MapperFacade> mapper;
  private final Provider<IamInstance> iamInstance;
  private final Provider<LocalePreferenceConfiguration> languageSettings;
  private final Provider<AdminappCustomUrlSettings> customUrlSettings;
  private final Provider<RedirectSettings> redirectSettings;

  /**
   * The providers are stored unresolved, so no setting is looked up when the resource is built,
   * only when a request uses it.
   */
  @Inject
  public AdminappSettingsResource(Provider<MapperFacade> mapper,
    Provider<IamInstance> iamInstance,
    Provider<LocalePreferenceConfiguration> languageSettings,
    Provider<AdminappCustomUrlSettings> customUrlSettings,
    Provider<RedirectSettings> redirectSettings
  ) {
    this.mapper = mapper;
    this.iamInstance = iamInstance;
    this.languageSettings = languageSettings;
    this.customUrlSettings = customUrlSettings;
    this.redirectSettings = redirectSettings;
  }

  /**
   * Retrieves the application settings parameters.
   *
   * @return An {@link IamInstanceData} instance inside a {@link Response}.
   */
  @ApiResponse(
    description = "Retrieved settings instance data.",
    responseCode = "200",
    content =
    {
      @Content(
        mediaType = "application/json;qs=0.9",
        schema = @Schema(implementation = IamInstanceData.class)),
      @Content(
        mediaType = "application/vnd.api+json",
        schema = @Schema(implementation = IamInstanceData.class)),
      @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = IamInstanceData.class))
    }
  )
  @Path("/instance")
  @GET
  @Operation(extensions =
    {
      @Extension(properties =
        {
          @ExtensionProperty(name = "x-internal", value = "true")
        })
    })
  @Consumes(APPLICATION_JSON)
  @Produces(
    {
      "application/vnd.api+json",
      "application/json;qs=0.9"
    })
  public Response retrieveInstance() {
    // The plain JSON variant has qs=0.9, so a client that accepts both media types gets the
    // JSON:API type.
    IamInstanceData data = mapper.get().map(iamInstance.get(), IamInstanceData.class);
    return Response.ok().entity(data).build();
  }

  /**
   * Retrieves the authentication UI language settings.
   *
   * @return a {@link Response} with language settings data.
   */
  @ApiResponse(
    description = "Retrieved language settings.",
    responseCode = "200",
    content = @Content(
      mediaType = MediaType.APPLICATION_JSON,
      schema = @Schema(implementation = AdminappLanguageSettingsData.class))
  )
  @Path("/languages")
  @GET
  @Operation(extensions =
    {
      @Extension(properties =
        {
          @ExtensionProperty(name = "x-internal", value = "true")
        })
    })
  @Consumes(APPLICATION_JSON)
  @Produces(
    {
      "application/vnd.api+json",
      "application/json;qs=0.9"
    })
  public Response retrieveLanguages() {
    AdminappLanguageSettingsData data =
      mapper.get().map(languageSettings.get(), AdminappLanguageSettingsData.class);
    return Response.ok().entity(data).build();
  }

  /**
   * Retrieves authentication configured custom URLs.
   *
   * @return a {@link Response} with a {@link CustomUrlData}
   *         data.
   */
  @ApiResponse(
    description = "Retrieved custom URLs.",
    responseCode = "200",
    content = @Content(mediaType = APPLICATION_JSON, schema = @Schema(implementation = CustomUrlData.class))
  )
  @Path("/custom-urls")
  @GET
  @Operation(extensions =
    {
      @Extension(properties =
        {
          @ExtensionProperty(name = "x-internal", value = "true")
        })
    })
  @Consumes(APPLICATION_JSON)
  @Produces(APPLICATION_JSON)
  public Response retrieveCustomUrls() {
    // Unlike the other settings endpoints, this one produces only application/json, so a client
    // that asks only for application/vnd.api+json cannot be served by it.
    CustomUrlData data = mapper.get().map(customUrlSettings.get(), CustomUrlData.class);
    return Response.ok().entity(data).build();
  }

  /**
   * Returns the validation result for dynamic URLs.
   *
   * @return a {@link Response} with a {@link DynamicUrlValidation} result.
   */
  @ApiResponse(
    description = "Retrieved dynamic URL validation result.",
    responseCode = "200",
    content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = DynamicUrlValidation.class))
  )
  @POST
  @Operation(extensions =
    {
      @Extension(properties =
        {
          @ExtensionProperty(name = "x-internal", value = "true")
        })
    })
  @Consumes(APPLICATION_JSON)
  @Produces(APPLICATION_JSON)
  @Path("/validate-dynamic-urls")
  public Response validateDynamicUrls(@NotNull @Valid UrlValidationRequest request) {
    // The two URL checks are independent, and each calls get() on the redirect settings provider
    // separately. Each flag is simply the boolean that the matching isValid method returns.
    DynamicUrlValidation dynamicUrlValidation = DynamicUrlValidation.builder()
      .matchesAllowedAfterLogoutUrlPattern(
        redirectSettings.get().isValidAfterLogoutUrl(request.getAfterLogoutUrl()))
      .matchesAllowedLoginUrlPattern(
        redirectSettings.get().isValidLoginUrl(request.getLoginUrl()))
      .build();

    // The response is 200 whether or not the URLs match. A URL that fails a check shows up as a
    // false flag in the body, not as an error status.
    return Response.ok(dynamicUrlValidation).build();
  }
}
