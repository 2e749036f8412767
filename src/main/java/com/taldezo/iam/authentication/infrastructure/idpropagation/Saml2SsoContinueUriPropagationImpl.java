/*
 * Builds the URI of the IdP SSO-continue endpoint for a continuation id, under the current
 * request's context path, and hands it to two collaborators before returning it. Both public
 * methods start from getUriBuilder, which adds the id query parameter; the SP-initiated one also
 * appends metaAlias and ReqID. Every dependency is a Provider, so the context path and both
 * targets are obtained anew on each call rather than fixed at construction.
 */
package com.taldezo.iam.authentication.infrastructure.idpropagation;

import com.taldezo.iam.authentication.domain.model.idpropagation.Saml2SsoContinueUriPropagation;
import com.taldezo.iam.authentication.domain.model.idpropagation.TargetUriToPropagate;
import com.taldezo.iam.common.domain.model.request.ContextPath;
import com.taldezo.iam.login.api.domain.model.location.propagate.URIPropagation;
import com.taldezo.iam.saml2.domain.model.idp.Saml2IdpMetaAlias;
import com.taldezo.iam.saml2.domain.model.idp.Saml2IdpSsoContinuationId;
import com.taldezo.iam.saml2.domain.model.idp.Saml2RequestId;
import com.taldezo.iam.saml2.infrastructure.idp.Saml2IdpJerseyUrls;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;

public final class Saml2SsoContinueUriPropagationImpl implements Saml2SsoContinueUriPropagation {

    private final Provider<TargetUriToPropagate> uriToPropagate;
    private final Provider<URIPropagation> uriPropagation;
    private final Provider<ContextPath> contextPath;

    @Inject
    Saml2SsoContinueUriPropagationImpl(Provider<TargetUriToPropagate> uriToPropagate,
            Provider<URIPropagation> uriPropagation, Provider<ContextPath> contextPath) {
        this.uriToPropagate = uriToPropagate;
        this.uriPropagation = uriPropagation;
        this.contextPath = contextPath;
    }

    @Override
    public URI idpInitiatedPropagate(Saml2IdpSsoContinuationId identityPropagationId) {
        URI propagatedURI = getUriBuilder(identityPropagationId).build();

        // The URI is stored as the target first and then propagated; both receive the same built
        // instance, which is also the return value.
        uriToPropagate.get().setTargetUri(propagatedURI);
        uriPropagation.get().propagate(propagatedURI);

        return propagatedURI;
    }

    @Override
    public URI spInitiatedPropagate(Saml2IdpSsoContinuationId identityPropagationId, Saml2RequestId requestId, Saml2IdpMetaAlias metaAlias) {
        // UriBuilder renders each query value with toString, so metaAlias and ReqID carry the
        // string forms of the alias and the request id, appended after id in that order.
        URI propagatedURI = getUriBuilder(identityPropagationId)
                .queryParam("metaAlias", metaAlias).queryParam("ReqID", requestId).build();

        uriToPropagate.get().setTargetUri(propagatedURI);
        uriPropagation.get().propagate(propagatedURI);

        return propagatedURI;
    }

    private UriBuilder getUriBuilder(Saml2IdpSsoContinuationId identityPropagationId) {
        // The continue path is appended to the context path, and id carries the raw value of the
        // continuation id.
        return UriBuilder.fromUri(contextPath.get().getPath())
                .path(Saml2IdpJerseyUrls.SSO_CONTINUE_URI.path()).queryParam("id", identityPropagationId.value());
    }

}
