/*
 * Builds request-scoped URI helpers for the public login. The external URI info comes from the
 * shared factory and is exposed. The link-creation check and the base-URI derivation carry no
 * @Exposed, so only bindings resolved inside this private module can use them.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.pub;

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

public final class LoginPublicExternalUriInfoModule extends PrivateModule
{
    @Provides
    @RequestScoped
    @Exposed
    ExternalUriInfo provideExternalUriInfo(ExternalUriInfoFactory externalUriInfoFactory)
    {
        return externalUriInfoFactory.getExternalUriInfo();
    }

    @Provides
    @RequestScoped
    ExternalLinkCreation canCreateLinksForExternalBaseUri()
    {
        // Links are allowed only when the last path element of the external base URI is "public".
        // A raw path of /auth/public passes, while /auth/public/x and /auth/publicity do not,
        // because Path.endsWith compares whole name elements; the internal URI info is ignored.
        return (externalUriInfo, internalUriInfo) -> Paths.get(externalUriInfo.getBaseUri().getRawPath()).endsWith("public");
    }

    @Provides
    @RequestScoped
    BaseUriDerivation deriveBaseUri()
    {
        // The trailing slash must be added before resolving. With it, "/auth" becomes "/auth/" and
        // resolves to "/auth/public"; without it, resolution would replace the last segment and
        // yield "/public".
        return baseUriValue -> URI.create(Strings.CS.appendIfMissing(baseUriValue, "/")).resolve("public").toString();
    }

    @Override
    protected void configure()
    {
    }
}
