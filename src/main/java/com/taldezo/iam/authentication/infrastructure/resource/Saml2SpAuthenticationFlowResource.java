/*
 * Lets a client continue SAML 2 SSO on the service-provider side, for either SP-initiated or
 * IdP-initiated SSO, by posting the continuation ID of that SSO process. The continuation ID
 * string is parsed into its value type before anything else happens. The SP SSO access service
 * then decides whether the target application may be accessed and returns a flow result. The
 * shared mapper converts that result into a success response without a next step, or into an error
 * response when further steps are required. Both the service and the mapper are reached through
 * providers at call time, and the endpoint is marked to skip response delays.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import com.taldezo.iam.authentication.application.service.saml2.sp.Saml2SpSsoAccessService;
import com.taldezo.iam.authentication.infrastructure.transfer.request.Saml2SpAccessRequest;
import com.taldezo.iam.common.api.infrastructure.annotation.DisableResponseDelay;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.auth.api.infrastructure.generated.transfer.response.AuthenticationFlowResultDataResourceDocument;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpSsoContinuationId;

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
 * The method has no Path of its own, so the endpoint is POST /saml2/sp/sso/init.
 */
@Path("/saml2/sp/sso/init")
public final class Saml2SpAuthenticationFlowResource {

    /**
     * Provider lookup happens on each request, so the access service instance follows its
     * binding's scope.
     */
    private final Provider<Saml2SpSsoAccessService> service;
    /**
     * Held as a provider as well, so nothing is resolved when the container constructs this
     * resource.
     */
    private final Provider<FlowResultMapper> mapper;

    /**
     * Package-private constructor: JSR-330 allows an injected constructor with any access level,
     * so the container can still build this final class while code in other packages cannot create
     * it directly.
     */
    @Inject
    Saml2SpAuthenticationFlowResource(Provider<Saml2SpSsoAccessService> service,
                                      Provider<FlowResultMapper> mapper) {
        this.service = service;
        this.mapper = mapper;
    }

    /**
     * Documentation only. The 400 UNEXPECTED_CALL text covers two cases in which the running flow
     * cannot take this call, and tells the client to end that flow and repeat the call. The 401
     * case means more steps remain, and the 403 case means access is refused. The mapper derives
     * the real status from the flow result; nothing in this class sets it.
     */
    @ApiResponses({
            // Both media types share one schema; the method's Produces list gives application/json
            // a quality of 0.9, so a client that accepts both receives application/vnd.api+json.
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
                    description = "<div class=\"iam-error-code\"><table>\n<tr>\n<td>UNEXPECTED_CALL</td>\n<td>The currently running flow was unable to process the request.\n<p>This situation is known to occur in the following situations:\n\t\t\t<ul>\n\t\t\t    <li>An SP-initiated SSO is in progress. The IDP responds with an IDP-initiated SSO request instead of a response to the SP-initiated SSO request.</li>\n\t\t\t    <li>The SP receives an IDP-initiated SSO request while another flow (potentially unrelated to SAML) is already in progress.</li>\n\t\t\t</ul>\n\t\t</p>\n In both situations, the client should terminate the currently running flow and issue this call again in order to continue with the IDP-initiated SSO.\n\t</td>\n\t</tr>\n</table>\n</div>\n",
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
            description = "Access an SP target application for an SP or IdP-initiated SSO.\n<div class=\"iam-resource-return\">A success response without next step if the client is authorized to access the\n target application or an error response if further steps are required.</div>",
            tags = "SAML",
            summary = "Access SP target app"
    )
    @POST
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Consumes("application/json")
    @DisableResponseDelay
    /*
     * This call is excluded from response delays.
     */
    public Response access(@Parameter(description = "Containing the SSO continuation ID specific to this SSO process.")
                           @NotNull
                           @Valid Saml2SpAccessRequest request) {

        // The body has passed Bean Validation, so request is non-null here. Its continuation ID is
        // parsed by Saml2SpSsoContinuationId before the service is fetched, so any handling of a
        // malformed value happens in that parse call before the service runs.
        final FlowResult flowResult = this.service.get().access(Saml2SpSsoContinuationId.parseSsoContinuationId(request.getContinuationId()));
        // The mapper is resolved only now, after the service has decided on access, and it turns
        // the flow result into the final response.
        return mapper.get().toResponse(flowResult);
    }
}
