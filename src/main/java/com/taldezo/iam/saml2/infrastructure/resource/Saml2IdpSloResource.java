package com.taldezo.iam.saml2.infrastructure.resource;

import com.taldezo.iam.common.api.infrastructure.annotation.RequiresWritableSession;
import com.taldezo.iam.saml2.application.service.idp.Saml2IdpInitiatedStartSloService;
import com.taldezo.iam.saml2.application.service.idp.Saml2SloService;
import com.taldezo.iam.saml2.application.service.idp.Saml2SpInitiatedResumeSloService;
import com.taldezo.iam.saml2.domain.model.idp.logout.Saml2IdpInitiatedSloId;
import com.taldezo.iam.saml2.domain.model.idp.logout.Saml2SpInitiatedSloId;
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

@Path("/idp/slo")
public final class Saml2IdpSloResource {

    private final Provider<Saml2IdpInitiatedStartSloService> sloInitService;
    private final Provider<Saml2SloService> sloRedirectService;
    private final Provider<Saml2SpInitiatedResumeSloService> spInitiatedResumeSloService;

    @Inject
    Saml2IdpSloResource(Provider<Saml2IdpInitiatedStartSloService> sloInitService,
        Provider<Saml2SloService> sloRedirectService,
        Provider<Saml2SpInitiatedResumeSloService> spInitiatedResumeSloService) {
        this.sloInitService = sloInitService;
        this.sloRedirectService = sloRedirectService;
        this.spInitiatedResumeSloService = spInitiatedResumeSloService;
    }

    /**
     * Perform IdP-initiated SLO, from the client to the IDP.
     *
     * @param sloIdParameter the request parameter that contains the SLO ID (UUID)
     * @param uiLogoutResumeUriParameter the request parameter that contains the UI logout URI
     * @return a redirection to an SP
     */
    @Path("init")
    @GET
    @Produces(MediaType.TEXT_HTML)
    @RequiresWritableSession
    public Response sloInit(@QueryParam("id")
    @NotNull(message = "{id.notNull}")
    @Size(min = 36, max = 36, message = "{id.size}") String sloIdParameter,
        @QueryParam("Location")
        @NotNull(message = "{location.notNull}")
        @Size(min = 1, max = 2048, message = "{location.size}") String uiLogoutResumeUriParameter) {
        // The id is parsed before anything is stored. 36 characters is the textual UUID length: 32
        // hex digits plus four hyphens.
        var sloId = Saml2IdpInitiatedSloId.parseIdpInitiatedSloId(sloIdParameter);
        // The resume URI (1 to 2048 characters) is stored before the SLO starts, and both calls go
        // through a Provider fetched at call time.
        sloInitService.get().validateAndStoreUiLogoutResumeUri(uiLogoutResumeUriParameter);

        // Process the SLO logic
        var redirectUri = sloInitService.get().startIdpInitiatedSlo(sloId);
        return mapToResponse(redirectUri);
    }

    /**
     * Perform SP SLO with Redirect binding.
     *
     * @param metaAlias the informational meta alias of the SAML2 SP
     * @return a redirection to an SP
     */
    @Path("metaAlias/{metaAlias}")
    @GET
    @Produces(MediaType.TEXT_HTML)
    @RequiresWritableSession
    public Response sloRedirectByGet(@PathParam("metaAlias") @NotNull(message = "{metaAlias.notNull}")
    @Size(min = 1, max = 100, message = "{metaAlias.size}")
    @Pattern(regexp = "[a-zA-Z0-9][a-zA-Z0-9-_.]{1,99}", message = "{metaAlias.pattern}") String metaAlias) {
        // metaAlias is informational only and is not passed on. A single-character alias passes
        // @Size but fails @Pattern, which needs at least two characters.
        return doSloRedirect();
    }

    /**
     * Perform SP SLO with Post binding.
     *
     * @param metaAlias the informational meta alias of the SAML2 SP
     * @return a redirection to an SP
     */
    @Path("metaAlias/{metaAlias}")
    @POST
    @Produces(MediaType.TEXT_HTML)
    public Response sloRedirectByPost(@PathParam("metaAlias") @NotNull(message = "{metaAlias.notNull}")
    @Size(min = 1, max = 100, message = "{metaAlias.size}")
    @Pattern(regexp = "[a-zA-Z0-9][a-zA-Z0-9-_.]{1,99}", message = "{metaAlias.pattern}") String metaAlias) {
        // Same flow as the GET binding, but this method is not marked @RequiresWritableSession.
        return doSloRedirect();
    }

    @Path("resume")
    @GET
    @Produces(MediaType.TEXT_HTML)
    @RequiresWritableSession
    public Response resumeSpInitiatedSlo(@QueryParam("id")
    @NotNull(message = "{id.notNull}") @Size(min = 1, max = 50, message = "{id.size}") String sloId) {
        // The id must be 1 to 50 characters. This endpoint never redirects itself; the status
        // always comes from the library's response.
        spInitiatedResumeSloService.get().resume(Saml2SpInitiatedSloId.parseSpInitiatedSloId(sloId));
        return responseFromLibrary();
    }

    private Response doSloRedirect() {
        var continueUri = sloRedirectService.get().processSlo();
        return mapToResponse(continueUri);
    }

    /**
     * A present URI becomes 302 Found with a Location header. An empty one means the library
     * produced the response.
     */
    private Response mapToResponse(Optional<URI> redirectUri) {
        if (redirectUri.isPresent()) {
            return Response.status(Response.Status.FOUND).header(HttpHeaders.LOCATION, redirectUri.get()).build();
        }
        // otherwise the SAML2 library has already written the response
        return responseFromLibrary();
    }

    /**
     * Carries over only the status of the servlet response held in Saml2RequestThreadContext, with
     * no entity.
     */
    private Response responseFromLibrary() {
        return Response.status(Saml2RequestThreadContext.getResponse().getStatus()).build();
    }

}
