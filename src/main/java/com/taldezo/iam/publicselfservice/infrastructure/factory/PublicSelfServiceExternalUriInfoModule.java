/*
 * Provides the external URI information per request and exposes it. Two request-scoped rules stay
 * private to this module: one decides whether links can be created for the external base URI, and
 * one turns a configured base URI into the self-service base URI.
 */
package com.taldezo.iam.publicselfservice.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.common.infrastructure.factory.uriinfo.BaseUriDerivation;
import com.taldezo.iam.common.infrastructure.factory.uriinfo.ExternalLinkCreation;
import com.taldezo.iam.common.infrastructure.factory.uriinfo.ExternalUriInfoFactory;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.net.URI;
import java.nio.file.Paths;

import org.apache.commons.lang3.Strings;

public final class PublicSelfServiceExternalUriInfoModule extends PrivateModule {

    @RequestScoped
    @Provides
    @Exposed
    ExternalUriInfo provideExternalUriInfo(final ExternalUriInfoFactory factory) {
        return factory.getExternalUriInfo();
    }

    /**
     * Path.endsWith compares whole name elements, so a base path of /auth/public/self-service
     * matches while /auth/xpublic/self-service does not.
     */
    @RequestScoped
    @Provides
    ExternalLinkCreation canCreateLinksForExternalBaseUri() {
        // links can only be created if the external base path ends with the default public self-service path
        return (externalUriInfo, uriInfo) ->
            Paths.get(externalUriInfo.getBaseUri().getRawPath())
                .endsWith("public/self-service");
    }

    @RequestScoped
    @Provides
    BaseUriDerivation deriveBaseUri() {
        return configuredBaseUriValue ->
            URI.create(
                Strings.CS.appendIfMissing(configuredBaseUriValue, "/"))
                .resolve("public/self-service")
                .toString();
    }

    @Override
    protected void configure() {
        // bindings are done in provide methods
    }
}
