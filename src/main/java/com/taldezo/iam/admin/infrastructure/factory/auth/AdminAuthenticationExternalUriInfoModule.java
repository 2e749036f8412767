/*
 * Private module for the authentication servlet that supplies per-request external URI information
 * from ExternalUriInfoFactory. It also binds a base-URI derivation, which appends an
 * authentication segment, and a link-creation check. Only ExternalUriInfo is exposed; the other
 * two bindings are visible only inside this module.
 */
package com.taldezo.iam.admin.infrastructure.factory.auth;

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

/**
 * Creates and derives external URL information for the authentication servlet.
 */
public final class AdminAuthenticationExternalUriInfoModule extends PrivateModule {

    // methods

    @Override
    protected void configure() {
    }

    /**
     * Request scope means the factory is asked once per request, and every injection in that
     * request shares the result.
     */
    @Provides
    @RequestScoped
    @Exposed
    ExternalUriInfo provideExternalUriInfo(final ExternalUriInfoFactory factory) {
        return factory.getExternalUriInfo();
    }

    @Provides
    @RequestScoped
    ExternalLinkCreation canCreateLinksForExternalBaseUri() {
        // Links are allowed only when the base URI's raw path ends with the element
        // authentication. Path.endsWith compares whole name elements, so /admin/authentication
        // matches but /admin/myauthentication does not.
        return (externalUriInfo, uriInfo) -> Paths.get(externalUriInfo.getBaseUri().getRawPath())
            .endsWith("authentication");
    }

    @Provides
    @RequestScoped
    BaseUriDerivation deriveBaseUri() {
        // e.g. https://iam.example/admin becomes https://iam.example/admin/authentication
        return (configuredBaseUriValue) ->
            URI.create(Strings.CS.appendIfMissing(configuredBaseUriValue, "/")).resolve("authentication").toString();
    }

}
