/*
 * Serves a read-only GET endpoint that returns the UI's locale preference configuration as a
 * JSON:API resource document. Each request gets the current configuration through a provider and
 * maps it into a transfer object with the injected mapper. It then gives that object a fixed id
 * and wraps the document in a 200 response.
 */
package com.taldezo.iam.login.rest.infrastructure.resource.pub.ui.common;

import ch.ergon.restal.jsonapi.document.data.ResourceDocument;

import com.taldezo.iam.base.infrastructure.mapper.entity.RestMapper;
import com.taldezo.iam.common.api.infrastructure.annotation.DisableSystemAvailabilityCheck;
import com.taldezo.iam.common.application.locale.LocalePreferenceConfiguration;
import com.taldezo.iam.flow.ui.infrastructure.generated.transfer.response.LocalePreferenceConfigurationDataResourceDocument;
import com.taldezo.iam.flow.ui.infrastructure.transfer.response.LocalePreferenceConfigurationData;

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

@Path("/ui/languages")
@DisableSystemAvailabilityCheck
public class UiLanguageResource {

	/**
	 * Held as a provider so that the configuration is obtained each time the endpoint runs, not
	 * once when the resource is constructed.
	 */
	private final Provider<LocalePreferenceConfiguration> localePreferenceConfiguration;
	private final RestMapper mapper;

	@Inject
	public UiLanguageResource(Provider<LocalePreferenceConfiguration> localePreferenceConfiguration, RestMapper mapper) {
		this.localePreferenceConfiguration = localePreferenceConfiguration;
		this.mapper = mapper;
	}

	/**
	 * Both media types are offered, and the qs=0.9 quality factor makes JAX-RS prefer
	 * application/vnd.api+json when a client accepts either one. Plain application/json is used
	 * for clients that accept only that.
	 */
	@GET
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Operation(description = """
			Returns the default UI configuration for authentication.
			<div class="iam-resource-return">A resource document containing the language information of the UI.</div>""",
			tags = "UI",
			summary = "Get UI config",
			extensions = {
					@Extension(properties = @ExtensionProperty(name = "x-internal", value = "true")),
			}
	)
	@ApiResponse(responseCode = "200", description = "The response contains information about the languages of the UI.",
			content = {
					@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = LocalePreferenceConfigurationDataResourceDocument.class)),
					@Content(mediaType = "application/json", schema = @Schema(implementation = LocalePreferenceConfigurationDataResourceDocument.class))
			})
	public Response getDefaultUi() {
		// The id supplier ignores the mapped object and always returns "1", so every response
		// carries the same resource id whatever the configuration contains.
		ResourceDocument<LocalePreferenceConfigurationData> document = mapper.forElement(localePreferenceConfiguration.get(), LocalePreferenceConfigurationData.class)
				.withIdSupplier(preferences -> "1")
				.toResourceDocument();
		// Always answers 200 with the document as the entity. No error response is built here, so
		// a failure in the provider or the mapper propagates as an exception.
		return Response.ok(document).build();
	}
}
