/*
 * Serves a read-only GET endpoint that returns the global UI attributes as a JSON:API resource
 * document. Both the attributes and the mapper are resolved through providers on each request. The
 * attributes are mapped into a transfer object with a fixed id and returned in a 200 response.
 * Unlike the language endpoint, this operation is also marked as requiring a writable session.
 */
package com.taldezo.iam.login.rest.infrastructure.resource.pub.ui.common;

import ch.ergon.restal.jsonapi.document.data.ResourceDocument;

import com.taldezo.iam.base.infrastructure.mapper.entity.RestMapper;
import com.taldezo.iam.common.api.infrastructure.annotation.DisableSystemAvailabilityCheck;
import com.taldezo.iam.common.api.infrastructure.annotation.RequiresWritableSession;
import com.taldezo.iam.flow.ui.infrastructure.generated.transfer.response.StaticUiConfigurationDataResourceDocument;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.GlobalUiAttributes;
import com.taldezo.iam.flow.ui.infrastructure.transfer.response.StaticUiConfigurationData;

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

@Path("/ui/static/configuration")
@DisableSystemAvailabilityCheck
public class UiSettingsResource {

	private final Provider<GlobalUiAttributes> globalUiAttributes;
	/**
	 * The mapper is also looked up through a provider, so mapper.get() has to be called before
	 * forElement on each request.
	 */
	private final Provider<RestMapper> mapper;

	@Inject
	public UiSettingsResource(Provider<GlobalUiAttributes> globalUiAttributes, Provider<RestMapper> mapper) {
		this.globalUiAttributes = globalUiAttributes;
		this.mapper = mapper;
	}

	/**
	 * The qs=0.9 quality factor ranks application/json below application/vnd.api+json, so JSON:API
	 * is chosen when a client accepts both.
	 */
	@GET
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@RequiresWritableSession
	@Operation(description = """
			Returns the global UI attributes.
			<div class="iam-resource-return">A resource document containing the global UI attributes.</div>""",
			tags = "UI",
			summary = "Get UI attributes",
			extensions = {
					@Extension(properties = @ExtensionProperty(name = "x-internal", value = "true")),
			}
	)
	@ApiResponse(responseCode = "200", description = "The response containing the global UI attributes.",
			content = {
					@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = StaticUiConfigurationDataResourceDocument.class)),
					@Content(mediaType = "application/json", schema = @Schema(implementation = StaticUiConfigurationDataResourceDocument.class))
			})
	public Response getUiSettings() {
		// The id supplier ignores its input and returns "1", so every response carries the same
		// resource id regardless of which attributes were mapped.
		ResourceDocument<StaticUiConfigurationData> document = mapper.get()
				.forElement(globalUiAttributes.get(), StaticUiConfigurationData.class).withIdSupplier(preferences -> "1")
				.toResourceDocument();
		// Always a 200 with the document as the entity. Failures while resolving or mapping
		// surface as exceptions, not as a different status.
		return Response.ok(document).build();
	}
}
