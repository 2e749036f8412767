/*
 * Wraps the internal UriInfo with an external base and an external context-path URI. The request
 * URI and absolute path are rebuilt by taking their part below the internal base and resolving it
 * against the external base. Path and query parameters pass through unchanged because they are
 * relative to the base.
 */
package com.taldezo.iam.common.infrastructure.factory.uriinfo;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;

import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.UriBuilder;
import jakarta.ws.rs.core.UriInfo;

import java.net.URI;

/**
 * The URIs of the current request as seen from outside: the request's paths below the base URI
 * are kept and put below the external base URI.
 */
final class ExternalUriInfoImpl implements ExternalUriInfo {

    /**
     * resolve below relies on this ending in a slash; without one, its last segment would be
     * replaced.
     */
    private final URI baseUri;
    private final URI requestUriUpToContextPath;
    private final UriInfo uriInfo;

    ExternalUriInfoImpl(URI baseUri, URI requestUriUpToContextPath, UriInfo uriInfo) {
        this.baseUri = baseUri;
        this.requestUriUpToContextPath = requestUriUpToContextPath;
        this.uriInfo = uriInfo;
    }

    @Override
    public URI getRequestUri() {
        // Example: base .../iam/api/ and request .../iam/api/users?x=1 give "users?x=1", which is
        // then put below the external base. A request URI outside the internal base is left
        // unchanged by relativize and then by resolve.
        return baseUri.resolve(uriInfo.getBaseUri().relativize(uriInfo.getRequestUri()));
    }

    @Override
    public URI getAbsolutePath() {
        return baseUri.resolve(uriInfo.getBaseUri().relativize(uriInfo.getAbsolutePath()));
    }

    @Override
    public URI getBaseUri() {
        return baseUri;
    }

    @Override
    public URI getRequestUriUpToContextPath() {
        return requestUriUpToContextPath;
    }

    @Override
    public UriBuilder getBaseUriBuilder() {
        return UriBuilder.fromUri(baseUri);
    }

    @Override
    public String getPath() {
        return uriInfo.getPath();
    }

    @Override
    public String getPath(boolean decode) {
        return uriInfo.getPath(decode);
    }

    @Override
    public MultivaluedMap<String, String> getQueryParameters() {
        return uriInfo.getQueryParameters();
    }

    @Override
    public MultivaluedMap<String, String> getQueryParameters(boolean decode) {
        return uriInfo.getQueryParameters(decode);
    }
}
