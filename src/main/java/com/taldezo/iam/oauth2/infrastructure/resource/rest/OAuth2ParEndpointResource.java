/*
 * Accepts form-encoded pushed authorization requests for one authorization server. It answers with
 * a 201 carrying the request URI and its lifetime, or with a 400 OAuth error body. The handler
 * validates the server ID and then asks the service whether PAR is disabled for that server,
 * returning 404 if so. Otherwise it hands the request to the service and converts the returned
 * result with parSuccess or parFailure. The parsed form map reaches the service twice: once
 * wrapped together with the servlet request, and once as a separate argument.
 */
package com.taldezo.iam.oauth2.infrastructure.resource.rest;

import com.taldezo.iam.common.api.infrastructure.annotation.DisableCsrfFilter;
import com.taldezo.iam.common.infrastructure.request.FormParamHttpServletRequestWrapper;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.application.service.par.OAuth2ParEndpointService;
import com.taldezo.iam.oauth2.domain.model.par.OAuth2ParError;
import com.taldezo.iam.oauth2.domain.model.par.OAuth2ParResponse;
import com.taldezo.iam.oauth2.infrastructure.transfer.response.OAuth2ErrorData;
import com.taldezo.iam.oauth2.infrastructure.transfer.response.OAuth2ParData;
import com.taldezo.iam.oauth2.infrastructure.validation.AuthorizationServerIdValidator;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.util.Optional;

/**
 * The <a href="https://datatracker.ietf.org/doc/html/rfc9126">Pushed Authorization Requests (PAR)</a> endpoint
 * resource.
 */
@Path("/authorization-servers/{authorizationServerId}/par")
public class OAuth2ParEndpointResource {

    /**
     * Both collaborators are Providers resolved per call. The PAR service is looked up separately
     * for the disabled check and for the request handling.
     */
    private final Provider<OAuth2ParEndpointService> parEndpointService;
    private final Provider<AuthorizationServerIdValidator> authorizationServerIdValidator;

    /**
     * @param parEndpointService             the service that provides the PAR endpoint functionalities
     * @param authorizationServerIdValidator the helper that checks if the authorization server exists
     */
    @Inject
    public OAuth2ParEndpointResource(Provider<OAuth2ParEndpointService> parEndpointService,
            Provider<AuthorizationServerIdValidator> authorizationServerIdValidator) {
        this.parEndpointService = parEndpointService;
        this.authorizationServerIdValidator = authorizationServerIdValidator;
    }

    /**
     * The endpoint that can be used to start a PAR request and get back the PAR response.
     *
     * @param authorizationServerId the authorization server ID being used for this request
     * @param clientId              the client_id provided in the form
     * @param request               the HTTP request
     * @param authorizationParameters the authorization parameters
     * @return the PAR response or PAR error response if failed
     */
    @ApiResponses(value = {
            @ApiResponse(responseCode = "201", description = "The request was processed successfully and the response contains the <a href=\"https://datatracker.ietf.org/doc/html/rfc9126#name-successful-response\" target=\"_blank\">PAR\nresponse</a>\n",
                    content = @Content(mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(implementation = OAuth2ParData.class))),
            @ApiResponse(responseCode = "400", description = "The request could not be validated. The <a href=\"https://datatracker.ietf.org/doc/html/rfc9126#section-2.3\" target=\"_blank\">error response</a> contains more details",
                    content = {@Content(mediaType = "application/vnd.api+json",
                            schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(ref = "#/components/schemas/OAuth2ErrorResponse"))}),
            @ApiResponse(responseCode = "404",
                    description = "The PAR endpoint is not configured for the specified authorization server",
                    content = {@Content(mediaType = "application/vnd.api+json",
                            schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(ref = "#/components/schemas/OAuth2ErrorResponse"))})})
    @POST
    @Operation(tags = "OAuth 2.0/OIDC", summary = "Start PAR", description = "The endpoint used by the client to start a Pushed Authorization Requests (PAR).\n"
            + "See also <a href=\"https://datatracker.ietf.org/doc/html/rfc9126\" target=\"_blank\">RFC 9126, OAuth 2.0 Pushed Authorization Requests</a>", requestBody = @RequestBody(description = "A PAR request according to <a href=\"https://datatracker.ietf.org/doc/html/rfc9126\" target=\"_blank\">RFC 9126, OAuth 2.0 Pushed Authorization Requests</a>", required = true, content = @Content(mediaType = MediaType.APPLICATION_FORM_URLENCODED, schema = @Schema(type = "object", additionalProperties = Schema.AdditionalPropertiesValue.TRUE))))
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    @DisableCsrfFilter
    public Response parEndpoint(@Parameter(description = "The authorization server ID") @PathParam("authorizationServerId") String authorizationServerId,
            @FormParam("client_id") String clientId, @Context HttpServletRequest request,
            MultivaluedMap<String, String> authorizationParameters) {
        // The result is unused, so only a thrown exception stops the request here. This check runs
        // before the disabled check, so an unknown server is never reported as a disabled PAR
        // endpoint.
        authorizationServerIdValidator.get().validateAuthorizationServer(authorizationServerId);

        // The raw path string is converted to an AuthorizationServerId here, and converted again
        // for handleParRequest below.
        if (parEndpointService.get().isParDisabled(AuthorizationServerId.authorizationServerId(authorizationServerId))) {
            // A disabled endpoint ends the request before any form parameters are looked at.
            return parDisabled();
        }

        // The wrapper gives the service a servlet request paired with the form map that was
        // already parsed here. A missing client_id form field becomes an empty Optional instead of
        // null, while the value also stays inside authorizationParameters. A success value from
        // the service goes to parSuccess and a failure value goes to parFailure.
        return parEndpointService.get().handleParRequest(new FormParamHttpServletRequestWrapper(request, authorizationParameters), AuthorizationServerId.authorizationServerId(authorizationServerId), Optional.ofNullable(clientId).map(OAuth2ClientId::oAuth2ClientId), authorizationParameters)
                .mapResult(this::parSuccess)
                .orMapFailure(this::parFailure);
    }

    /**
     * Unlike a request failure, the disabled case returns 404 with no OAuth error entity.
     */
    private Response parDisabled() {
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    /**
     * The 201 body carries the request URI string and the lifetime as whole seconds from
     * getSeconds(). For example, a lifetime of 90 seconds is written as 90.
     */
    private Response parSuccess(OAuth2ParResponse parResponse) {
        return Response.status(Response.Status.CREATED)
                .entity(new OAuth2ParData(parResponse.requestUri().requestUri(),
                        parResponse.expiresIn().getSeconds()))
                .build();
    }

    /**
     * The 400 body pairs the OAuth error's parameter value, used as the error code string, with
     * the error's description text.
     */
    private Response parFailure(OAuth2ParError parError) {
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(new OAuth2ErrorData(parError.oAuth2Error().getParameterValue(), parError.description()))
                .build();
    }

}
