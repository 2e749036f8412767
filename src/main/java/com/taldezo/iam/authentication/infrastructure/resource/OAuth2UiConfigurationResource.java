/*
 * Serves the OpenID Connect session management UI configuration for one authorization server
 * through a single GET endpoint. The authorization server id from the path is first passed to a
 * validator, then used to ask OAuth2UiService for the settings. An empty result becomes a 404
 * error response. Otherwise the settings are mapped into a JSON:API resource document and returned
 * with status 200.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import ch.ergon.restal.jsonapi.document.data.ResourceDocument;

import com.taldezo.iam.authentication.application.settings.OpenIdConnectSessionManagementSettings;
import com.taldezo.iam.authentication.infrastructure.generated.transfer.response.ui.OpenIdConnectSessionManagementUiConfigDataResourceDocument;
import com.taldezo.iam.authentication.infrastructure.service.ui.OAuth2UiService;
import com.taldezo.iam.authentication.infrastructure.transfer.response.ui.OpenIdConnectSessionManagementUiConfigData;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.mapper.entity.RestMapper;
import com.taldezo.iam.common.api.infrastructure.annotation.RequiresWritableSession;
import com.taldezo.iam.common.application.jsonapi.ResourceIdentifierUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.infrastructure.validation.AuthorizationServerIdValidator;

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

/**
 * Return the UI configuration for the OAuth 2.0 authentication UIs.
 */
@Path("/ui/configuration/oauth2/")
public class OAuth2UiConfigurationResource {

	/**
	 * Class-wide logger, used only for the debug message when no settings are found.
	 */
	private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2UiConfigurationResource.class);

	/**
	 * The service and the validator are both behind Providers and resolved on each request, while
	 * the RestMapper is used directly.
	 */
	private final Provider<OAuth2UiService> service;
	private final RestMapper mapper;
	private final Provider<AuthorizationServerIdValidator> authorizationServerIdValidator;

	@Inject
	public OAuth2UiConfigurationResource(Provider<OAuth2UiService> service, RestMapper mapper,
			Provider<AuthorizationServerIdValidator> authorizationServerIdValidator) {
		this.service = service;
		this.mapper = mapper;
		this.authorizationServerIdValidator = authorizationServerIdValidator;
	}

	/**
	 * The 200 and 404 entries match the two return paths of the method. The x-internal extension
	 * only adds a property to the generated OpenAPI description.
	 */
	@ApiResponses(value = {
			@ApiResponse(
					responseCode = "200",
					description = "The response contains the default application ID.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											implementation = OpenIdConnectSessionManagementUiConfigDataResourceDocument.class)),
							@Content(
									mediaType = "application/json",
									schema = @Schema(implementation =
											OpenIdConnectSessionManagementUiConfigDataResourceDocument.class))
					}),
			@ApiResponse(
					responseCode = "404",
					description = "If no UI is available.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(
									mediaType = "application/json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					}),
	})
	@Operation(
			summary = "Get configuration",
			description = "Returns the configuration for the OpenID Connect session management 1.0 UI.\n"
					+ "<div class=\"iam-resource-return\">A JSON containing the configuration for the authorization server</div>",
			tags = "UI",
			extensions = @Extension(
					properties = @ExtensionProperty(name = "x-internal", value = "true"))
	)

	@GET
	@Path("authorization-servers/{authorizationServerId}/session-management")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@RequiresWritableSession
	public Response getCheckSessionConfiguration(
			@Parameter(description = "The authorization server ID.") @PathParam("authorizationServerId") String authorizationServerId) {
		// Runs before the id is converted or used. Its return value is ignored, so any rejection
		// of the id has to come from the call itself, and the lookup below receives the raw path
		// value unchanged.
		authorizationServerIdValidator.get().validateAuthorizationServer(authorizationServerId);

		// The raw string is converted to an AuthorizationServerId, and the service answers with an
		// Optional. A server without session management settings is therefore an expected empty
		// case here, not an exception.
		Optional<OpenIdConnectSessionManagementSettings> openIdConnectCheckSessionUiSettings = service.get()
				.getOpenIdConnectCheckSessionUiSettings(AuthorizationServerId.authorizationServerId(authorizationServerId));

		// Empty means there are no settings for this server. Returning here keeps get() below from
		// being called on an empty Optional.
		if (openIdConnectCheckSessionUiSettings.isEmpty()) {
			LOG.debug("OpenID Connect Session Management configuration not found.");
			return ErrorResponse.notFound().build().toResponse();
		}

		// Maps the settings into OpenIdConnectSessionManagementUiConfigData and wraps them in a
		// JSON:API document. The document's resource id is supplied by
		// ResourceIdentifierUtils.getIdFor rather than set here.
		ResourceDocument<OpenIdConnectSessionManagementUiConfigData> document = mapper
				.forElement(openIdConnectCheckSessionUiSettings.get(), OpenIdConnectSessionManagementUiConfigData.class)
				.withIdSupplier(ResourceIdentifierUtils::getIdFor)
				.toResourceDocument();
		// Returned as a 200 with the document as entity. The media type is negotiated from
		// @Produces, where qs=0.9 ranks application/json below application/vnd.api+json.
		return Response.ok(document).build();
	}

}
