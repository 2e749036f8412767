/*
 * Starts a new authentication flow for SAML 2 SSO initiated by a service provider, using the SAML
 * request ID the client posts. The ID is read from the validated body and wrapped in its value
 * type. It is then handed to the SP-initiated SSO access service, which starts the flow and
 * returns its result. The shared mapper turns that result into either a success without a next
 * step or an error that says further steps are needed. Both the service and the mapper are held as
 * providers and resolved only when a request arrives. The endpoint is also marked to skip response
 * delays.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import com.taldezo.iam.authentication.application.service.saml2.idp.Saml2SpInitiatedSsoAccessService;
import com.taldezo.iam.authentication.infrastructure.transfer.request.Saml2IdpAccessRequest;
import com.taldezo.iam.common.api.infrastructure.annotation.DisableResponseDelay;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.auth.api.infrastructure.generated.transfer.response.AuthenticationFlowResultDataResourceDocument;
import com.taldezo.iam.saml2.domain.model.idp.Saml2RequestId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

/**
 * The method declares no Path of its own, so the endpoint is POST /saml2/idp/sso/init itself.
 */
@Path("/saml2/idp/sso/init")
public class Saml2IdpAuthenticationFlowResource {

    /**
     * Held as a provider so the access service is resolved per request under its binding's scope,
     * not fixed when the resource is built.
     */
    private final Provider<Saml2SpInitiatedSsoAccessService> service;
    /**
     * Unlike the OATH and password resources, the mapper is also held as a provider, so neither
     * dependency is resolved when this resource is constructed.
     */
    private final Provider<FlowResultMapper> mapper;

    @Inject
    public Saml2IdpAuthenticationFlowResource(Provider<Saml2SpInitiatedSsoAccessService> service,
                                              Provider<FlowResultMapper> mapper) {
        this.service = service;
        this.mapper = mapper;
    }

    /**
     * Documentation only. The 400 UNEXPECTED_CALL case covers a flow that is already running. The
     * 401 NOT_AUTHORIZED case means authentication or authorization steps remain before access.
     * The 403 case means the target cannot be accessed at all. All of these reach the client
     * through the flow result and the mapper; no line here chooses a status.
     */
    @ApiResponses({
            // Both media types share one schema; the method's Produces list gives application/json
            // a quality of 0.9, so a client that accepts both gets application/vnd.api+json.
            @ApiResponse(
                    responseCode = "200",
                    description = "Authorization is complete, target application can be accessed.",
                    content = {
                            @Content(
                                    mediaType = "application/vnd.api+json",
                                    schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)
                            ),
                            @Content(
                                    mediaType = "application/json",
                                    schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)
                            )
                    }
            ),
            @ApiResponse(
                    responseCode = "400",
                    description = "<div class=\"iam-error-code\"><table>\n<tr>\n<td>UNEXPECTED_CALL</td>\n<td>A flow is already in progress. To start a new flow, the running flow must first be terminated.</td>\n</tr>\n</table>\n</div>\n",
                    content = {
                            @Content(
                                    mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
                            ),
                            @Content(
                                    mediaType = "application/json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
                            )
                    }
            ),
            @ApiResponse(
                    responseCode = "401",
                    description = "<div class=\"iam-error-code\"><table>\n<tr>\n<td>NOT_AUTHORIZED</td>\n<td>Access not yet granted, more authentication/authorization steps are required.</td>\n</tr>\n</table>\n</div>\n",
                    content = {
                            @Content(
                                    mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
                            ),
                            @Content(
                                    mediaType = "application/json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
                            )
                    }
            ),
            @ApiResponse(
                    responseCode = "403",
                    description = "Access to this target application cannot be granted.",
                    content = {
                            @Content(
                                    mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
                            ),
                            @Content(
                                    mediaType = "application/json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
                            )
                    }
            )
    })
    @Operation(
            description = "Access a target application by SAML request ID for SP-initiated SSO. If a flow is already in progress,\nan error will be returned.\n<p>\nRetrieving information about ongoing flows can be done by calling\n<tt><span class=\"httpMethod small GET\">GET</span>/public/flow/</tt>.\n</p>\n<div class=\"iam-resource-return\">A success response without next step if the client is authorized to access the\n target application or an error response if further steps are required.</div>",
            tags = "SAML",
            summary = "Access app by request ID"
    )
    @POST
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Consumes("application/json")
    @DisableResponseDelay
    /*
     * This call starts a new flow and is therefore excluded from response delays.
     */
    public Response access(@Parameter(description = "Containing the request ID for SP-initiated SSO.")
                               @NotNull @Valid Saml2IdpAccessRequest request) {

        // The body was declared NotNull and Valid, so Bean Validation has checked it before this
        // line; the request ID string is read once here.
        final String requestId = request.getRequestId();
        // The string is wrapped with Saml2RequestId.requestId before reaching the service. Whether
        // another flow is already running is decided inside the service; this method performs no
        // such check itself.
        final FlowResult flowResult = this.service.get().startNewFlowBySamlRequestId(Saml2RequestId.requestId(requestId));

        // The mapper is taken from its provider only at this point, after the service has started
        // the flow. Its response carries either access granted with no next step or an error
        // naming what is still required.
        return this.mapper.get().toResponse(flowResult);
    }
}
