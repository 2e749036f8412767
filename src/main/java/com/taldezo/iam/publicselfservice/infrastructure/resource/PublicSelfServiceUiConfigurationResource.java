/*
 * Serves two internal GET endpoints that return the UI settings for the completion page and the
 * failure page of a public self-service flow, keyed by the flow id in the path. Each endpoint
 * wraps the path id in a FlowId, fetches the matching settings from PublicSelfServiceUiService,
 * and passes them to an overloaded toResponse. That method maps the settings into a JSON:API
 * resource document whose id is the flow id. Both endpoints require a writable session and are
 * marked internal in the generated API description.
 */
package com.taldezo.iam.publicselfservice.infrastructure.resource;

import ch.ergon.restal.jsonapi.document.data.ResourceDocument;

import com.taldezo.iam.base.infrastructure.mapper.entity.RestMapper;
import com.taldezo.iam.common.api.infrastructure.annotation.RequiresWritableSession;
import com.taldezo.iam.flow.api.domain.model.flow.FlowId;
import com.taldezo.iam.flow.ui.infrastructure.settings.FlowFailureRedirectSettings;
import com.taldezo.iam.publicselfservice.infrastructure.service.ui.OnCompletedPublicSelfServiceSettings;
import com.taldezo.iam.publicselfservice.infrastructure.service.ui.PublicSelfServiceUiService;
import com.taldezo.iam.publicselfservice.infrastructure.transfer.ui.OnCompletedPublicSelfServiceData;
import com.taldezo.iam.publicselfservice.infrastructure.transfer.ui.OnFailurePublicSelfServiceData;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.validation.constraints.Size;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

/**
 * Internal REST API for the public self-service UI only. Provides functionality to query UI customization of the public self-service completion and
 * failure pages.
 */
@Path("/ui")
public class PublicSelfServiceUiConfigurationResource {

	/**
	 * Looked up per request through service(), so the UI service's scope is independent of this
	 * resource.
	 */
	private final Provider<PublicSelfServiceUiService> service;
	/**
	 * Generic mapper from settings objects to transfer data types, used by both toResponse
	 * overloads.
	 */
	private final RestMapper mapper;

	@Inject
	public PublicSelfServiceUiConfigurationResource(Provider<PublicSelfServiceUiService> service, RestMapper mapper) {
		this.service = service;
		this.mapper = mapper;
	}

	/*
	 * API documentation
	 */
	@Operation(extensions = @Extension(properties = @ExtensionProperty(name = "x-internal", value = "true")))
	@GET
	@Path("/on-completed/{flowId}")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@RequiresWritableSession
	public Response getOnCompletedInfo(@PathParam("flowId") @Size(min = 1, max = 30) String id) {
		// @Size restricts the path id to 1 to 30 characters before it is wrapped here.
		FlowId flowId = new FlowId(id);
		OnCompletedPublicSelfServiceSettings redirectSettings = service().getOnCompletedSettings(flowId);
		// The overload is chosen at compile time from the settings type, so this call binds to the
		// completion variant.
		return toResponse(flowId, redirectSettings);
	}

	/**
	 * Mirrors the completion endpoint but returns the failure redirect settings.
	 */
	@Operation(extensions = @Extension(properties = @ExtensionProperty(name = "x-internal", value = "true")))
	@GET
	@Path("/on-failure/{flowId}")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@RequiresWritableSession
	public Response getOnFailureInfo(@PathParam("flowId") @Size(min = 1, max = 30) String id) {
		FlowId flowId = new FlowId(id);
		// The settings type here is FlowFailureRedirectSettings, which is what routes the next
		// line to the failure overload.
		FlowFailureRedirectSettings redirectSettings = service().getOnFailureSettings(flowId);
		return toResponse(flowId, redirectSettings);
	}

	private Response toResponse(FlowId flowId, OnCompletedPublicSelfServiceSettings redirectSettings) {
		// The id supplier ignores the mapped element and always returns the requested flow id, so
		// the document id echoes the path parameter.
		ResourceDocument<OnCompletedPublicSelfServiceData> responseDocument = mapper.forElement(redirectSettings, OnCompletedPublicSelfServiceData.class)
				.withIdSupplier(s -> flowId.getFlowId())
				.toResourceDocument();
		// Always answers 200; any failure in looking up the settings surfaces from the service
		// call, not from here.
		return Response.ok(responseDocument).build();
	}

	private Response toResponse(FlowId flowId, FlowFailureRedirectSettings redirectSettings) {
		// Same shape as the completion mapping, but the settings are converted to
		// OnFailurePublicSelfServiceData.
		ResourceDocument<OnFailurePublicSelfServiceData> responseDocument = mapper.forElement(redirectSettings, OnFailurePublicSelfServiceData.class)
				.withIdSupplier(s -> flowId.getFlowId())
				.toResourceDocument();
		return Response.ok(responseDocument).build();
	}

	/**
	 * Resolves the provider on every call instead of caching the instance in a field.
	 */
	private PublicSelfServiceUiService service() {
		return service.get();
	}
}
