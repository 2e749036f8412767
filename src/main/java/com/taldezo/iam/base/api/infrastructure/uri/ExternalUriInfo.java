package com.taldezo.iam.base.api.infrastructure.uri;

import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;

/**
 * An interface similar to {@link jakarta.ws.rs.core.UriInfo} to provide methods for accessing the request's URI
 * from within application code.
 * <p>
 * The interface provides typed access to the components of the request URI and any query parameters included therein.
 * The methods that provide access to the request URI components as a String will decode the String by default.
 * The methods that return MultivaluedMap will perform similar decoding of the keys and values.
 */
public interface ExternalUriInfo {

    /**
     * Get the absolute request URI.
     * The URI returned by this method is an absolute URI that includes the URI scheme, host, port (if specified),
     * matrix parameters (if present) and query parameters (if present) of the request URI.
     * <p/>
     * The matrix and query parameters included in the returned URI are URI encoded.
     *
     * @return the current request URI.
     */
    URI getRequestUri();

    /**
     * Get the absolute path of the request.
     * The URI returned by this method is an absolute URI that includes the URI scheme, host, port (if specified),
     * but excludes any matrix or query parameters.
     *
     * @return the absolute path of the request.
     */
    URI getAbsolutePath();

    /**
     * Get the base URI of the application. The URI will be relative to the host that accepts the request but may
     * include an application relative path value.
     *
     * @return the base URI.
     */
    URI getBaseUri();

    /**
     * Get the URI of the request up to the context path, which should match the context path client expects to see.
     */
    URI getRequestUriUpToContextPath();

    /**
     * Get the URI builder based on the value returned by {@link #getBaseUri()}.
     *
     * @return A URI builder based on {@link #getBaseUri()}.
     */
    UriBuilder getBaseUriBuilder();

    /**
     * Get the path of the URI that, relative to the application context path, references the resource that is
     * currently being URI-mapped (i.e. the value after the base URI and application URI as prefixes).
     * The returned path is decoded.
     *
     * @return the path of the current resource URI that is being URI-mapped.
     * @see #getPath(boolean)
     */
    String getPath();

    /**
     * Get the path of the URI that, relative to the application context path, references the resource that is
     * currently being URI-mapped (i.e. the value after the base URI and application URI as prefixes).
     *
     * @param decode if {@code true} a decoded path will be returned, otherwise an encoded path will be returned.
     * @return the path of the current resource URI that is being URI-mapped.
     * @see #getPath()
     */
    String getPath(boolean decode);

    /**
     * Get the values of the query parameters of the current request URI.
     * <p>The URI query parameter of the current request URI. Any query parameters whose names are
     * encoded in the query string will have their names decoded when they are stored in the map.
     *
     * @return query parameter names and values.
     * @see #getQueryParameters(boolean)
     */
    MultivaluedMap<String, String> getQueryParameters();

    /**
     * Get the values of the query parameters of the current request URI.
     *
     * @param decode if {@code true}, the keys and values in the map will be decoded,
     *               otherwise they will be encoded.
     * @return query parameter names and values.
     * @see #getQueryParameters()
     */
    MultivaluedMap<String, String> getQueryParameters(boolean decode);

}
