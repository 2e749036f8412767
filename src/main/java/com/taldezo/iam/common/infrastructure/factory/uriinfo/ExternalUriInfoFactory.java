/*
 * Computes, per request, the ExternalUriInfo that links are written against. It first builds the
 * internal view from the JAX-RS UriInfo and the servlet context path. When rewriting is on, it
 * then derives an external base and, from that base, an external context-path URI. A missing
 * piece, or a refusal by ExternalLinkCreation, falls back to the internal view.
 */
package com.taldezo.iam.common.infrastructure.factory.uriinfo;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.common.application.configuration.RestConfigSpec;
import com.taldezo.iam.common.domain.model.request.RequestUrl;
import com.taldezo.iam.common.domain.service.request.HttpRequestInformationService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.UriInfo;

import java.net.URI;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Builds the URI info that links in REST responses are written against (see
 * RestConfigSpec.ENABLE_LINK_REWRITING). With link rewriting off, or without a REST
 * configuration, it is the internal URI of the request. Otherwise a configured base URI is taken
 * (through the application's BaseUriDerivation), else the request URL seen by the WAF. The
 * external base is used only where the application's ExternalLinkCreation allows it; in every
 * other case the internal URI stays.
 */
public class ExternalUriInfoFactory {

    /**
     * These are held as providers and read inside getExternalUriInfo, so each call sees the
     * objects of the current request.
     */
    private final Provider<UriInfo> uriInfo;
    private final Provider<HttpServletRequest> request;
    private final Provider<Optional<RestConfigSpec>> restConfig;
    private final Provider<HttpRequestInformationService> requestInformation;
    private final BaseUriDerivation baseUriDerivation;
    private final ExternalLinkCreation externalLinkCreation;

    @Inject
    public ExternalUriInfoFactory(Provider<UriInfo> uriInfo, Provider<HttpServletRequest> request,
                                  Provider<Optional<RestConfigSpec>> restConfig,
                                  Provider<HttpRequestInformationService> requestInformation,
                                  BaseUriDerivation baseUriDerivation, ExternalLinkCreation externalLinkCreation) {
        this.uriInfo = uriInfo;
        this.request = request;
        this.restConfig = restConfig;
        this.requestInformation = requestInformation;
        this.baseUriDerivation = baseUriDerivation;
        this.externalLinkCreation = externalLinkCreation;
    }

    public ExternalUriInfo getExternalUriInfo() {
        UriInfo internal = uriInfo.get();
        URI internalBase = internal.getBaseUri();
        // A servlet context path has no trailing slash ("/iam", or "" at the root). Appending one
        // makes resolve keep its last segment, which gives .../iam/ or the host root.
        URI internalUpToContextPath = internalBase.resolve(Strings.CS.appendIfMissing(request.get().getContextPath(), "/"));
        ExternalUriInfo internalUriInfo = new ExternalUriInfoImpl(internalBase, internalUpToContextPath, internal);
        Optional<RestConfigSpec> config = restConfig.get();
        // An absent configuration maps to false, so it also yields the internal view.
        if (!config.map(RestConfigSpec::isLinkResponseRewritingEnabled).orElse(false)) {
            return internalUriInfo;
        }
        // config.get() cannot fail here, because the check above went on only when a configuration
        // is present. The cast widens Optional<ExternalUriInfoImpl> so that orElse can take the
        // internal view.
        return externalBaseUri(config.get(), internal)
                .map(base -> new ExternalUriInfoImpl(base, upToContextPath(base, internalBase, internalUpToContextPath), internal))
                .filter(external -> externalLinkCreation.canCreateLinks(external, internal))
                .map(ExternalUriInfo.class::cast)
                .orElse(internalUriInfo);
    }

    private Optional<URI> externalBaseUri(RestConfigSpec config, UriInfo internal) {
        // A blank configured value counts as none and falls through to the request URL.
        Optional<String> configured = config.getBaseUri().filter(StringUtils::isNotBlank);
        if (configured.isPresent()) {
            // The trailing slash makes later resolve calls put paths below the base instead of
            // replacing its last segment.
            return Optional.of(withTrailingSlash(URI.create(baseUriDerivation.derive(configured.get()))));
        }
        // The path below the base URI is the same outside and inside, so the external base is the
        // external request URL without it.
        String relativePath = internal.getBaseUri().relativize(internal.getAbsolutePath()).getRawPath();
        // Scheme, authority and raw path are rebuilt without query or fragment. For example,
        // .../ext/api/users/1 minus "users/1" gives .../ext/api/. A missing URL, or one that does
        // not end with the relative path, gives empty, and the internal view is used.
        return requestInformation.get().getRequestUrl()
                .map(RequestUrl::getUri)
                .map(url -> URI.create(url.getScheme() + "://" + url.getRawAuthority() + url.getRawPath()).toString())
                .filter(url -> url.endsWith(relativePath))
                .map(url -> URI.create(url.substring(0, url.length() - relativePath.length())))
                .map(ExternalUriInfoFactory::withTrailingSlash);
    }

    /**
     * The external context path is what remains of the external base once the part of the base
     * below the internal context path is cut off; if the two do not line up, it is the root.
     */
    private static URI upToContextPath(URI externalBase, URI internalBase, URI internalUpToContextPath) {
        // Example: context URI .../iam/ and base .../iam/api/ give "api/", so the external base
        // .../ext/api/ yields .../ext/. When the base equals the context path, this is "" and the
        // external base is returned as is.
        String belowContextPath = internalUpToContextPath.relativize(internalBase).getRawPath();
        String base = externalBase.toString();
        if (base.endsWith(belowContextPath)) {
            return URI.create(base.substring(0, base.length() - belowContextPath.length()));
        }
        // resolve("/") keeps the scheme and authority and drops the whole path.
        return externalBase.resolve("/");
    }

    private static URI withTrailingSlash(URI uri) {
        // Works on the string, so an existing slash is not doubled.
        return URI.create(Strings.CS.appendIfMissing(uri.toString(), "/"));
    }
}
