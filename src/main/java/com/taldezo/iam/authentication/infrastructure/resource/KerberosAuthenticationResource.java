/*
 * Exposes a single body-less POST endpoint, /kerberos/not-possible, through which a client tells
 * the current flow step that it cannot perform Kerberos. The handler fetches a
 * KerberosAuthentication from its Provider, lets it handle the notice, and maps the resulting
 * FlowResult to an HTTP response. Either a further step or the documented
 * KERBEROS_AUTHENTICATION_NOT_POSSIBLE abort comes from that service, not from this class.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import com.taldezo.iam.authentication.application.service.kerberos.KerberosAuthentication;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.auth.api.infrastructure.generated.transfer.response.AuthenticationFlowResultDataResourceDocument;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

@Path("/kerberos")
public final class KerberosAuthenticationResource {

	private final FlowResultMapper mapper;

	/**
	 * Fetched through get() on each call so that the injector supplies the instance used for that
	 * request.
	 */
	private final Provider<KerberosAuthentication> kerberos;

	@Inject
	public KerberosAuthenticationResource(FlowResultMapper mapper,
	                                      Provider<KerberosAuthentication> kerberos) {
		this.mapper = mapper;
		this.kerberos = kerberos;
	}

	/**
	 * No 400 response is documented because the endpoint consumes no body, so there is no request
	 * content to validate.
	 */
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "further steps required (as documented <a href=\"#nextAuthStepCodes\">here</a>).",
					content = { @Content(mediaType = "application/vnd.api+json",
							schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
							@Content(mediaType = "application/json",
									schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)) }),
			@ApiResponse(responseCode = "403", description = "<div class=\"iam-error-code\"><table>\n" +
					"<tr>\n" +
					"<td>KERBEROS_AUTHENTICATION_NOT_POSSIBLE</td>\n" +
					"<td>Flow has been aborted since no alternative to Kerberos is available.</td>\n" +
					"</tr>\n" +
					"</table></div>\n",
					content = { @Content(mediaType = "application/vnd.api+json",
							schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }) })
	@Operation(
			tags = { "Flow Control" },
			summary = "Kerberos not possible",
			description = """
					Notify the flow step that Kerberos is not possible on the client.
					<div class="iam-resource-return">If the attribute <tt>nextAuthStep</tt> is present in the response,
					 further steps are required to successfully authenticate.</div>""")
	@POST
	@Path("/not-possible")
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9"})
	public Response handleKerberosNotPossible() {
		// No input is passed, so the service works only from the state of the current flow to
		// decide between an alternative step and aborting.
		FlowResult result = kerberos.get().handleKerberosNotPossible();
		// The mapper renders both outcomes, so the 200 and 403 responses described above both
		// leave through this one return.
		return mapper.toResponse(result);
	}
}
