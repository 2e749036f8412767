/*
 * Serves the root path with two operations. DELETE logs the user out. It first reads the known
 * user ID, then runs the logout actions while the session is still active. Next it builds a 204
 * response with one numbered header for each single-logout redirect URI stored in the session
 * attributes. Only after that does it terminate the session and write a helpdesk log entry. GET
 * returns 403 when the information service says authentication data is not accessible. Otherwise
 * it maps the principal's user into AuthenticationData and returns it in a JSON:API resource
 * document whose ID is derived from the principal. A nested predicate tells the CSRF filter
 * annotation when to skip logout: whenever a WAF session termination reason is present.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import ch.ergon.restal.jsonapi.document.data.ResourceDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;

import com.taldezo.iam.authentication.application.service.AuthenticationInformationService;
import com.taldezo.iam.authentication.infrastructure.generated.transfer.response.AuthenticationDataResourceDocument;
import com.taldezo.iam.authentication.infrastructure.transfer.response.AuthenticationData;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.api.infrastructure.annotation.DisableCsrfFilter;
import com.taldezo.iam.common.api.infrastructure.annotation.DisableResponseDelay;
import com.taldezo.iam.common.api.infrastructure.annotation.DisableSystemAvailabilityCheck;
import com.taldezo.iam.common.api.infrastructure.annotation.RequiresWritableSession;
import com.taldezo.iam.common.application.jsonapi.ResourceIdentifierUtils;
import com.taldezo.iam.common.application.service.logoutaction.LogoutActionService;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.common.domain.service.request.AirlockEnvCookiesInformationService;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;
import com.taldezo.iam.flow.shared.domain.model.idpropagation.SingleLogoutRedirectUrisAttribute;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import ma.glasnost.orika.MapperFacade;

@Path("/")
public final class AuthenticationFlowResource {

    /**
     * A running number starting at 1 is appended directly to this prefix, giving names such as
     * X-SLO-REDIRECT-URI1 and X-SLO-REDIRECT-URI2.
     */
    private static final String SLO_HEADER_NAME_PREFIX = "X-SLO-REDIRECT-URI";

    private final HelpdeskLogger helpdeskLogger;
    /**
     * Read twice during logout, first for the SLO attributes and then to terminate. Those two uses
     * must stay in that order.
     */
    private final Provider<UserSession> userSession;
    private final Provider<UserPrincipal> principal;
    private final Provider<PrincipalInfo> principalInfo;
    /**
     * Its actions run before the session is terminated. They rely on the session and principal
     * still being available at that point.
     */
    private final Provider<LogoutActionService> logoutActionService;
    private final MapperFacade mapper;
    private final Provider<AuthenticationInformationService> informationService;

    @Inject
    public AuthenticationFlowResource(
            HelpdeskLogger helpdeskLogger,
            Provider<UserSession> userSession,
            Provider<UserPrincipal> principal,
            Provider<PrincipalInfo> principalInfo,
            Provider<LogoutActionService> logoutActionService,
            MapperFacade mapper,
            Provider<AuthenticationInformationService> informationService) {
        this.helpdeskLogger = helpdeskLogger;
        this.userSession = userSession;
        this.principal = principal;
        this.principalInfo = principalInfo;
        this.logoutActionService = logoutActionService;
        this.mapper = mapper;
        this.informationService = informationService;
    }

    @ApiResponse(
            responseCode = "204",
            description = "Authentication session successfully terminated.")
    @Operation(
            description =
                    """
                            Terminates the authenticated user session. If IAM is behind an Airlock WAF,
                            the WAF session is terminated, even if no user session exists
                            locally in IAM.
                            <p>
                            On logout, IAM may send a series of single logout URIs in separate headers to the client. A UI client (typically an SPA) is required
                            to execute a redirect to each of the returned URIs before displaying any kind of 'after logout target'.
                            The headers are named <tt>X-SLO-REDIRECT-URI(i)</tt>, where i runs from 1 to the number of sent single logout URIs.
                            <p>
                            Example: <tt>X-SLO-REDIRECT-URI1</tt>, <tt>X-SLO-REDIRECT-URI2</tt>, <tt>X-SLO-REDIRECT-URI3</tt>...
                            </p>
                            The logout URIs can either be absolute URIs (including protocol, host and optional port) or they can be relative to the current host. Relative URIs start with a '/'.
                            </p>
                            <div class="iam-resource-return">the response</div>""",
            tags = {"Flow Control"},
            summary = "Terminate session")
    @DELETE
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @DisableCsrfFilter(HasWafSessionTerminationReason.class)
    @DisableResponseDelay
    @DisableSystemAvailabilityCheck
    public Response logout() {
        // The ID is captured before the logout actions run and before termination. That way the
        // final helpdesk entry does not depend on session state after those steps. If no identity
        // is known, the Optional is empty and null is logged.
        Optional<UserId> userId =
                principalInfo.get().getKnownIdentity().map(UserIdentity::id); // for helpdesk logger
        // logout actions run while the user session is still active
        logoutActionService.get().executeActions();

        // A 204 is returned even when no user session exists. The headers must be collected before
        // terminate is called, because addSloRedirectUris reads the session's attributes.
        Response.ResponseBuilder responseBuilder = Response.noContent();
        addSloRedirectUris(responseBuilder);
        // The response is fully built, SLO headers included, before the session is terminated.
        // After this line, the only remaining steps are termination and logging.
        Response response = responseBuilder.build();

        userSession.get().terminate();
        // orElse(null) lets the helpdesk logger record an anonymous logout when no identity was
        // known.
        helpdeskLogger.log(userId.orElse(null), "User called logout");

        return response;
    }

    /**
     * Adds the headers to the given builder in place and returns that same builder. The caller's
     * builder already carries the headers whether or not it uses the return value.
     */
    private Response.ResponseBuilder addSloRedirectUris(Response.ResponseBuilder responseBuilder) {
        // Keeps only the SingleLogoutRedirectUrisAttribute instances among the session attributes
        // and ignores every other attribute type. It then flattens their URI lists in stream
        // order. Duplicate URIs are kept, and if there are no such attributes the result is an
        // empty list.
        List<URI> sloUris =
                userSession.get().userSessionAttributes().stream()
                        .filter(SingleLogoutRedirectUrisAttribute.class::isInstance)
                        .map(SingleLogoutRedirectUrisAttribute.class::cast)
                        .map(SingleLogoutRedirectUrisAttribute::getSloRedirectUris)
                        .flatMap(Collection::stream)
                        .toList();

        // The counter runs from 1 while the list index is i - 1. For example, three URIs a, b and
        // c produce X-SLO-REDIRECT-URI1=a, X-SLO-REDIRECT-URI2=b and X-SLO-REDIRECT-URI3=c. An
        // empty list adds no headers at all.
        for (int i = 1; i <= sloUris.size(); i++) {
            responseBuilder.header(SLO_HEADER_NAME_PREFIX + i, sloUris.get(i - 1).toString());
        }

        return responseBuilder;
    }

    @ApiResponses(
            value = {
                @ApiResponse(
                        responseCode = "200",
                        description = "Retrieved the user's authentication information.",
                        content = {
                            @Content(
                                    mediaType = "application/vnd.api+json",
                                    schema =
                                            @Schema(
                                                    implementation =
                                                            AuthenticationDataResourceDocument
                                                                    .class)),
                            @Content(
                                    mediaType = "application/json",
                                    schema =
                                            @Schema(
                                                    implementation =
                                                            AuthenticationDataResourceDocument
                                                                    .class))
                        }),
                @ApiResponse(
                        responseCode = "403",
                        description = "User is not identified by a previous step.",
                        content = {
                            @Content(
                                    mediaType = "application/vnd.api+json",
                                    schema =
                                            @Schema(
                                                    ref =
                                                            "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(
                                    mediaType = "application/json",
                                    schema =
                                            @Schema(
                                                    ref =
                                                            "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                        })
            })
    @Operation(
            description =
                    """
                            Retrieves the user's authentication information.
                            <div class="iam-resource-return">The authentication information.</div>""",
            tags = {"Flow Control"},
            summary = "Get auth info")
    @GET
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @DisableResponseDelay
    @RequiresWritableSession
    public Response retrieveAuthenticationData() {
        // The check runs before the principal is touched, so a caller who is not yet identified
        // gets 403 without the user being read.
        if (!informationService.get().isAuthenticationInformationAccessible()) {
            return ErrorResponse.forbidden().build().toResponse();
        }

        // Orika copies the principal's user into the transfer type. Any field that
        // AuthenticationData does not declare is left out of the response.
        AuthenticationData authData = mapper.map(principal.get().user(), AuthenticationData.class);
        // The principal is fetched again here to derive the resource ID, so the document's ID and
        // its attributes both come from the same provider within this request.
        ResourceDocument<AuthenticationData> document =
                ResourceObject.builder(ResourceIdentifierUtils.getIdFor(principal.get()), authData).document();
        return Response.status(Response.Status.OK).entity(document).build();
    }

    public static final class HasWafSessionTerminationReason implements Predicate<ExternalUriInfo> {

        private final Provider<AirlockEnvCookiesInformationService> requestCookieService;

        @Inject
        HasWafSessionTerminationReason(
                Provider<AirlockEnvCookiesInformationService> requestCookieService) {
            this.requestCookieService = requestCookieService;
        }

        @Override
        public boolean test(ExternalUriInfo uriInfo) {
            // The URI info argument is ignored. The outcome depends only on whether the request's
            // environment cookies carry a WAF session termination reason: present means true,
            // absent means false.
            return requestCookieService.get().getWafSessionTerminationReason().isPresent();
        }
    }
}
