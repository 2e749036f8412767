package com.taldezo.iam.core.domain.model.http;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.domain.service.uri.UrlUtils;

import java.net.URI;
import java.net.URISyntaxException;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

/**
 * The URI of a HTTP request.
 */
@Getter
@Accessors(fluent = true)
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class HttpRequestUri {
    URI value;

    /**
     * Creates an HttpRequestUri from a valid URI String without the given request parameters and then appends any of the
     * given parameters to the request.
     *
     * @param uri request uri without request parameters
     * @param queryParameters request parameters
     * @return request uri with the given parameters
     */
    public static HttpRequestUri httpRequestUri(final String uri, final HttpRequestParameter... queryParameters) {

        try {
            String updatedUri = uri;
            // Parameters are added in the given order, each call working on the string the
            // previous call returned. With no parameters, the string is parsed unchanged.
            for (final HttpRequestParameter parameter : queryParameters) {
                updatedUri = UrlUtils.addParameterToUrl(updatedUri, parameter.getName(), parameter.getValue());
            }

            // Parsing happens only after all parameters are added. A syntax error in the base
            // string or in the added text surfaces here as a FailureException.
            return httpRequestUri(new URI(updatedUri));
        } catch (final URISyntaxException e) {
            throw new FailureException(e);
        }
    }


    /**
     * Stores the URI as given, with no further validation.
     */
    public static HttpRequestUri httpRequestUri(final URI uri) {
        return new HttpRequestUri(uri);
    }

    /**
     * Returns the {@link HttpRequestUri} get value.
     *
     * @return the {@link HttpRequestUri} parameter value in String format
     */
    public String getStringValue() {
        // toASCIIString percent-encodes any non-ASCII characters, so the result is pure ASCII.
        return value.toASCIIString();
    }
}
