/*
 * Resolves view URIs against the external context-path URI of the current request, which it reads
 * through ExternalUriInfo.
 */
package com.taldezo.iam.common.infrastructure.factory.uri;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.net.URI;

public class AbsoluteExternalViewUriFactoryImpl implements AbsoluteExternalViewUriFactory {

    /**
     * Held as a provider, so each call sees the URI info of the request in progress, not one fixed
     * at construction.
     */
    private final Provider<ExternalUriInfo> externalUriInfo;

    @Inject
    public AbsoluteExternalViewUriFactoryImpl(Provider<ExternalUriInfo> externalUriInfo) {
        this.externalUriInfo = externalUriInfo;
    }

    @Override
    public URI createAbsoluteUri(URI viewUri) {
        // URI.resolve returns an absolute viewUri unchanged, while "login" becomes the
        // context-path URI plus "login".
        return externalUriInfo.get().getRequestUriUpToContextPath().resolve(viewUri);
    }
}
