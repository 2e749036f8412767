/*
 * Sets up request-scoped external URI handling for this application, whose public base path is
 * public/tech-client-registration. The factory builds the ExternalUriInfo, and the two unexposed
 * providers tell it how to derive a base URI and when links can be created.
 */
package com.taldezo.iam.techclientreg.infrastructure.factory;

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

public final class TechClientRegExternalUriInfoModule extends PrivateModule {

    @Provides
    @RequestScoped
    @Exposed
    ExternalUriInfo provideExternalUriInfo(ExternalUriInfoFactory factory) {
        return factory.getExternalUriInfo();
    }

    @Provides
    @RequestScoped
    ExternalLinkCreation canCreateLinksForExternalBaseUri() {
        // Path.endsWith compares whole path segments. A base path of
        // "/x/public/tech-client-registration" therefore allows links, but
        // "/mypublic/tech-client-registration" does not.
        return (externalUriInfo, uriInfo) -> Paths.get(externalUriInfo.getBaseUri().getRawPath()).endsWith("public/tech-client-registration");
    }

    @Provides
    @RequestScoped
    BaseUriDerivation deriveBaseUri() {
        // The trailing slash matters, because resolve replaces the last path segment. For example,
        // "/iam" becomes "/iam/" and then resolves to "/iam/public/tech-client-registration".
        // Without the slash it would resolve to "/public/tech-client-registration".
        return configuredBaseUriValue -> URI.create(Strings.CS.appendIfMissing(configuredBaseUriValue, "/")).resolve("public/tech-client-registration").toString();
    }

    @Override
    protected void configure() {
        // No additional configuration
    }
}
