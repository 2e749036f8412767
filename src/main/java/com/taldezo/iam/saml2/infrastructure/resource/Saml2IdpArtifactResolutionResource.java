package com.taldezo.iam.saml2.infrastructure.resource;

import com.taldezo.iam.saml2.infrastructure.service.idp.Saml2IdpFederationLibrary;
import com.taldezo.iam.saml2.infrastructure.util.Saml2RequestThreadContext;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;

/**
 * metaAlias is validated but never passed on: it must be 2 to 100 characters, starting with a
 * letter or digit.
 */
@Path("/idp/resolve-artifact")
public final class Saml2IdpArtifactResolutionResource {
    private final Provider<Saml2IdpFederationLibrary> library;

    @Inject
    Saml2IdpArtifactResolutionResource(Provider<Saml2IdpFederationLibrary> library) {
        this.library = library;
    }

    /**
     * Resolve a SAML2 artifact sent with a SOAP request.
     *
     * @param metaAlias the informational meta alias of the SAML2 SP
     * @param is the SOAP request body
     * @return the artifact response as a SOAP response
     */
    @Path("metaAlias/{metaAlias}")
    @POST
    public Response spInitiatedSsoByPost(@PathParam("metaAlias") @NotNull(message = "{metaAlias.notNull}")
        @Size(min = 1, max = 100, message = "{metaAlias.size}")
        @Pattern(regexp = "[a-zA-Z0-9][a-zA-Z0-9-_.]{1,99}", message = "{metaAlias.pattern}") String metaAlias,
        InputStream is) {
        // The library reads the SOAP body from the stream; the status must be read after this call
        // to reflect its outcome.
        library.get().resolveArtifact(is);
        // Only the status of the thread context's servlet response is taken over; the returned
        // Response has no entity.
        return Response.status(Saml2RequestThreadContext.getResponse().getStatus()).build();
    }

}
