/*
 * Serves read-only GET endpoints under /ui that give a login UI its configuration. They cover the
 * default target application, the non-flow UI settings, logout behaviour, access settings and the
 * on-failure redirect of an application. Most data comes from an AuthenticationUiService, fetched
 * from its Provider on every use through the service() helper. The default application comes from
 * an optional TargetApplicationsConfig instead. Responses are built with RestMapper, either as
 * plain mapped objects or as JSON:API ResourceDocuments with explicit ids. Every endpoint carries
 * the x-internal OpenAPI extension property, and all except the first leave their operation
 * without a summary.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import ch.ergon.restal.jsonapi.document.data.ResourceDocument;

import com.taldezo.iam.authentication.application.configuration.targetapp.TargetApplicationsConfig;
import com.taldezo.iam.authentication.application.settings.AccessSettings;
import com.taldezo.iam.authentication.infrastructure.service.ui.AuthenticationUiService;
import com.taldezo.iam.authentication.infrastructure.transfer.response.ui.AccessConfigData;
import com.taldezo.iam.authentication.infrastructure.transfer.response.ui.AuthenticationNonFlowUiConfigData;
import com.taldezo.iam.authentication.infrastructure.transfer.response.ui.OnFailureAuthenticationData;
import com.taldezo.iam.authentication.infrastructure.transfer.response.ui.OnLogoutConfigData;
import com.taldezo.iam.authentication.infrastructure.transfer.response.ui.authentication.ApplicationIdData;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.mapper.entity.RestMapper;
import com.taldezo.iam.common.api.infrastructure.annotation.RequiresWritableSession;
import com.taldezo.iam.common.application.jsonapi.ResourceIdentifierUtils;
import com.taldezo.iam.flow.api.domain.model.flow.ApplicationId;
import com.taldezo.iam.flow.ui.infrastructure.service.OnLogout;
import com.taldezo.iam.flow.ui.infrastructure.settings.FlowFailureRedirectSettings;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.Parameters;
import io.swagger.v3.oas.annotations.enums.Explode;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.enums.ParameterStyle;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.validation.constraints.Size;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.Optional;

@Path("/ui")
public class AuthenticationUiConfigurationResource {
	/**
	 * Read only through service(), so each endpoint call gets the service from the provider at
	 * that moment.
	 */
	private final Provider<AuthenticationUiService> service;
	/**
	 * The Optional is empty when no target application configuration exists, and the
	 * default-application endpoint answers 404 in that case.
	 */
	private final Provider<Optional<TargetApplicationsConfig>> authFlowConfig;
	/**
	 * Used both for plain object-to-transfer mapping and for building ResourceDocuments with a
	 * custom id supplier.
	 */
	private final RestMapper mapper;

	@Inject
	public AuthenticationUiConfigurationResource(Provider<AuthenticationUiService> service,
												 Provider<Optional<TargetApplicationsConfig>> authFlowConfig,
												 RestMapper mapper) {
		this.service = service;
		this.authFlowConfig = authFlowConfig;
		this.mapper = mapper;
	}

	/**
	 * Returns 404 through ErrorResponse when no TargetApplicationsConfig is present. Otherwise it
	 * reads the default application's id and wraps its string in ApplicationIdData. That object is
	 * sent as a plain entity, unlike the ResourceDocuments built further down. The provider is
	 * called once for the presence check and again for the read.
	 */
	@GET
	@Path("/default/application/id")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@RequiresWritableSession
	@ApiResponses({
		@ApiResponse(responseCode = "200",
			description = "The response contains the default application ID.",
			content = {
				@Content(mediaType = "application/vnd.api+json",
					schema = @Schema(implementation = ApplicationIdData.class)),
				@Content(mediaType = "application/json",
					schema = @Schema(implementation = ApplicationIdData.class))
			}
		),
		@ApiResponse(responseCode = "404",
			description = "If no UI is available.",
			content = {
				@Content(mediaType = "application/vnd.api+json",
					schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
				),
				@Content(mediaType = "application/json",
					schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
			}
		)
	})
	@Operation(summary = "Get app ID", tags = {"UI"},
		description = """
			Returns the default application ID for authentication.
			<div class="iam-resource-return">A JSON containing the default application ID</div>""", extensions = {
		@Extension(properties = {
			@ExtensionProperty(name = "x-internal", value = "true")
		})
	})
	public Response getDefaultTargetApplicationId() {
		if (authFlowConfig.get().isEmpty()) {
			return ErrorResponse.notFound().build().toResponse();
		}
		ApplicationId applicationId = authFlowConfig.get().get().getDefaultApplication().getApplicationId();
		return Response.ok().entity(new ApplicationIdData(applicationId.getApplicationId())).build();
	}

	/**
	 * Builds a JSON:API ResourceDocument from the service's non-flow settings. The resource id
	 * comes from ResourceIdentifierUtils.getIdFor applied to the mapped element.
	 */
	@GET
	@Path("/non-flow/configuration")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@RequiresWritableSession
	@Operation(extensions = {
		@Extension(properties = {
			@ExtensionProperty(name = "x-internal", value = "true")
		})
	})
	public Response getNonFlowUIConfiguration() {
		ResourceDocument<AuthenticationNonFlowUiConfigData> document = mapper.forElement(
				service().getNonFlowAuthenticationUiSettings(), AuthenticationNonFlowUiConfigData.class)
			.withIdSupplier(element -> ResourceIdentifierUtils.getIdFor(element))
			.toResourceDocument();
		return Response.ok(document).build();
	}

	@GET
	@Path("/configuration/logout")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Operation(extensions = {
		@Extension(properties = {
			@ExtensionProperty(name = "x-internal", value = "true")
		})
	})
	@Parameters({
		@Parameter(
			in = ParameterIn.QUERY,
			name = "params",
			style = ParameterStyle.FORM,
			explode = Explode.TRUE,
			schema = @Schema(type = "object", implementation = Object.class)
		)
	})
	@RequiresWritableSession
	public Response getLogoutConfiguration() {
		OnLogout onLogout = service().getOnLogout();
		return Response.ok(this.mapper.map(onLogout, OnLogoutConfigData.class)).build();
	}

	/**
	 * The service returns an Optional: an empty one becomes a 404 error response, and a present
	 * one is mapped to AccessConfigData and returned with status 200.
	 */
	@GET
	@Path("/configuration/access")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Operation(extensions = {
		@Extension(properties = {
			@ExtensionProperty(name = "x-internal", value = "true")
		})
	})
	@RequiresWritableSession
	public Response getAccessConfiguration() {
		Optional<AccessSettings> settings = service().getAccessSettings();
		if (settings.isEmpty()) {
			return ErrorResponse.notFound().build().toResponse();
		}
		return Response.ok(this.mapper.map(settings.get(), AccessConfigData.class)).build();
	}

	@GET
	@Path("/on-failure/{flowId}")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Operation(extensions = {
		@Extension(properties = {
			@ExtensionProperty(name = "x-internal", value = "true")
		})
	})
	@RequiresWritableSession
	public Response getOnFailureInfo(
		@Size(min = 1, max = 30) @PathParam("flowId") String id) {
		ApplicationId applicationId = ApplicationId.applicationId(id);
		FlowFailureRedirectSettings settings = service().getOnFailureSettings(applicationId);
		return toResponse(applicationId, settings);
	}

	/**
	 * The id supplier ignores the settings element and always returns the requested application
	 * id. A request to /ui/on-failure/app1 therefore yields a document whose resource id is
	 * "app1", whatever the settings contain.
	 */
	private Response toResponse(ApplicationId applicationId, FlowFailureRedirectSettings settings) {
		ResourceDocument<OnFailureAuthenticationData> document = mapper.forElement(settings,
				OnFailureAuthenticationData.class).withIdSupplier(s -> applicationId.getApplicationId())
			.toResourceDocument();
		return Response.ok(document).build();
	}

	/**
	 * Calls get() on every use, so no service instance is cached in this resource.
	 */
	private AuthenticationUiService service() {
		return service.get();
	}
}
