/*
 * Serves the terms-of-service steps of an authentication flow: list the open terms, deny them, or
 * accept the ones already listed. Each endpoint does nothing except fetch a
 * TermsOfServiceResourceImpl from its Provider and return that object's Response unchanged. The
 * documented order is retrieve first, then accept-retrieved. Calling accept before retrieve is
 * documented as a 403 that aborts the flow, and deny is documented as aborting the flow too. This
 * class does not check that order itself, since it keeps no state beyond the provider.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import com.taldezo.iam.authentication.infrastructure.generated.transfer.response.TermsOfServiceAuthResultDataCollectionDocument;
import com.taldezo.iam.authentication.infrastructure.transfer.response.TermsOfServiceAuthResultData;
import com.taldezo.iam.flow.auth.api.infrastructure.generated.transfer.response.AuthenticationFlowResultDataResourceDocument;
import com.taldezo.iam.flow.shared.infrastructure.resource.TermsOfServiceResourceImpl;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

@Path("/terms-of-services")
public class AuthenticationTermsOfServiceFlowResource {
	/**
	 * Resolved with get() inside every endpoint, so each call is served by whatever instance the
	 * provider yields for that request.
	 */
	private final Provider<TermsOfServiceResourceImpl> resourceImpl;

	@Inject
	public AuthenticationTermsOfServiceFlowResource(Provider<TermsOfServiceResourceImpl> resourceImpl) {
		this.resourceImpl = resourceImpl;
	}

	/**
	 * Passes TermsOfServiceAuthResultData.class so the delegate knows which transfer type to put
	 * in the collection it returns. The Accept-Language header and the fallback to the default
	 * language named in the API text are not read here. Any such handling happens outside this
	 * method, which only forwards the call.
	 */
	@POST
	@Path("retrieve")
	@Consumes("application/json")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@ApiResponse(responseCode = "200",
		description = "A list of terms of services has been returned.",
		content = {
			@Content(mediaType = "application/vnd.api+json",
				schema = @Schema(implementation = TermsOfServiceAuthResultDataCollectionDocument.class)),
			@Content(mediaType = "application/json",
				schema = @Schema(implementation = TermsOfServiceAuthResultDataCollectionDocument.class))
		}
	)
	@Operation(summary = "Get terms", tags = "Terms of Services",
		description = """
			Returns a list of terms of services that need to be accepted.
			The language of the text is chosen by the specified Accept-Language request header. If a text is configured for the given language,
			the text will contain the message in the desired language. Otherwise, the text will contain the message in the
			configured default language.
			<div class="iam-resource-return">A list of terms of services</div>""")
	public Response retrieveOpenTermsOfService() {
		return resourceImpl.get().retrieveOpenTermsOfService(TermsOfServiceAuthResultData.class);
	}

	@POST
	@Path("deny-retrieved")
	@Consumes("application/json")
	@ApiResponse(responseCode = "204",
		description = "Denial of the terms of services has been registered "
			+ "and the current authentication flow has been successfully aborted.")
	@Operation(summary = "Deny terms", tags = "Terms of Services",
		description = """
			Denies any of the previously retrieved terms of service.
			This operation aborts the current flow."""
	)
	public Response deny() {
		return resourceImpl.get().denyToS();
	}

	/**
	 * Forwards to acceptRetrieved on the delegate. The API text says a response that contains
	 * nextAuthStep means more steps remain, and one without it means the user is authenticated.
	 * Deciding which case applies, and returning the documented 403 when nothing was retrieved
	 * first, is left entirely to the delegate's Response.
	 */
	@POST
	@Path("accept-retrieved")
	@Consumes("application/json")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@ApiResponses({
		@ApiResponse(responseCode = "200",
			description = "All open terms of services that were previously retrieved have been successfully marked as accepted.",
			content = {
				@Content(mediaType = "application/vnd.api+json",
					schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
				@Content(mediaType = "application/json",
					schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class))
			}
		),
		@ApiResponse(responseCode = "403",
			description = "Called accept-retrieved before retrieve. The current authentication flow has been aborted.",
			content = {
				@Content(mediaType = "application/vnd.api+json",
					schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
				),
				@Content(mediaType = "application/json",
					schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
			})
	})
	@Operation(summary = "Accept terms", tags = "Terms of Services",
		description = """
			Accepts all previously retrieved terms of services.
			<div class="iam-resource-return">Whether the terms of services have been successfully marked as accepted. If the attribute <tt>nextAuthStep</tt>
			 is present in the response, further steps are required to successfully authenticate. If the attribute is missing,
			 the user is successfully authenticated.</div>"""
	)
	public Response acceptRetrieved() {
		return resourceImpl.get().acceptRetrieved();
	}

}
