package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.common.infrastructure.factory.uriinfo.BaseUriDerivation;
import com.taldezo.iam.common.infrastructure.factory.uriinfo.ExternalLinkCreation;
import com.taldezo.iam.common.infrastructure.factory.uriinfo.ExternalUriInfoFactory;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.nio.file.Paths;

/**
 * Creates and derives external URL information for the protected Admin servlet.
 */
public final class AdminProtectedExternalUriInfoModule extends PrivateModule {

    // methods

    @Override
    protected void configure() {
        // The configured base URI is used unchanged, unlike the authentication servlet, which
        // appends "authentication".
        bind(BaseUriDerivation.class).toInstance((baseUri) -> baseUri);
    }

    @Provides
    @RequestScoped
    @Exposed
    ExternalUriInfo provideExternalUriInfo(final ExternalUriInfoFactory factory) {
        return factory.getExternalUriInfo();
    }

    /**
     * Paths endsWith compares whole segments, so the request path must match complete trailing
     * segments of the external path.
     */
    @Provides
    @RequestScoped
    ExternalLinkCreation canCreateLinksForExternalBaseUri() {
        // links can be created if the external path ends with the path of the current request
        return (externalUriInfo, uriInfo) -> Paths.get(externalUriInfo.getAbsolutePath().getRawPath())
            .endsWith(uriInfo.getPath(false));
    }

}
