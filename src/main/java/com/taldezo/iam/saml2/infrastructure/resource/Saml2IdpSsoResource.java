/*
 * Serves the IdP SSO endpoints. SP-initiated SSO over GET and POST both go through one service
 * call, and the continue endpoint resumes an SP-initiated flow when a request ID and meta alias
 * are given, or an IdP-initiated flow when neither is. A service that returns a URI gets a 302
 * with that Location. Otherwise the SAML2 library has written the response held by
 * Saml2RequestThreadContext, and only that response's status is copied into the JAX-RS response.
 */
package com.taldezo.iam.saml2.infrastructure.resource;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.common.api.infrastructure.annotation.RequiresWritableSession;
import com.taldezo.iam.saml2.application.service.idp.Saml2SpInitiatedSsoService;
import com.taldezo.iam.saml2.application.service.idp.Saml2SsoContinuationService;
import com.taldezo.iam.saml2.domain.model.idp.Saml2IdpMetaAlias;
import com.taldezo.iam.saml2.domain.model.idp.Saml2IdpSsoContinuationId;
import com.taldezo.iam.saml2.domain.model.idp.Saml2RequestId;
import com.taldezo.iam.saml2.infrastructure.util.Saml2RequestThreadContext;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.util.Optional;

@Path("/idp/sso")
public final class Saml2IdpSsoResource {
    private static final String META_ALIAS_IN_PARAMETER_PATTERN = "/[a-zA-Z0-9][a-zA-Z0-9-_.]{1,99}";
    public static final String ID_PARAMETER = "id";
    /**
     * Name of the query parameter that carries the SAML2 request ID.
     */
    public static final String REQ_ID_PARAMETER = "ReqID";

    /**
     * Each service is obtained through its Provider on every call rather than once at
     * construction.
     */
    private final Provider<Saml2SsoContinuationService> ssoContinuationService;
    private final Provider<Saml2SpInitiatedSsoService> spInitiatedSsoService;

    @Inject
    Saml2IdpSsoResource(Provider<Saml2SsoContinuationService> ssoContinuationService,
        Provider<Saml2SpInitiatedSsoService> spInitiatedSsoService) {
        this.ssoContinuationService = ssoContinuationService;
        this.spInitiatedSsoService = spInitiatedSsoService;
    }

    /**
     * Perform SP-initiated SSO with Redirect binding.
     *
     * @param metaAlias the informational meta alias of the SAML2 SP
     * @return a redirection to an SP
     */
    @Path("metaAlias/{metaAlias}")
    @GET
    @Produces(MediaType.TEXT_HTML)
    @RequiresWritableSession
    public Response spInitiatedSsoByGet(@PathParam("metaAlias") @NotNull(message = "{metaAlias.notNull}")
    @Size(min = 1, max = 100, message = "{metaAlias.size}")
    @Pattern(regexp = "[a-zA-Z0-9][a-zA-Z0-9-_.]{1,99}", message = "{metaAlias.pattern}") String metaAlias) {
        // The meta alias is only validated here and is not passed on; both bindings run the same
        // flow.
        return doSpInitiatedSso();
    }

    /**
     * Perform SP-initiated SSO with Post binding.
     *
     * @param metaAlias the informational meta alias of the SAML2 SP
     * @return a redirection to an SP
     */
    @Path("metaAlias/{metaAlias}")
    @POST
    @Produces(MediaType.TEXT_HTML)
    public Response spInitiatedSsoByPost(@PathParam("metaAlias") @NotNull(message = "{metaAlias.notNull}")
    @Size(min = 1, max = 100, message = "{metaAlias.size}")
    @Pattern(regexp = "[a-zA-Z0-9][a-zA-Z0-9-_.]{1,99}", message = "{metaAlias.pattern}") String metaAlias) {
        return doSpInitiatedSso();
    }

    /**
     * @param continuationId the request parameter that contains the continuation id
     * @return a redirection to an SP
     */
    @Path("continue")
    @GET
    @Produces(MediaType.TEXT_HTML)
    @RequiresWritableSession
    public Response ssoContinueEndpoint(@QueryParam("id")
    @NotNull(message = "{id.notNull}") @Size(min = 1, max = 50, message = "{id.size}") String continuationId,
        @QueryParam("metaAlias")
        @Size(min = 1, max = 100, message = "{metaAlias.size}")
        @Pattern(regexp = META_ALIAS_IN_PARAMETER_PATTERN, message = "{metaAlias.pattern}") String metaAlias,
        @QueryParam(REQ_ID_PARAMETER)
        @Size(min = 1, max = 1000, message = "{reqId.size}") String requestId) {
        // This must run before the branch below, or a ReqID without a metaAlias would reach
        // spInitiatedSsoFederate with a null alias.
        validateSsoContinueParams(requestId, metaAlias);
        // After the validation, a non-null requestId means metaAlias is also non-null.
        if (requestId != null) {
            ssoContinuationService.get()
                .spInitiatedSsoFederate(Saml2IdpSsoContinuationId.parseSsoContinuationId(continuationId),
                    Saml2RequestId.requestId(requestId),
                    Saml2IdpMetaAlias.idpMetaAlias(metaAlias));
        } else {
            ssoContinuationService.get()
                .idpInitiatedSsoFederate(Saml2IdpSsoContinuationId.parseSsoContinuationId(continuationId));
        }

        // The federate calls leave their output in the thread-bound response, so its status is
        // reused here.
        return Response.status(Saml2RequestThreadContext.getResponse().getStatus()).build();
    }

    private void validateSsoContinueParams(String requestId, String metaAlias) {
        // Because && binds tighter than ||, this throws when exactly one parameter is present. For
        // example, ReqID=abc without metaAlias throws, while both absent leads to the
        // IdP-initiated path.
        if (requestId != null && metaAlias == null || requestId == null && metaAlias != null) {
            throw new ViolationException(
                "Either both requestId and metaAlias parameters or none must be present in the request.");
        }
    }

    private Response doSpInitiatedSso() {
        // An empty Optional means the library produced the response itself, for example an HTML
        // form, instead of a redirect.
        var redirectUri = spInitiatedSsoService.get().handleSpInitiatedSso();
        if (redirectUri.isPresent()) {
            // The redirect is built as a JAX-RS response rather than written to the servlet
            // response.
            return Response.status(Response.Status.FOUND).header(HttpHeaders.LOCATION, redirectUri.get()).build();
        }

        // otherwise the SAML2 library has already written the response
        return Response.status(Saml2RequestThreadContext.getResponse().getStatus()).build();
    }

}
